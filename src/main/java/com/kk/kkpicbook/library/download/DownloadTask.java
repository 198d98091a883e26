/*
 * Holder for one download's url and target path. DownloadManager creates it, and DownloadObserver
 * reads the path when writing the response body.
 */
package com.kk.kkpicbook.library.download;

public class DownloadTask {

    private String url;
    private String path;
    private int progress;

    public DownloadTask(String url, String path) {
        this.url = url;
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
