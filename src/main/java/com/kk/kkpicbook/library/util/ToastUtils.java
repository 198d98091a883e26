/*
 * Shows toasts built from common_toast_layout, centered on the screen. All calls share one static
 * Toast: the first call creates it with center gravity, and later calls only swap in a freshly
 * inflated view and a duration before show. Toast must be created on a thread with a Looper,
 * normally the main thread.
 */
package com.kk.kkpicbook.library.util;

import android.annotation.SuppressLint;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.kkpicbook.library.LibraryInit;
import com.kk.kkpicbook.R;

/**
 * Description:显示Toast的工具类<br/>
 */
public class ToastUtils {
    /**
     * Shared by all overloads and created lazily by the first call, using the application context
     * rather than an Activity.
     */
    static private Toast toast;

    /**
     * 显示严肃的toast弹窗
     *
     * @param inputText 要显示的提示信息
     */
    @SuppressLint("ShowToast")
    public static void showToast(@StringRes int inputText) {
        View v = LayoutInflater.from(LibraryInit.getApplication()).inflate(R.layout.common_toast_layout, null);
        TextView tvContent = (TextView) v.findViewById(R.id.tvContent);
        // This overload takes a string resource ID that setText resolves. A plain number that is
        // not a resource ID fails at runtime.
        tvContent.setText(inputText);
        if (toast != null) {
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(v);
        } else {
            toast = new Toast(LibraryInit.getApplication());
            // Gravity is set only when the Toast is created, so later calls keep the centered
            // position.
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(v);
        }
        toast.show();
    }

    /**
     * 显示严肃的toast弹窗
     *
     * @param inputText 要显示的提示信息
     */
    @SuppressLint("ShowToast")
    public static void showToast(String inputText) {
        View v = LayoutInflater.from(LibraryInit.getApplication()).inflate(R.layout.common_toast_layout, null);
        TextView tvContent = (TextView) v.findViewById(R.id.tvContent);
        tvContent.setText(inputText);
        if (toast != null) {
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(v);
        } else {
            toast = new Toast(LibraryInit.getApplication());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(v);
        }
        toast.show();
    }

    @SuppressLint("ShowToast")
    public static void showToast(String inputText, int duration) {
        View v = LayoutInflater.from(LibraryInit.getApplication()).inflate(R.layout.common_toast_layout, null);
        TextView tvContent = (TextView) v.findViewById(R.id.tvContent);
        tvContent.setText(inputText);
        if (toast != null) {
            toast.setDuration(duration);
            toast.setView(v);
        } else {
            toast = new Toast(LibraryInit.getApplication());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(duration);
            toast.setView(v);
        }
        toast.show();
    }

    @SuppressLint("ShowToast")
    public static void showToast(@StringRes int inputText, int duration) {
        View v = LayoutInflater.from(LibraryInit.getApplication()).inflate(R.layout.common_toast_layout, null);
        TextView tvContent = (TextView) v.findViewById(R.id.tvContent);
        tvContent.setText(inputText);
        if (toast != null) {
            toast.setDuration(duration);
            toast.setView(v);
        } else {
            toast = new Toast(LibraryInit.getApplication());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(duration);
            toast.setView(v);
        }
        toast.show();
    }
}
