/*
 * Screen that shows and controls the shared BookPlayManager: it becomes the manager's
 * PlaybackListener, starts playback on open, loading the list first when it is empty, and updates
 * the title, cover, times, seek bar and play button as events arrive. On first use an instructions
 * dialog holds back auto-play until its Start button is pressed, tracked by the autoPlay flag. A
 * Handler ticks once a second while playing to move the seek bar and current-time label. Other
 * handlers pass user taps straight to the manager.
 */
package com.kk.kkpicbook.ui.main.player;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.entity.BookPlayerItemBean;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.widget.MultiShapeView;
import com.kk.kkpicbook.ui.widget.TitleBar;
import com.kk.kkpicbook.util.DateUtils;
import com.kk.kkpicbook.util.ImageLoader;
import com.kk.kkpicbook.util.SettingsStore;

public class BookPlayerActivity extends BaseActivity implements PlaybackListener {

    private TitleBar titleBar;
    private MultiShapeView thumbView;
    private TextView titleView;
    private TextView curTimeView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private ImageView playBtnView;
    private ImageView playModeView;
    private PlayerListDialog playListDialog;
    /**
     * Stays false while the instructions dialog is up, so a list that arrives before Start does
     * not begin playback.
     */
    private boolean autoPlay = false;

    private static final int PROGRESS_MSG = 1;

    /**
     * Each tick schedules the next one 1000 ms later, so the loop runs until
     * removeMessages(PROGRESS_MSG) is called.
     */
    private Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PROGRESS_MSG) {
                int curMillis = BookPlayManager.getInstance().getCurrentPosition();
                curTimeView.setText(DateUtils.formatMillisAsMinutes(curMillis));
                // Progress is in milliseconds, matching the max set from the duration.
                seekBar.setProgress(curMillis);
                sendEmptyMessageDelayed(PROGRESS_MSG, 1000);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_player);
        statusBar.titleBar(R.id.titlebar).statusBarDarkFont(true, 0.2f).navigationBarEnable(false).init();
        initViews();
        if (!SettingsStore.getInstance().getBoolean("instructions")) {
            // The flag is saved right away, so the dialog shows only once even if the user leaves
            // without pressing Start.
            SettingsStore.getInstance().putBoolean("instructions", true);
            InstructionsDialog dialog = new InstructionsDialog(this);
            dialog.setStartListener(new InstructionsDialog.StartClickListener() {
                @Override
                public void onStartClicked() {
                    autoPlay = true;
                    startPlayback();
                }
            });
            dialog.show();
            // startPlayback below still runs; with an empty list it only loads the list, because
            // onLoaded checks autoPlay.
            autoPlay = false;
        } else {
            autoPlay = true;
        }
        // Registered before startPlayback so the first onItemReady reaches this screen.
        BookPlayManager.getInstance().setListener(this);
        startPlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is dropped only when the screen is finishing; the manager is not released,
        // so audio keeps playing afterwards.
        if (isFinishing()) {
            BookPlayManager.getInstance().setListener(null);
        }
    }

    /**
     * With a loaded list, play() resumes the current item or starts the first; otherwise the list
     * is fetched and played only if autoPlay is set, and a failed fetch is just logged.
     */
    private void startPlayback() {
        Logger.d("start>>");
        if (BookPlayManager.getInstance().getPlayList().size() <= 0) {
            BookPlayManager.getInstance().loadBookList(new BookPlayManager.PlayListCallback() {

                @Override
                public void onLoaded() {
                    if (autoPlay) {
                        BookPlayManager.getInstance().play();
                    }
                }

                @Override
                public void onFailed(String errorCode) {
                    Logger.d("onLoadFailed:" + errorCode);
                }
            });
        } else {
            BookPlayManager.getInstance().play();
        }
    }

    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.titlebar);
        titleBar.setLeftButton(R.drawable.book_player_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setTitle(R.string.book_player_title);
        thumbView = (MultiShapeView) findViewById(R.id.thumb);
        titleView = (TextView) findViewById(R.id.title);
        curTimeView = (TextView) findViewById(R.id.curTime);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        totalTimeView = (TextView) findViewById(R.id.totalTime);
        playModeView = (ImageView) findViewById(R.id.play_mode);
        playBtnView = (ImageView) findViewById(R.id.play_btn);
        switch (BookPlayManager.getInstance().getPlayMode()) {
            case BookPlayManager.MODE_CIRCLE:
                playModeView.setImageResource(R.drawable.book_player_mode_circle);
                break;
            case BookPlayManager.MODE_SINGLE:
                playModeView.setImageResource(R.drawable.book_player_mode_single);
                break;
            case BookPlayManager.MODE_RANDOM:
                playModeView.setImageResource(R.drawable.book_player_mode_ramd);
                break;
        }
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Disabled until onPlaying, so the user cannot seek before the media is prepared.
        seekBar.setEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setSplitTrack only exists from API 21.
            seekBar.setSplitTrack(false);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                curTimeView.setText(DateUtils.formatMillisAsMinutes(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing while dragging stops the ticker from pulling the thumb back under the
                // user's finger.
                BookPlayManager.getInstance().pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks to the dragged millisecond position; play() then resumes through playItem,
                // whose load sees the same URL and starts the paused player.
                BookPlayManager.getInstance().seekTo(seekBar.getProgress());
                BookPlayManager.getInstance().play();
            }
        });
        // When the screen opens while an item is already loaded, onItemReady and onDurationReady
        // have already fired for it, so its title, bar range, cover and ticker are restored here.
        BookPlayerItemBean bean = BookPlayManager.getInstance().getCurrentItem();
        if (bean != null) {
            titleView.setText(bean.getConditionUnitName());
            // getDuration returns the length cached when the current item was prepared.
            seekBar.setMax(BookPlayManager.getInstance().getDuration());
            progressHandler.sendEmptyMessage(PROGRESS_MSG);
            seekBar.setEnabled(true);
            totalTimeView.setText(bean.getAudioLength());
            ImageLoader.load(this, thumbView, bean.getImageUrl());
            playBtnView.setImageResource(R.drawable.book_play_pause_icon);
        }
    }

    public void onTitleMore(View v) {

    }

    public void onPlayMode(View v) {
        // The icon follows the mode read back after switching, so it matches what was saved.
        BookPlayManager.getInstance().switchPlayMode();
        switch (BookPlayManager.getInstance().getPlayMode()) {
            case BookPlayManager.MODE_CIRCLE:
                playModeView.setImageResource(R.drawable.book_player_mode_circle);
                break;
            case BookPlayManager.MODE_SINGLE:
                playModeView.setImageResource(R.drawable.book_player_mode_single);
                break;
            case BookPlayManager.MODE_RANDOM:
                playModeView.setImageResource(R.drawable.book_player_mode_ramd);
                break;
        }
    }

    public void onPlayBtn(View v) {
        // Uses the item's playing flag to choose between pause and resume.
        if (BookPlayManager.getInstance().isPlaying()) {
            BookPlayManager.getInstance().pause();
        } else {
            BookPlayManager.getInstance().play();
        }
    }

    public void onPlayPrevious(View v) {
        BookPlayManager.getInstance().playPrevious();
    }

    public void onPlayNext(View v) {
        BookPlayManager.getInstance().playNext();
    }

    public void onPlayList(View v) {
        // Created once and reused on each later tap.
        if (playListDialog == null) {
            playListDialog = new PlayerListDialog(this);
        }
        playListDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playListDialog != null) {
            playListDialog.dismiss();
        }
        // Stops the ticker so it does not update views of a destroyed screen.
        progressHandler.removeMessages(PROGRESS_MSG);
    }

    @Override
    public void onItemReady(BookPlayerItemBean item) {
        Logger.d("readyTo " + item);
        titleView.setText(item.getConditionUnitName());
        progressHandler.removeMessages(PROGRESS_MSG);
        curTimeView.setText("00:00");
        seekBar.setProgress(0);
        seekBar.setEnabled(false);
        // Shows the item's own length text until onDurationReady replaces it with the measured
        // duration.
        totalTimeView.setText(item.getAudioLength());
        ImageLoader.load(this, thumbView, item.getImageUrl());
    }

    @Override
    public void onDurationReady(BookPlayerItemBean item, int duration) {
        totalTimeView.setText(DateUtils.formatMillisAsMinutes(duration));
        // Sets the bar's range in milliseconds, the same unit the ticker and seekTo use.
        seekBar.setMax(duration);
    }

    @Override
    public void onPreparing(BookPlayerItemBean item) {

    }

    @Override
    public void onPlaying(BookPlayerItemBean item) {
        seekBar.setEnabled(true);
        playBtnView.setImageResource(R.drawable.book_play_pause_icon);
        progressHandler.sendEmptyMessage(PROGRESS_MSG);
        if (playListDialog != null) {
            playListDialog.refresh();
        }
    }

    @Override
    public void onPaused(BookPlayerItemBean item) {
        playBtnView.setImageResource(R.drawable.book_play_play_icon);
        progressHandler.removeMessages(PROGRESS_MSG);
    }

    @Override
    public void onBufferUpdate(BookPlayerItemBean item, int percent) {

    }

    @Override
    public void onError(BookPlayerItemBean item, int error, int extra) {

    }

    @Override
    public void onCompleted(BookPlayerItemBean item) {
    }

    @Override
    public void onStopped(BookPlayerItemBean item) {
        seekBar.setEnabled(false);
        progressHandler.removeMessages(PROGRESS_MSG);
    }

    @Override
    public void onSeekCompleted(BookPlayerItemBean item) {

    }

    @Override
    public void onReleased(BookPlayerItemBean item) {

    }
}
