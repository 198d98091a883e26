/*
 * Sets up the library from the Application. It keeps the Application and the debug flag in static
 * fields, installs a Logger adapter that prints through LogPrinter, builds the shared Retrofit
 * client, and then loads the native library named encode. getApplication returns null until init
 * has run.
 */
package com.kk.kkpicbook.library;

import android.app.Application;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;
import com.kk.kkpicbook.library.network.RetrofitClient;

import okhttp3.Interceptor;

public class LibraryInit {

    private static Application application;
    private static boolean debugMode;

    public static void init(Application application, boolean debugMode, String baseUrl, Interceptor interceptor) {
        LibraryInit.application = application;
        LibraryInit.debugMode = debugMode;
        PrettyFormatStrategy setting = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(false)
                .logStrategy(new LogPrinter())
                .methodCount(0)
                .tag("KKPicBook")
                .build();
        // isLoggable reads the static field on every call, so debugMode alone decides whether any
        // Logger output is printed.
        Logger.addLogAdapter(new AndroidLogAdapter(setting) {
            @Override
            public boolean isLoggable(int level, String tag) {
                return LibraryInit.debugMode;
            }
        });
        RetrofitClient.getInstance().init(baseUrl, interceptor);
        loadNativeLibrary();
    }

    public static Application getApplication() {
        return application;
    }

    private static void loadNativeLibrary() {
        System.loadLibrary("encode");
    }
}
