package com.kk.kkpicbook.library.download;

import io.reactivex.observers.DisposableObserver;

import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * T here is a type parameter. onNext casts each item to ResponseBody.
 */
public class DownloadObserver<T> extends DisposableObserver<T> {


    private DownloadTask task;
    private DownloadListener2 listener;

    public DownloadObserver(DownloadTask task, DownloadListener2 listener) {
        this.task = task;
        this.listener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (listener != null) {
            listener.onDownloadStart();
        }
    }

    @Override
    public void onError(Throwable e) {
        if (listener != null) {
            listener.onError(e);
        }
    }

    @Override
    public void onNext(T responseBody) {
        // The whole file is written inside onNext, on the thread delivering it.
        saveToFile((ResponseBody) responseBody);
    }

    /**
     * onFinish is sent from saveToFile, not here.
     */
    @Override
    public void onComplete() {

    }

    public boolean saveToFile(ResponseBody body) {
        try {
            // Any existing file at the path is deleted first, so output never appends to old data.
            File file = new File(task.getPath());
            if (file.exists()) {
                file.delete();
            }

            InputStream is = null;
            byte[] buf = new byte[4096];
            int len = 0;
            FileOutputStream fos = null;
            try {
                long total = body.contentLength();
                long current = 0;
                is = body.byteStream();
                fos = new FileOutputStream(file);
                // A cancel (dispose) stops the writing, and no further callback is sent.
                while (!isDisposed() && (len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                    current += len;
                    // An unknown length (-1, e.g. chunked) sends no progress.
                    if (listener != null && total > 0) {
                        // Example: 8192 of 16384 bytes gives 50. Multiplying before dividing keeps
                        // small fractions from truncating to 0.
                        listener.onProgress((int) (100 * current / total));
                    }
                }
                fos.flush();
                // A cancelled file is deleted, as BookResourceCache takes any zip on disk as done.
                if (isDisposed()) {
                    file.delete();
                    return false;
                }
                if (listener != null) {
                    listener.onFinish();
                }
                return true;
            } catch (IOException e) {
                // A cancel can also end the read with an IOException (the call is cancelled).
                if (isDisposed()) {
                    file.delete();
                } else if (listener != null) {
                    listener.onError(e);
                }
                return false;
            } finally {
                // Streams are closed here. An IOException from closing is reported by the outer
                // catch.
                if (is != null)
                    is.close();
                if (fos != null)
                    fos.close();
            }
        } catch (IOException e) {
            if (listener != null) {
                listener.onError(e);
            }
            return false;
        }
    }
}
