// Stand-in for the Tencent MTA statistics SDK's StatConfig (not obtainable here). No statistics
// are sent from this build, so the settings are not kept.
package com.tencent.stat;

import android.content.Context;

public class StatConfig {

    public static void setTLinkStatus(boolean enabled) {
    }

    public static void setEnableConcurrentProcess(boolean enabled) {
    }

    public static void setAppKey(Context context, String appKey) {
    }

    public static void setInstallChannel(Context context, String channel) {
    }

    public static void setDebugEnable(boolean enabled) {
    }

    public static void setAutoExceptionCaught(boolean enabled) {
    }

    public static void setStatSendStrategy(StatReportStrategy strategy) {
    }

    public static void setSendPeriodMinutes(int minutes) {
    }

    public static void setEnableSmartReporting(boolean enabled) {
    }
}
