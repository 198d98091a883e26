package com.kk.kkpicbook.library;

import android.util.Log;

import com.orhanobut.logger.LogStrategy;

public class LogPrinter implements LogStrategy {
    private int lastTag;

    // Prefixes the tag with a random digit that differs from the previous one.
    @Override public void log(int priority, String tag, String message) {
        // Math.random() is below 1.0, so index is always 0 to 9.
        int index = (int)(Math.random()*10);
        // Example: previous 9 and draw 9 gives 0. lastTag starts at 0, so a first draw of 0
        // becomes 1.
        index = (index == lastTag ? (index + 1) % 10 : index);
        lastTag = index;
        Log.println(priority, nextTag() + tag, message);
    }

    private String nextTag() {
        return String.valueOf(lastTag);
    }
}
