/*
 * Wraps one Android MediaPlayer, keeping its own PlayerState so each call is made only in a state
 * that allows it, and reports events to one Mp3Listener. The usual order is load(url), which
 * resets the player and sets the source (Idle), then prepare(), which prepares asynchronously;
 * onPrepared records the duration and either seeks to a pending start offset or starts. start,
 * pause and stop then move between Playing, Paused and Stop. The last loaded URL is remembered, so
 * loading it again changes nothing, while stop and a failed load forget it. start() pauses
 * FMPlayManager first.
 */
package com.kk.kkpicbook.ui.main.player;

import android.media.MediaPlayer;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.service.FMPlayManager;

import java.io.IOException;

public class Mp3Player implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

    private MediaPlayer mediaPlayer;
    /**
     * One-shot offset in milliseconds, used at the next onPrepared and then set back to 0.
     */
    private int playStart;
    /**
     * Zero until the first onPrepared, then the length of the last prepared source.
     */
    private int duration;
    private PlayerState state = PlayerState.Idle;
    private Mp3Listener listener;
    /**
     * Last URL set as data source; load compares against it to skip reloading.
     */
    private String sourceUrl;

    public Mp3Player() {
        initPlayer();
    }

    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setScreenOnWhilePlaying(true);
    }

    public void setListener(Mp3Listener listener) {
        this.listener = listener;
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        listener = null;
    }

    public void setPlayStart(int playStart) {
        Logger.d("setPlayStart = " + playStart);
        this.playStart = playStart;
    }

    /**
     * A repeat of the current URL returns true without touching the player: loading "a" twice
     * leaves the state from the first load, and the caller then picks prepare or start by that
     * state.
     */
    public boolean load(String mediaSource) {
        if (TextUtils.isEmpty(mediaSource)) {
            return false;
        }
        if (sourceUrl != null && sourceUrl.equals(mediaSource)) {
            return true;
        }
        Logger.d("setSourceUrl = " + mediaSource);
        sourceUrl = mediaSource;
        try {
            // setDataSource 只能在 Idle 状态调用
            mediaPlayer.reset();
            mediaPlayer.setDataSource(mediaSource);
            state = PlayerState.Idle;
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Nothing is loaded, so the next load of this URL tries again.
        sourceUrl = null;
        return false;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean seekTo(int position) {
        try {
            Logger.d("seekTo " + position);
            mediaPlayer.seekTo(position);
            Logger.d("seekTo ok");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.e("seekTo failed");
        return false;
    }

    public int getDuration() {
        return duration;
    }

    public boolean start() {
        FMPlayManager.getInstance().pause();
        // Only Paused, Completed and Prepared may start; from any other state it returns false and
        // sends no onStarted.
        if (this.state == PlayerState.Paused || state == PlayerState.Completed || state == PlayerState.Prepared) {
            try {
                mediaPlayer.start();
                this.state = PlayerState.Playing;
                Logger.d("onStarted");
                if (listener != null) {
                    listener.onStarted();
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.e("start failed");
        return false;
    }

    public boolean isPlaying() {
        return this.state == PlayerState.Playing;
    }

    public boolean pause() {
        // Already paused returns true without a second onPaused.
        if (this.state == PlayerState.Paused) {
            return true;
        }
        try {
            mediaPlayer.pause();
            this.state = PlayerState.Paused;
            Logger.d("pause ok");
            if (listener != null) {
                listener.onPaused();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("pause failed");
            return false;
        }
    }

    public boolean prepare() {
        try {
            // prepareAsync returns at once; onPrepared arrives later and starts playback.
            mediaPlayer.prepareAsync();
            this.state = PlayerState.Preparing;
            if (listener != null) {
                listener.onPreparing();
            }
            Logger.d("prepare ok");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("prepare failed");
        }
        return false;
    }

    public boolean stop() {
        // Only these states allow stop; forgetting sourceUrl makes the next load reset the player
        // even for the same URL.
        if ((this.state == PlayerState.Prepared) || (this.state == PlayerState.Playing)
                || (this.state == PlayerState.Paused) || (this.state == PlayerState.Completed)) {
            try {
                mediaPlayer.stop();
                this.state = PlayerState.Stop;
                sourceUrl = null;
                Logger.d("stop ok");
                if (listener != null) {
                    listener.onStopped();
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.e("stop failed");
        }
        return false;
    }

    public boolean releasePlayer() {
        Logger.d(" >> release ");
        try {
            mediaPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The state is set to End whether or not release threw.
        this.state = PlayerState.End;
        return false;
    }

    public boolean reset() {
        try {
            mediaPlayer.reset();
            this.state = PlayerState.Idle;
            Logger.d("reset ok");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.e("reset failed");
        return false;
    }

    public int getCurrentPosition() {
        // Milliseconds from the start of the current source.
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int progress) {
        if (listener != null) {
            listener.onBufferUpdate(progress);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Logger.d(">>>onSeekComplete : " + this.state);
        // Any seek outside Completed resumes playback through start(), including one made while
        // paused.
        if (this.state != PlayerState.Completed) {
            start();
        }
        if (listener != null) {
            listener.onSeekComplete();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Logger.d(">>>onPrepared ");
        this.state = PlayerState.Prepared;
        duration = mediaPlayer.getDuration();
        if (listener != null) {
            listener.onPrepared();
        }
        if (playStart > 0) {
            // The seek's onSeekComplete starts playback, since the state is Prepared and not
            // Completed.
            seekTo(playStart);
            playStart = 0;
        } else {
            start();
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        Logger.d(">>>onInfo : " + what + " , " + extra);
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Logger.e(">>>onError : " + what + " , " + extra);
        this.state = PlayerState.Error;
        if (listener != null) {
            listener.onError(what, extra);
        }
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Logger.d(">>>onMp3Completion ");
        // 暂停状态下忽略完成回调
        if (this.state == PlayerState.Paused) {
            return;
        }
        this.state = PlayerState.Completed;
        if (listener != null) {
            listener.onCompleted();
        }
    }

    public enum PlayerState {
        Idle,
        Preparing,
        Prepared,
        Playing,
        Paused,
        Stop,
        Completed,
        Error,
        End;
    }

    public interface Mp3Listener {
        /**
         * 缓冲数据回调
         *
         * @param percent 缓冲百分比
         */
        void onBufferUpdate(int percent);

        void onError(int what, int extra);

        void onPreparing();

        void onStarted();

        void onPaused();

        void onPrepared();

        void onCompleted();

        void onStopped();

        void onSeekComplete();
    }
}
