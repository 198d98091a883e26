/*
 * Wraps the com.tencent.stat analytics SDK. init configures the app key, the install channel,
 * reporting and crash capture once at startup, and after that the static lifecycle and event
 * methods forward straight to StatService. The isDebug flag flips most switches together: in debug
 * builds it turns off link tracking, concurrent-process mode, automatic exception capture, crash
 * reporting and smart reporting, and it turns on the SDK's debug mode.
 */
package com.kk.kkpicbook.library.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.orhanobut.logger.Logger;
import com.tencent.mta.track.StatisticsDataAPI;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatCrashReporter;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;
import com.tencent.stat.StatSpecifyReportedInfo;
import com.tencent.stat.hybrid.StatHybridHandler;

/**
 * 统计工具类
 *
 */
public class MtaStats {

    private MtaStats() {

    }

    public static final String APP_KEY = "YOUR_MTA_APP_KEY";

    /**
     * Filled by init with the same app key and install channel that are passed to StatConfig.
     */
    private static StatSpecifyReportedInfo reportedInfo = new StatSpecifyReportedInfo();


    /**
     * 初始化腾讯mat统计
     *
     * @param application 应用程序
     * @param channelID   渠道號
     * @param isDebug     是否为debug
     */
    public static void init(Application application, String channelID, boolean isDebug) {
        Logger.d(">> initMtaConfig:" + channelID);
        StatisticsDataAPI.instance(application);
        StatConfig.setTLinkStatus(!isDebug);

        StatHybridHandler.init(application);
        StatService.registerActivityLifecycleCallbacks(application);
        StatConfig.setEnableConcurrentProcess(!isDebug);
        StatConfig.setAppKey(application, APP_KEY);
        StatConfig.setInstallChannel(application, channelID);
        reportedInfo.setAppKey(APP_KEY);
        reportedInfo.setInstallChannel(channelID);

        StatConfig.setDebugEnable(isDebug);
        StatConfig.setAutoExceptionCaught(!isDebug);
        StatService.setContext(application);

        //捕获异常
        StatCrashReporter crashReporter = StatCrashReporter.getStatCrashReporter(application);
        // The crash options follow the inverse of isDebug. Release builds report Java and native
        // crashes instantly, and debug builds leave all three off.
        crashReporter.setEnableInstantReporting(!isDebug);
        crashReporter.setJavaCrashHandlerStatus(!isDebug);
        crashReporter.setJniNativeCrashStatus(!isDebug);

        configureStats(isDebug);

    }

    public static void onResume(Activity activity) {
        StatService.onResume(activity);
    }

    public static void onPause(Activity activity) {
        StatService.onPause(activity);

    }

    public static void onStop(Activity activity) {
        StatService.onStop(activity);
    }

    public static void trackEvent(Context context, String eventID) {
        StatService.trackCustomEvent(context, eventID);
    }


    /**
     * Runs last in init. It sets the instant sending strategy and a 30-minute send period, and
     * enables smart reporting only outside debug.
     */
    private static void configureStats(boolean isDebug) {
        StatConfig.setStatSendStrategy(StatReportStrategy.INSTANT);// 发送的策略
        StatConfig.setSendPeriodMinutes(30); // 设置30分钟发送
        StatConfig.setEnableSmartReporting(!isDebug);
    }
}
