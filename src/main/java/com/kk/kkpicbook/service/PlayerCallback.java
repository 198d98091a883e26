/*
 * Events a player reports to one listener: preparing, start or resume, progress with maximum,
 * seek, pause and completion.
 */
package com.kk.kkpicbook.service;

/**
 * 播放器回调管理器
 */
public interface PlayerCallback {
    void onPlayStart();            //播放开始或恢复

    void onSeek(int progress);

    void onProgress(int progress, int max); //播放进度变化

    void onCompletion();    /*播放完成*/

    void onPreparing();

    void onPlayPause();         //暂停
}
