/*
 * Process-wide registry of downloads keyed by url. download builds a streaming request through
 * RetrofitClient and hands the body to a DownloadObserver, which writes it to the task's path. It
 * then records the task and the observer, and cancel and cancelAll dispose those observers and
 * drop the entries.
 */
package com.kk.kkpicbook.library.download;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import com.kk.kkpicbook.library.network.RetrofitClient;

import okhttp3.ResponseBody;

import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager {

    private static volatile DownloadManager instance;

    private ConcurrentHashMap<String, DownloadTask> tasks = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, DownloadObserver> observers = new ConcurrentHashMap<>();

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void download(String url, String path, DownloadListener2 listener) {
        DownloadTask task = tasks.get(url);
        // A url already present is ignored. Entries leave only through cancel or cancelAll, so a
        // url stays blocked after its download has finished.
        if (task != null) return;
        task = new DownloadTask(url, path);
        // Requires RetrofitClient.init to have run. With subscribeOn io and no observeOn, progress
        // and finish callbacks arrive on an io thread.
        Observable<ResponseBody> observable = RetrofitClient.getInstance()
                .createService(DownloadService.class)
                .downloadFile(url)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io());
        DownloadObserver<ResponseBody> observer = new DownloadObserver<>(task, listener);
        observable.subscribe(observer);
        tasks.put(url, task);
        observers.put(url, observer);
    }

    public void cancel(String url) {
        if (observers.get(url) != null) {
            observers.get(url).dispose();
            observers.remove(url);
        }
        if (tasks.get(url) != null) {
            tasks.remove(url);
        }
    }

    public void cancelAll() {
        if (tasks != null) {
            tasks.clear();
        }
        if (observers != null) {
            for (String url : ((AbstractMap<String, DownloadObserver>) observers).keySet()) {
                observers.get(url).dispose();
            }
            observers.clear();
        }
    }
}
