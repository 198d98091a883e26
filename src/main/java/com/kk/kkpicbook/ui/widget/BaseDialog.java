/*
 * Abstract Dialog base whose two constructors pass the context, and optionally a theme, to Dialog
 * and then create a WeakHandler for this dialog, so every subclass inherits a ready handler field.
 */
package com.kk.kkpicbook.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * 基本对话框，提供一个以弱引用持有对话框的 Handler
 */
public abstract class BaseDialog extends Dialog {

    public  WeakHandler handler;

    public BaseDialog(@NonNull Context context) {
        super(context);
        handler = new WeakHandler(this);
    }

    public BaseDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        handler = new WeakHandler(this);
    }

    public static class WeakHandler extends Handler {

        /**
         * Keeps the dialog only through a weak reference, so the handler itself does not hold the
         * dialog strongly.
         */
        private WeakReference<Dialog> dialogRef;

        public WeakHandler(Dialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

}
