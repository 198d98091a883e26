// Stand-in for the Tencent MTA statistics SDK's StatCrashReporter (not obtainable here). Crashes
// are not reported from this build, so the switches do nothing.
package com.tencent.stat;

import android.content.Context;

public class StatCrashReporter {

    private static final StatCrashReporter INSTANCE = new StatCrashReporter();

    public static StatCrashReporter getStatCrashReporter(Context context) {
        return INSTANCE;
    }

    /**
     * Ignored here; in MTA these turn instant reporting and Java and native crash capture on or
     * off.
     */
    public void setEnableInstantReporting(boolean enabled) {
    }

    public void setJavaCrashHandlerStatus(boolean enabled) {
    }

    public void setJniNativeCrashStatus(boolean enabled) {
    }
}
