/*
 * Receives upload events: progress percent, resulting URL on success, or a failure message.
 */
package com.kk.kkpicbook.upload;

public interface UploadListener {
    void onProgress(int progress);
    void onSuccess(String url);
    void onFailure(String message);
}
