/*
 * Process-wide holder of one Retrofit instance and its OkHttpClient. init builds both from a base
 * url and an extra interceptor. createService then returns Retrofit service proxies and caches one
 * per interface, so repeat calls share it. createService needs init to have run first.
 */
package com.kk.kkpicbook.library.network;

import android.support.annotation.NonNull;

import com.orhanobut.logger.Logger;

import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import java.util.HashMap;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    private HashMap<String, Object> serviceCache = new HashMap<>();

    private static RetrofitClient instance;

    public static synchronized RetrofitClient getInstance() {
        if (instance == null) {
            synchronized (RetrofitClient.class) {
                instance = new RetrofitClient();
            }
        }
        return instance;
    }

    private Retrofit retrofit;
    private OkHttpClient okHttpClient;

    public void init(String baseUrl, Interceptor interceptor) {
        // Only the first call builds anything. Later calls keep the existing client and ignore a
        // new baseUrl or interceptor.
        if (retrofit == null) {
            if (okHttpClient == null) {
                HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor(
                        new HttpLoggingInterceptor.Logger() {
                            @Override
                            public void log(@NonNull String message) {
                                Logger.d(message);
                            }
                        });
                // BODY level logs headers and full bodies through Logger, which prints only when
                // LibraryInit's debug flag is set.
                logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

                // The logging interceptor is added first, so it records the request before the
                // supplied interceptor changes it, and the response after that interceptor has
                // handled it.
                okHttpClient = new OkHttpClient
                        .Builder()
                        .addInterceptor(logInterceptor)
                        .addInterceptor(interceptor)
                        .build();
            }

            retrofit = new Retrofit.Builder()
                    .client(okHttpClient)
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T createService(final Class<T> service) {
        T proxy = (T) serviceCache.get(service.getCanonicalName());
        if (proxy == null) {
            proxy = retrofit.create(service);
            serviceCache.put(service.getCanonicalName(), proxy);
        }
        return proxy;
    }
}
