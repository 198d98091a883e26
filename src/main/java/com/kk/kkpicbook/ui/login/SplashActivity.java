/*
 * Checks the stored login data at startup. When all of it is present, it calls the token refresh
 * before opening the main screen; otherwise, or when the refresh fails, it clears the login and
 * opens LoginActivity. The wait before switching is SPLASH_DELAY minus the time the refresh took,
 * floored at zero. Every screen switch is a Runnable posted to splashHandler, whose queue
 * onDestroy empties.
 */
package com.kk.kkpicbook.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.entity.RefreshTokenBean;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.util.immersion.BarFlag;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.util.SettingsStore;

import java.lang.ref.WeakReference;

/**
 * Startup screen that either refreshes the token and opens the main screen, or logs out and opens
 * login. Either way it waits about SPLASH_DELAY ms in total.
 */
public class SplashActivity extends BaseActivity {


    private static final int SPLASH_DELAY = 1500;

    /**
     * Kept as a field so onDestroy can cancel the pending screen switch. The handler holds the
     * activity only through a weak reference.
     */
    private SplashHandler splashHandler = new SplashHandler(this);

    private long originTime;

    private static class SplashHandler extends Handler {
        private final WeakReference<SplashActivity> mActivity;

        public SplashHandler(SplashActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() == null) {
                return;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        statusBar.hideBar(BarFlag.FLAG_HIDE_NAVIGATION_BAR).statusBarDarkFont(true, 0.2F)
                .fitsSystemWindows(false).init();

        setupViews();
        setupListeners();

        checkLoginState();
    }

    private void checkLoginState() {
        // Start time used by both refresh callbacks to work out how much of SPLASH_DELAY is left.
        originTime = System.currentTimeMillis();
        // The stored strings read back as "" when missing, never null, so only a user id that is
        // not positive is treated as logged out.
        if (SettingsStore.getInstance().getAccessToken() == null
                || SettingsStore.getInstance().getOpenId() == null
                || SettingsStore.getInstance().getToken() == null
                || SettingsStore.getInstance().getUserId() <= 0) {
            // The logged-out path waits the full SPLASH_DELAY, since no request has used any of
            // it.
            splashHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SettingsStore.getInstance().logout();
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, SPLASH_DELAY);
        } else {
            refreshToken();
        }

    }

    private void refreshToken() {
        RetrofitClient.getInstance().createService(ApiService.class).refreshToken()
                .compose(RxTransformers.<RefreshTokenBean>applySchedulers())
                .compose(this.<RefreshTokenBean>bindToLifecycle()).subscribe(new BaseObserver<RefreshTokenBean>() {
            @Override
            protected void onSuccess(RefreshTokenBean bean) {
                // The new token is stored right away rather than in the delayed Runnable, so it is
                // kept even if the screen is destroyed before the switch.
                SettingsStore.getInstance().setToken(bean.getData().getToken());
                long costTime = System.currentTimeMillis() - originTime;
                // Example: a reply after 400 ms waits 1100 ms more. A reply after 2000 ms is
                // clamped to 1500, so it switches with no further delay instead of a negative one.
                if (costTime > SPLASH_DELAY) costTime = SPLASH_DELAY;
                splashHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, SPLASH_DELAY - costTime);
            }

            @Override
            protected void onFailure(String code, String message) {
                long costTime = System.currentTimeMillis() - originTime;
                if (costTime > SPLASH_DELAY) costTime = SPLASH_DELAY;
                splashHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A failed refresh clears the stored login before the user is sent to log
                        // in again.
                        SettingsStore.getInstance().logout();
                        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, SPLASH_DELAY - costTime);

            }
        });
    }

    private void setupViews() {
    }

    private void setupListeners() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending switch Runnable, so a destroyed splash never starts a screen or
        // calls finish.
        splashHandler.removeCallbacksAndMessages(null);
    }

}
