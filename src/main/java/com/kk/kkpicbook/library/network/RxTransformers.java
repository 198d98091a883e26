/*
 * Supplies a transformer for compose that moves an Observable's subscription work to the io
 * scheduler and its emissions to the Android main thread.
 */
package com.kk.kkpicbook.library.network;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.ObservableTransformer;

public class RxTransformers {
    /**
     * Each call returns a new transformer. schedule chains subscribeOn and then observeOn, in that
     * order.
     */
    public static <T> ObservableTransformer<T, T> applySchedulers() {
        return new ObservableTransformer<T, T>() {

            @Override
            public io.reactivex.ObservableSource<T> apply(Observable<T> upstream) {
                return schedule(upstream);
            }

            public Observable<T> schedule(Observable<T> upstream) {
                // Upstream work such as a network call runs on io, while every operator and
                // subscriber after observeOn runs on the main thread.
                return upstream
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

}
