package com.kk.kkpicbook.library.download;

import a.a.l_2;
import a.a.m.b_2;

import com.kk.kkpicbook.library.network.RetrofitClient;

import d.af;

import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Single shared instance keyed by URL. Entries leave tasks and observers only through cancel or
 * cancelAll.
 */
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
        // A URL already registered is skipped, including its new path and listener, until it is
        // cancelled.
        if (task != null) return;
        task = new DownloadTask(url, path);
        l_2<af> observable = RetrofitClient.getInstance()
                .createService(DownloadService.class)
                .downloadFile(url)
                .c(b_2.b())
                .f(b_2.b());
        DownloadObserver<af> observer = new DownloadObserver<>(task, listener);
        // Subscribing starts the request. The maps are filled only afterwards.
        observable.a(observer);
        tasks.put(url, task);
        observers.put(url, observer);
    }

    /**
     * Disposes the subscription and forgets the URL, so a later download call for it starts
     * afresh.
     */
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
                // Disposing each observer stops further callbacks to its listener.
                observers.get(url).dispose();
            }
            observers.clear();
        }
    }
}
