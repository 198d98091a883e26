/*
 * Events that BookPlayManager forwards to one screen, each with the item it concerns; onItemReady
 * comes when an item is chosen, before its audio loads, and onDurationReady gives the prepared
 * length in milliseconds. BookPlayManager never calls onReleased.
 */
package com.kk.kkpicbook.ui.main.player;

import com.kk.kkpicbook.entity.BookPlayerItemBean;

public interface PlaybackListener {
    void onItemReady(BookPlayerItemBean item);

    void onDurationReady(BookPlayerItemBean item, int duration);

    void onPreparing(BookPlayerItemBean item);

    void onPlaying(BookPlayerItemBean item);

    void onPaused(BookPlayerItemBean item);

    void onBufferUpdate(BookPlayerItemBean item, int percent);

    void onError(BookPlayerItemBean item, int error, int extra);

    void onCompleted(BookPlayerItemBean item);

    void onStopped(BookPlayerItemBean item);

    void onSeekCompleted(BookPlayerItemBean item);

    void onReleased(BookPlayerItemBean item);
}
