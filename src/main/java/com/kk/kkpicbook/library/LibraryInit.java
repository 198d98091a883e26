package com.kk.kkpicbook.library;

import android.app.Application;

import com.d.a.a_2;
import com.d.a.j;
import com.d.a.l;
import com.kk.kkpicbook.library.network.RetrofitClient;

import d.w;

public class LibraryInit {

    private static Application application;
    private static boolean debugMode;

    /**
     * Order matters: the static fields are set first, then logging, then the shared client, and
     * last the native library. A missing "encode" library throws UnsatisfiedLinkError.
     */
    public static void init(Application application, boolean debugMode, String baseUrl, w interceptor) {
        LibraryInit.application = application;
        LibraryInit.debugMode = debugMode;
        l setting = l.a()
                .a(false)
                .a(new LogPrinter())
                .a(0)
                .a("KKPicBook")
                .a();
        j.a(new a_2(setting) {
            @Override
            public boolean a(int level, String tag) {
                // Reads the static field on each call, so a later init call with another flag
                // changes logging at once.
                return LibraryInit.debugMode;
            }
        });
        // RetrofitClient ignores repeat calls, so a second init keeps the first baseUrl and
        // interceptor.
        RetrofitClient.getInstance().init(baseUrl, interceptor);
        loadNativeLibrary();
    }

    /**
     * Null until init has run.
     */
    public static Application getApplication() {
        return application;
    }

    private static void loadNativeLibrary() {
        System.loadLibrary("encode");
    }
}
