// Stand-in for the Tencent MTA statistics SDK's StatHybridHandler (web-page statistics bridge; not
// obtainable here). Nothing is tracked, so init does nothing.
package com.tencent.stat.hybrid;

import android.content.Context;

public class StatHybridHandler {

    public static void init(Context context) {
    }
}
