/*
 * Application entry point that, on process start, stores itself for static access, sets up the
 * sales channel, starts the music service, and configures networking, analytics, sharing, sound
 * and leak detection. It also registers for activity lifecycle callbacks. Each callback logs the
 * transition, and a resume also remembers that activity in a weak reference. restartToMain relies
 * on that reference, so it does nothing until some activity has been resumed.
 */
package com.kk.kkpicbook;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.api.RequestSignInterceptor;
import com.kk.kkpicbook.api.ServerType;
import com.kk.kkpicbook.library.LibraryInit;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.service.MusicService;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.util.SettingsStore;
import com.kk.kkpicbook.util.SoundPlayer;
import com.umeng.socialize.PlatformConfig;

import java.lang.ref.WeakReference;

public class App extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    private static Application application;
    private static WeakReference<Activity> resumedActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because other code, such as the Constants cache paths, reads getInstance() and
        // would get null before this line.
        application = this;
        // Must run before the calls below that read the channel and whether it is the default one.
        ChannelManager.initChannel(this);
        startService(new Intent(this, MusicService.class));
        LibraryInit.init(this, ChannelManager.isDefaultChannel(), ServerType.HTTP_SERVER.getUrl(), new RequestSignInterceptor());
        com.umeng.commonsdk.UMConfigure.init(this, "YOUR_UMENG_APP_KEY", ChannelManager.getChannel() + "", 1, "");
        PlatformConfig.setWeixin("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        MtaStats.init(this, String.valueOf(ChannelManager.getChannel()), ChannelManager.isDefaultChannel());

        // Called only to create the shared player now rather than on first use.
        SoundPlayer.getInstance();

        registerActivityLifecycleCallbacks(this);
        // In LeakCanary's separate analyzer process, everything above has already run, and only
        // the LeakCanary install is skipped.
        if (com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }
        com.squareup.leakcanary.LeakCanary.install(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterActivityLifecycleCallbacks(this);
    }

    public static Application getInstance() {
        return application;
    }

    /**
     * Logs out and opens MainActivity with EXTRA_LOGOUT set. It returns without logging out if no
     * resumed activity is known or that activity has been garbage collected.
     */
    public static void restartToMain() {
        if (resumedActivity == null || resumedActivity.get() == null) {
            return;
        }
        SettingsStore.getInstance().logout();

        // Started from an activity context, so no new-task flag is needed.
        Intent intent = new Intent(resumedActivity.get(), MainActivity.class);
        intent.putExtra(Constants.EXTRA_LOGOUT, true);
        resumedActivity.get().startActivity(intent);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.d("-onActivityCreated " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.d("-onActivityStarted " + activity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.d("-onActivityResumed " + activity.getLocalClassName());
        // Replaced on each resume and never cleared on pause or destroy, so it may still point to
        // an activity that is no longer in front until that activity is collected.
        resumedActivity = new WeakReference<Activity>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.d("-onActivityPaused " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.d("-onActivityStopped " + activity.getLocalClassName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Logger.d("-onActivitySaveInstanceState " + activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.d("-onActivityDestroyed " + activity.getLocalClassName());
    }
}
