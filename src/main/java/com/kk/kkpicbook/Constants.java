/*
 * Holds shared constants: intent extra keys, two limits, one lock-screen receiver and the cache
 * folder layout. Loading the class resolves the cache root from the running App and creates every
 * folder under it. So the class must not be touched before App.onCreate has stored the
 * application.
 */
package com.kk.kkpicbook;

import android.content.BroadcastReceiver;

import com.kk.kkpicbook.service.LockScreenReceiver;

import java.io.File;

public class Constants {
    public static final int MAX_ITEMS = 100;

    public static final int TIMEOUT_MS = 3000;

    public static final String EXTRA_UNIT = "unit";
    public static final String EXTRA_UNIT_ID = "unit_id";
    public static final String EXTRA_UNIT_NAME = "unit_name";
    public static final String EXTRA_LOGOUT = "logout";

    public static final String EXTRA_WEB_URL = "web_url";
    public static final String EXTRA_WEB_NAME = "web_name";
    public static final String EXTRA_WEB_SHARE = "web_share";
    public static final String EXTRA_WEB_SHARE_KEY = "web_share_key";

    public static final String EXTRA_BOOK_ID = "bookid";
    public static final String EXTRA_BOOK_NAME = "book_name";
    public static final String EXTRA_BOOK_IMAGE = "book_image";
    public static final String EXTRA_BOOK_DETAIL = "book_detail";
    public static final String EXTRA_HIST_ID = "histId";
    public static final String EXTRA_SCORE = "score";
    public static final String EXTRA_TASK_SLOT = "task_slot";

    /**
     * Evaluated when Constants is first used. This needs App.onCreate to have already set the
     * application instance. Without external storage the internal cache is used.
     */
    public static String CACHE_ROOT = (App.getInstance().getExternalCacheDir() != null
            ? App.getInstance().getExternalCacheDir() : App.getInstance().getCacheDir()).getPath();

    /**
     * Layout under the cache root: books/ with img/, audio/ and work/ subfolders, each holding one
     * folder per id, plus log/ and camera/.
     */
    public static String BOOKS_DIR = CACHE_ROOT + "/books/";
    public static String IMG_DIR = BOOKS_DIR + "img/";
    public static String AUDIO_DIR = BOOKS_DIR + "audio/";
    public static String WORK_DIR = BOOKS_DIR + "work/";
    public static String LOG_DIR = CACHE_ROOT + "/log/";
    public static String CAMERA_DIR = CACHE_ROOT + "/camera/";

    /**
     * One instance kept for the whole process, so code that registers it can later unregister the
     * same object.
     */
    public static final BroadcastReceiver LOCK_SCREEN_RECEIVER = new LockScreenReceiver();

    static {
        // Runs after the field initializers above, so the paths are already set. mkdirs also
        // creates missing parents and leaves existing folders as they are.
        new File(BOOKS_DIR).mkdirs();
        new File(LOG_DIR).mkdirs();
        new File(IMG_DIR).mkdirs();
        new File(AUDIO_DIR).mkdirs();
        new File(WORK_DIR).mkdirs();
        new File(CAMERA_DIR).mkdirs();

    }
}
