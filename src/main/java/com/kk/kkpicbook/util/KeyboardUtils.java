/*
 * Independent static helpers with no shared state; the private constructor prevents instances.
 * Both zip methods work flat, ignoring folders, and move bytes through the same buffered copy
 * loop. As a result, an archive made by zipFolder unpacks with unzip into the zip's own folder
 * under the same file names.
 */
package com.kk.kkpicbook.util;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Grab-bag of static helpers: soft keyboard, image URL size, star count and zip files.
 */
public class KeyboardUtils {

    private KeyboardUtils() {
    }

    public static void hideSoftInput(Activity activity, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Asks the OSS image service for a copy sizePx wide. An empty or null URL is returned as is.
     */
    public static String getSizedImageUrl(String url, int sizePx) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        // "a.png" with 300 becomes "a.png?x-oss-process=image/resize,w_300".
        return url + "?x-oss-process=image/resize,w_" + sizePx;
    }

    /**
     * 0 gives no star, 1 to 59 one, 60 to 79 two, 80 and above three.
     */
    public static int getStarCount(int score) {
        // Checked from the top down, so 80 gives 3, 60 gives 2, 59 gives 1, and 0 or any negative
        // score gives 0.
        if (score >= 80) {
            return 3;
        } else if (score >= 60) {
            return 2;
        } else if (score > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Extracts every file entry of the zip, flat and overwriting, into the zip's own folder.
     * Returns false if anything fails.
     */
    public static boolean unzip(String zipPath) {
        File zip = new File(zipPath);
        File dir = zip.getParentFile();
        try (ZipFile zipFile = new ZipFile(zip)) {
            java.util.Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                // Only the last path segment of an entry name is kept, so "a/b/page1.png" lands as
                // page1.png in the zip's folder; entries with the same base name overwrite one
                // another, and the later one wins.
                File out = new File(dir, new File(entry.getName()).getName());
                // Both streams close after each entry even when copying fails. Any exception stops
                // the loop and returns false, and files already written stay in place.
                try (InputStream in = zipFile.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    copy(in, os);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the files directly inside srcDir as flat entries into destDir/zipName, replacing an
     * older zip of that name.
     */
    public static void zipFolder(String srcDir, String destDir, String zipName) throws Exception {
        // Only regular files directly inside srcDir are zipped; subfolders are skipped, not
        // descended into.
        File[] files = new File(srcDir).listFiles();
        // Errors propagate to the caller, unlike unzip, which reports them by returning false.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(destDir, zipName)))) {
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }
                zos.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, zos);
                }
                // Each entry is closed before the next putNextEntry starts a new one.
                zos.closeEntry();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        // Reads until read returns -1 and closes neither stream; the callers own them, and in
        // zipFolder closing the output would end the whole archive.
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
    }
}
