package com.kk.kkpicbook.service;

/**
 * 播放器回调管理器
 */
public interface PlayerCallback {
    void onPlayStart();            //播放开始或恢复

    void onSeek(int progrees);

    /**
     * Both values are in milliseconds, as MediaPlayer reports them.
     */
    void onProgress(int progrees, int max); //播放进度变化

    void onCompletion();    /*播放完成*/

    void onPreparing();

    void onPause2();         //暂停
}
