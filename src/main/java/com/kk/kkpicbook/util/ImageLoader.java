package com.kk.kkpicbook.util;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.bumptech.glide.d.DecodeFormat;
import com.kk.kkpicbook.GlideHelper;

/**
 * Static helpers over GlideHelper. Every call ends by binding the loaded image into the given
 * view.
 */
public class ImageLoader {
    public static void load(Context context, @NonNull ImageView imageView, String url) {
        GlideHelper.with(context).p()
                .c(url)
                .a(imageView);
    }

    /**
     * The same drawable resId is passed to two different calls in the chain.
     */
    public static void loadWithPlaceholder(Context context, @NonNull ImageView imageView, String url,
                                           @DrawableRes int resId) {
        GlideHelper.with(context).p()
                .c(url)
                .a(resId)
                .b(resId)
                .a(imageView);
    }

    public static void loadWithPlaceholderAndError(Context context, @NonNull ImageView imageView,
                                                   String url, @DrawableRes int placeholderResId, @DrawableRes int errorResId) {

        // This chain takes separate drawables for the placeholder and the error case.
        GlideHelper.with(context).c(url)
                .a(placeholderResId)
                .c(errorResId)
                .b(placeholderResId)
                .b(com.bumptech.glide.d.d.c.c_2.a())
                .a(imageView);


    }

    /**
     * PREFER_RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888. This halves bitmap memory
     * but gives up alpha and some colour depth.
     */
    public static void loadRgb565(Context context, @NonNull ImageView imageView, String url, @DrawableRes final int resId) {
        GlideHelper.with(context).p()
                .c(url)
                .a(DecodeFormat.PREFER_RGB_565)
                .o()
                .f(10000)
                .a(resId)
                .b(resId)
                .a(imageView);
    }
}
