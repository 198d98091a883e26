// Stand-in for the Tencent MTA statistics SDK's StatService (not obtainable here). Page and event
// tracking go nowhere in this build.
package com.tencent.stat;

import android.app.Application;
import android.content.Context;

/**
 * In MTA these calls record page visits and custom events, but here every one is empty.
 */
public class StatService {

    public static void registerActivityLifecycleCallbacks(Application application) {
    }

    public static void setContext(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onStop(Context context) {
    }

    public static void trackCustomEvent(Context context, String eventId) {
    }
}
