package com.kk.kkpicbook;

import standin.host.Host;

/**
 * Robolectric builds this in place of App (its "Test" + name rule): the stand-in backend is started
 * and the server setting points at it before App.onCreate reads ServerType.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        Host.server();
        super.onCreate();
    }
}
