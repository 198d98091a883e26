package com.kk.kkpicbook.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.kk.kkpicbook.entity.FMPlayBean;
import com.kk.kkpicbook.library.util.ToastUtils;
import com.kk.kkpicbook.ui.fm.FMPlayActivity;

import java.io.IOException;

/**
 * 播放管理器
 */
public class FMPlayManager {

    private static final int STATE_IDLE = 0;

    private static final int STATE_PREPARING = 1;

    private static final int STATE_PLAYING = 2;

    private static final int STATE_PAUSED = 3;

    /**
     * Single source of truth for the player phase. MediaPlayer's own isPlaying() is never
     * consulted, so every transition must update this field.
     */
    private int state = STATE_IDLE;


    private static final long PROGRESS_INTERVAL_MS = 300;

    private Context context;

    private PlayerCallback listener;

    private MediaPlayer mediaPlayer;

    private Handler handler;

    /**
     * Static and shared by all callers. init() and release() set it to null, so getCurrentData()
     * returns null until play() assigns a new item.
     */
    public static FMPlayBean.DataBean currentData = new FMPlayBean.DataBean();

    public static FMPlayManager getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static FMPlayManager instance = new FMPlayManager();
    }

    /**
     * 初始化播放管理器
     *
     * @param context
     */
    public void init(Context context) {

        // The singleton outlives any screen, so it keeps the application context and not the
        // caller's Activity.
        this.context = context.getApplicationContext();

        mediaPlayer = new MediaPlayer();

        // Bound to the main looper, so progress callbacks always reach the listener on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());

        // 清空当前数据
        currentData = null;

        // 播放完成时通知回调
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                dispatchCompletion();
            }
        });

        //简易的封装流程: prepare().start()
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                start();
            }
        });
    }

    public void setListener(PlayerCallback listener) {
        this.listener = listener;
    }


    //播放完成，通知回调
    private void dispatchCompletion() {
        // The track has ended: paused at its end (start() plays it again) unless the listener
        // starts another.
        state = STATE_PAUSED;
        handler.removeCallbacks(progressRunnable);
        if (listener != null)
            listener.onCompletion();
    }



    /**
     * 准备播放
     *
     * @param data
     */
    public void play(FMPlayBean.DataBean data) {

        currentData = data;

        prepare();  //准备异步和start
    }

    //prepare to start
    public void prepare() {
        // The previous track's progress loop ends here; start() posts a new one.
        handler.removeCallbacks(progressRunnable);
        try {

            // reset() returns the player to the idle state, where setDataSource() is allowed
            // whatever the previous state was.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(currentData.getFmUrl());
            mediaPlayer.prepareAsync();

            // Set only after both calls return. If setDataSource() throws IOException, the player
            // is left idle, the listener is untouched and only a toast is shown.
            state = STATE_PREPARING;
            listener.onPreparing();

        } catch (IOException e) {
            e.printStackTrace();
            state = STATE_IDLE;
            ToastUtils.showToast("当前歌曲无法播放");
        }
    }

    /**
     * 暂停/继续播放
     */
    public void togglePlay() {
        // While preparing, toggling cancels through stop(). In the idle state it does nothing.
        if (isPreparing()) { // 准备中
            stop();
        } else if (isPlaying()) {// 播放中
            pause();
        } else if (isPaused()) {// 暂停中
            start();
        }
    }


    /**
     * 获取当前正在播放或暂停的进目数据
     */
    public FMPlayBean.DataBean getCurrentData() {
        return currentData;
    }


    public void pause() {
        pauseInternal(true);
    }


    /**
     * 暂停播放
     *
     * @param canreStart
     */
    public void pauseInternal(boolean canreStart) {
        if (!isPlaying()) {
            return;
        }

        mediaPlayer.pause();
        state = STATE_PAUSED;

        // start() posts the runnable without removing it first, so it must be removed here to keep
        // a single progress loop.
        handler.removeCallbacks(progressRunnable);// 清空进度回调

        listener.onPlayPause();
    }


    /**
     * 跳转到指定位置
     */

    public void seekTo(int msec) {
        // Seeking is allowed only after preparation. The target position is reported at once
        // rather than after the seek completes.
        if (isPlaying() || isPaused()) {
            mediaPlayer.seekTo(msec);
            listener.onProgress(msec, mediaPlayer.getDuration());
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        if (isIdle()) {
            return;
        }

        // From the preparing state, pause() is a no-op because the state is not playing, so only
        // reset() runs. From playing, it also stops progress and fires onPlayPause().
        pause();
        mediaPlayer.reset();
        state = STATE_IDLE;
    }


    /**
     * start playing
     */
    private void start() {

        mediaPlayer.start();

        state = STATE_PLAYING;

        handler.post(progressRunnable);// 开始进度回调更新

        if (listener != null) {
            listener.onPlayStart();
        }
    }

    /**
     * 进度回调
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            // 播放中才更新进度
            if (isPlaying() && listener != null) {
                listener.onProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
            }

            // Reposts itself every 300 ms even when not playing. Only pauseInternal(), prepare()
            // and the end of a track end the loop.
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public boolean isPaused() {
        return state == STATE_PAUSED;
    }

    public boolean isPreparing() {
        return state == STATE_PREPARING;
    }

    public boolean isIdle() {
        return state == STATE_IDLE;
    }

    /**
     * 释放资源
     */
    public void release() {
        stop();
        FMPlayActivity.isListReady = false;
        // reset() rather than release() keeps the same MediaPlayer usable for later play() calls.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        currentData = null;
    }

}
