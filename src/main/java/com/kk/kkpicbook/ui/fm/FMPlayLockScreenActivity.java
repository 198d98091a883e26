/*
 * Shows a full-screen clock above the keyguard and closes when the user slides it away. A handler
 * reposts timeTicker every 300 ms to refresh time and date until onDestroy removes it. initViews
 * makes this activity FMPlayManager's listener, and every PlayerCallback method here is empty, so
 * player events have no effect while it holds the listener.
 */
package com.kk.kkpicbook.ui.fm;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.widget.SildingFinishLayout;
import com.kk.kkpicbook.service.FMPlayManager;
import com.kk.kkpicbook.service.PlayerCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FMPlayLockScreenActivity extends BaseActivity implements PlayerCallback {

    private TextView timeText;
    private TextView dateText;
    private ImageView backgroundView;
    private SildingFinishLayout slidingLayout;

    private Handler handler = new Handler();

    Runnable timeTicker = new Runnable() {
        @Override
        public void run() {
            // One pattern yields both texts, split on "-". The part before it is hh:mm, a 12-hour
            // clock, for timeText; the rest is month, day and weekday for dateText.
            SimpleDateFormat format = new SimpleDateFormat("hh:mm-MM月dd日 E", Locale.CHINESE);
            String timeFormat = format.format(new Date());
            String[] parts = timeFormat.split("-");
            timeText.setText(parts[0]);
            dateText.setText(parts[1]);
            // Reposts itself, so the clock runs until onDestroy removes it.
            handler.postDelayed(this, 300);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full screen above the keyguard
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Lets the window show over the lock screen and dismiss a keyguard that needs no
        // credentials.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // This call replaces the previous one, since setSystemUiVisibility sets the whole flag set
        // at once.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE);

        setContentView(R.layout.activity_lock);
        initViews();
        handler.post(timeTicker);
    }

    private void initViews() {
        timeText = (TextView) findViewById(R.id.lock_time);
        dateText = (TextView) findViewById(R.id.lock_date);
        backgroundView = (ImageView) findViewById(R.id.back);
        backgroundView.setImageResource(R.mipmap.ic_launcher);
        slidingLayout = (SildingFinishLayout) findViewById(R.id.lock_root);
        slidingLayout.setOnSildingFinishListener(new SildingFinishLayout.OnSildingFinishListener() {
            @Override
            public void onSildingFinish() {
                FMPlayLockScreenActivity.this.finish();
            }
        });

        // Touches anywhere in the window go to the sliding layout.
        slidingLayout.setTouchView(getWindow().getDecorView());

        FMPlayManager.getInstance().setListener(this);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public void onPreparing() {

    }

    @Override
    public void onSeek(int progress) {

    }

    @Override
    public void onProgress(int progress, int max) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callback ends the self-reposting loop.
        handler.removeCallbacks(timeTicker);
    }


    @Override
    public void onPlayStart() {

    }

    @Override
    public void onCompletion() {

    }

    @Override
    public void onPlayPause() {

    }
}
