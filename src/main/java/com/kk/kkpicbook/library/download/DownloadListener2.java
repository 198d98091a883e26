/*
 * Callbacks a download reports to: start, percent progress, error, finish.
 */
package com.kk.kkpicbook.library.download;

public interface DownloadListener2 {

    void onDownloadStart();

    void onProgress(int progress);

    void onError(Throwable e);

    void onFinish();
}
