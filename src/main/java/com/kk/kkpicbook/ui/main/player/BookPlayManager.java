/*
 * Keeps one shared list of book audio items and drives a single Mp3Player through it, picking the
 * next or previous item by a play mode saved in SettingsStore. Controls such as play, playNext,
 * playPrevious and startItem all go through playItem, which sets currentItem, loads its audio URL
 * and then prepares or starts the player. The player's callbacks flip the item's playing flag and
 * forward each event, paired with currentItem, to one PlaybackListener. The list is filled by a
 * network request that replaces its contents, and a finished track advances by the same mode
 * rules. release tears everything down and drops the shared instance.
 */
package com.kk.kkpicbook.ui.main.player;

import io.reactivex.annotations.Nullable;

import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.BookPlayBean;
import com.kk.kkpicbook.entity.BookPlayerItemBean;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.util.SettingsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BookPlayManager implements Mp3Player.Mp3Listener {

    /**
     * Created lazily by getInstance and set back to null by release, so the next caller gets a
     * fresh manager and player.
     */
    private static BookPlayManager instance;
    private List<BookPlayerItemBean> playList;
    /**
     * Item last handed to playItem; every player callback reports against it, and it stays set
     * after a stop so play() can load it again.
     */
    private BookPlayerItemBean currentItem;
    private Mp3Player mp3Player;
    private final String modeKey = "mode";
    private PlaybackListener listener;
    /**
     * Used for MODE_RANDOM in both directions, so a pick can land on the item already playing.
     */
    private Random random = new Random();

    /**
     * switchPlayMode cycles the modes in this order, and the int is what gets saved, so
     * renumbering changes what saved settings mean.
     */
    public final static int MODE_CIRCLE = 0;
    public final static int MODE_SINGLE = 1;
    public final static int MODE_RANDOM = 2;
    private int playMode = MODE_CIRCLE;

    private BookPlayManager() {
        playList = new ArrayList<>();
        // The saved mode replaces the MODE_CIRCLE default; a value matching none of the three
        // modes matches no case in the pickers, which then return null.
        playMode = SettingsStore.getInstance().getInt(modeKey);
        mp3Player = new Mp3Player();
        mp3Player.setListener(this);
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public BookPlayerItemBean getCurrentItem() {
        return currentItem;
    }

    public List<BookPlayerItemBean> getPlayList() {
        return playList;
    }

    /**
     * Cycles CIRCLE, SINGLE, RANDOM and back, and saves the result so a new instance starts in the
     * same mode; for example RANDOM (2) becomes CIRCLE (0).
     */
    public void switchPlayMode() {
        switch (playMode) {
            case MODE_CIRCLE:
                playMode = MODE_SINGLE;
                break;
            case MODE_SINGLE:
                playMode = MODE_RANDOM;
                break;
            case MODE_RANDOM:
                playMode = MODE_CIRCLE;
                break;
        }
        SettingsStore.getInstance().putInt(modeKey, playMode);
    }

    public synchronized static BookPlayManager getInstance() {
        if (instance == null) {
            synchronized (BookPlayManager.class) {
                instance = new BookPlayManager();
            }
        }
        return instance;
    }

    public void release() {
        // Clearing the listener first means no screen hears about anything while the player shuts
        // down.
        listener = null;
        mp3Player.release();
        playList.clear();
        currentItem = null;
        // The released player cannot play again: the next getInstance() builds a new one.
        instance = null;
    }

    public int getCurrentPosition() {
        return mp3Player.getCurrentPosition();
    }

    public int getDuration() {
        return mp3Player.getDuration();
    }

    public void seekTo(int position) {
        mp3Player.seekTo(position);
    }

    public int getPlayMode() {
        return playMode;
    }

    public void setPlayMode(int mode) {
        this.playMode = mode;
        SettingsStore.getInstance().putInt(modeKey, mode);
    }

    /**
     * Reads the item's flag, which the player callbacks keep up to date, not the player's own
     * state.
     */
    public boolean isPlaying() {
        return currentItem != null && currentItem.isPlaying();
    }

    /**
     * With a current item that is not playing, playItem reloads it or, if its URL is still loaded
     * and paused, resumes it; with no current item it starts the first entry, and with an empty
     * list it does nothing.
     */
    public void play() {
        Logger.d(">>play");
        if (currentItem != null) {
            if (currentItem.isPlaying()) {
                return;
            }
            playItem(currentItem);
        } else {
            if (playList.size() <= 0) {
                return;
            }
            BookPlayerItemBean firstItem = playList.get(0);
            playItem(firstItem);
        }
    }

    public void playNext() {
        Logger.d(">>playNext");
        if (currentItem != null) {
            // Stopping clears the player's remembered URL, so even when the pick is the same item
            // (a one-item list wraps from index 0 back to 0) it is loaded again and starts from
            // the beginning.
            mp3Player.stop();
        }
        playItem(pickNextItem(true));
    }

    public void playPrevious() {
        Logger.d(">>playPrevious");
        if (currentItem != null) {
            mp3Player.stop();
        }
        playItem(pickPreviousItem());
    }

    /**
     * playFromList is true for a user's "next" and false for the automatic advance after a track
     * ends; only MODE_SINGLE treats the two differently.
     */
    private BookPlayerItemBean pickNextItem(boolean playFromList) {
        int size = playList.size();
        if (size <= 0) {
            return null;
        }
        BookPlayerItemBean nextItem = null;
        switch (playMode) {
            case MODE_CIRCLE:
                if (currentItem == null) {
                    nextItem = playList.get(0);
                } else {
                    int currentIndex = playList.indexOf(currentItem);
                    // indexOf gives -1 when the list was replaced and no longer holds currentItem;
                    // clamping to 0 makes the next pick index 1.
                    currentIndex = Math.max(0, currentIndex);
                    int nextIndex = currentIndex + 1;
                    // Wraps at the end: with 3 items and the current one at index 2, nextIndex 3
                    // is not below 3, so index 0 is chosen.
                    nextItem = nextIndex < playList.size() ? playList.get(nextIndex) : playList.get(0);
                }
                break;
            case MODE_SINGLE:
                if (playFromList) {
                    if (currentItem == null) {
                        nextItem = playList.get(0);
                    } else {
                        int currentIndex = playList.indexOf(currentItem);
                        currentIndex = Math.max(0, currentIndex);
                        int nextIndex = currentIndex + 1;
                        nextItem = nextIndex < playList.size() ? playList.get(nextIndex) : playList.get(0);
                    }
                } else {
                    // Automatic advance in single mode keeps the same item, so it repeats.
                    nextItem = currentItem;
                }
                break;
            case MODE_RANDOM:
                nextItem = playList.get(random.nextInt(playList.size()));
                break;
        }
        return nextItem;
    }

    /**
     * Single and circle modes step back the same way; the current item at index 0 gives
     * previousIndex -1, which wraps to the last item.
     */
    private BookPlayerItemBean pickPreviousItem() {
        int size = playList.size();
        if (size <= 0) {
            return null;
        }
        BookPlayerItemBean previousItem = null;
        switch (playMode) {
            case MODE_SINGLE:
            case MODE_CIRCLE:
                if (currentItem == null) {
                    previousItem = playList.get(0);
                } else {
                    int currentIndex = playList.indexOf(currentItem);
                    currentIndex = Math.max(0, currentIndex);
                    int previousIndex = currentIndex - 1;
                    previousItem = previousIndex >= 0 ? playList.get(previousIndex) : playList.get(playList.size() - 1);
                }
                break;
            case MODE_RANDOM:
                previousItem = playList.get(random.nextInt(playList.size()));
                break;
        }
        return previousItem;
    }

    public void pause() {
        // Mp3Player.pause returns early with no onPaused when already Paused, so the flag is also
        // cleared here to keep isPlaying false.
        mp3Player.pause();
        if (currentItem != null) {
            currentItem.setPlaying(false);
        }
    }

    /**
     * Plays a chosen item; stopping first forces it to reload even if it is the current one.
     */
    public void startItem(BookPlayerItemBean item) {
        Logger.d(">>play:" + item);
        if (currentItem != null) {
            mp3Player.stop();
        }
        playItem(item);
    }

    /**
     * A null item, from an empty list, leaves everything unchanged.
     */
    private void playItem(BookPlayerItemBean item) {
        Logger.d(">>playItem:" + item);
        if (item == null) {
            return;
        }
        this.currentItem = item;
        if (listener != null) {
            // Sent before loading, so the screen shows the new item even when loading then fails.
            listener.onItemReady(currentItem);
        }
        // An empty URL or a failing setDataSource leaves the item current with no further player
        // events.
        if (!mp3Player.load(item.getFullAudioUrl())) {
            return;
        }
        Logger.d("mp3Player.getState:" + mp3Player.getState());
        // A newly loaded source is Idle and needs an async prepare, after which
        // Mp3Player.onPrepared starts it; a URL that was already loaded keeps its state and
        // start() resumes it from Paused, Prepared or Completed.
        if (mp3Player.getState() == Mp3Player.PlayerState.Idle || mp3Player.getState() == Mp3Player.PlayerState.Stop) {
            mp3Player.prepare();
        } else {
            mp3Player.start();
        }
    }

    /**
     * Only fetches when the list is empty; with a non-empty list the callback is never called.
     */
    public void loadBookList(PlayListCallback callback) {
        if (playList.size() <= 0) {
            requestBookList(callback);
        }
    }

    private void requestBookList(@Nullable final PlayListCallback callback) {
        Logger.d("requestBookList");
        RetrofitClient.getInstance().createService(ApiService.class).getBookPlayers(1, SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void onSuccess(BaseBean bean) {
                        // The response is cast to BookPlayBean, so any other BaseBean subtype
                        // throws ClassCastException here.
                        handleBean((BookPlayBean) bean);
                    }

                    protected void handleBean(BookPlayBean bean) {
                        // Replaces rather than merges; currentItem may then be missing from the
                        // list, which the pickers' index clamp handles.
                        playList.clear();
                        playList.addAll(bean.getData());
                        if (callback != null) {
                            callback.onLoaded();
                        }
                    }

                    @Override
                    protected void onFailure(String errorCode, String errorMsg) {
                        Logger.e("requestBookList onFailed");
                        if (callback != null) {
                            callback.onFailed(errorCode);
                        }
                    }
                });
    }

    @Override
    public void onPreparing() {
        if (listener != null) {
            listener.onPreparing(currentItem);
        }
    }

    @Override
    public void onStarted() {
        currentItem.setPlaying(true);
        if (listener != null) {
            listener.onPlaying(currentItem);
        }
    }

    @Override
    public void onPaused() {
        currentItem.setPlaying(false);
        if (listener != null) {
            listener.onPaused(currentItem);
        }
    }

    @Override
    public void onPrepared() {
        if (listener != null) {
            // The duration comes from the player, measured when preparation finished, in
            // milliseconds.
            listener.onDurationReady(currentItem, mp3Player.getDuration());
        }
    }

    @Override
    public void onCompleted() {
        currentItem.setPlaying(false);
        if (listener != null) {
            listener.onCompleted(currentItem);
        }
        // Passing false makes single mode replay the same item: its URL is still loaded and the
        // player is Completed, so playItem calls start() instead of preparing again.
        BookPlayerItemBean next = pickNextItem(false);
        playItem(next);
    }

    @Override
    public void onError(int what, int extra) {
        this.currentItem.setPlaying(false);
        if (listener != null) {
            listener.onError(currentItem, what, extra);
        }
    }

    @Override
    public void onStopped() {
        currentItem.setPlaying(false);
        if (listener != null) {
            listener.onStopped(currentItem);
        }
    }

    @Override
    public void onSeekComplete() {
        if (listener != null) {
            listener.onSeekCompleted(currentItem);
        }
    }

    @Override
    public void onBufferUpdate(int progress) {
        if (listener != null) {
            listener.onBufferUpdate(currentItem, progress);
        }
    }

    /**
     * onLoaded fires after the list has been replaced; onFailed passes on the request's error
     * code.
     */
    public interface PlayListCallback {
        void onLoaded();

        void onFailed(String errorCode);
    }
}
