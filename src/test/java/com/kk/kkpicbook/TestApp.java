/*
 * Resets static state, then runs the real App startup. The server is started first, then every
 * static field of each listed class whose type is that same class is set to null. The cached
 * ServerType value is cleared too, so super.onCreate builds everything afresh.
 */
package com.kk.kkpicbook;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import standin.host.Host;

/**
 * Robolectric builds this in place of App (its "Test" + name rule): the stand-in backend is started
 * and the server setting points at it before App.onCreate reads ServerType. Robolectric gives every
 * test a new application but keeps the app's static singletons, which would hold the previous
 * test's application, preferences and tasks; they are dropped here, as a new process would have them.
 */
public class TestApp extends App {

    /**
     * Loaded by name: a renamed or moved class makes Class.forName throw, which onCreate rethrows
     * as IllegalStateException.
     */
    private static final String[] SINGLETONS = {
            "com.kk.kkpicbook.util.SettingsStore", "com.kk.kkpicbook.util.SoundPlayer",
            "com.kk.kkpicbook.ui.main.player.BookPlayManager", "com.kk.kkpicbook.library.download.DownloadManager",
            "com.kk.kkpicbook.upload.OssUploader", "com.kk.kkpicbook.BookResourceCache"};

    @Override
    public void onCreate() {
        Host.server();
        try {
            for (String name : SINGLETONS) {
                Class<?> cls = Class.forName(name);
                for (Field field : cls.getDeclaredFields()) {
                    // Only fields typed exactly as their own class, the instance holders, are
                    // cleared; constants and other statics keep their values.
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == cls) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            Field cachedType = Class.forName("com.kk.kkpicbook.api.ServerType").getDeclaredField("cachedType");
            cachedType.setAccessible(true);
            cachedType.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Runs last, so App starts with the singletons and the server type already cleared.
        super.onCreate();
    }
}
