/*
 * Static wrappers that start an image request through GlideHelper. Each loads a URL into the given
 * ImageView with different placeholder, error and decoding options.
 */
package com.kk.kkpicbook.util;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.bumptech.glide.load.DecodeFormat;
import com.kk.kkpicbook.GlideHelper;

public class ImageLoader {
    public static void load(Context context, @NonNull ImageView imageView, String url) {
        GlideHelper.with(context).asDrawable()
                .load(url)
                .into(imageView);
    }

    public static void loadWithPlaceholder(Context context, @NonNull ImageView imageView, String url,
                                           @DrawableRes int resId) {
        // The placeholder shows while loading, and the same drawable serves as the fallback when
        // url is null.
        GlideHelper.with(context).asDrawable()
                .load(url)
                .placeholder(resId)
                .fallback(resId)
                .into(imageView);
    }

    public static void loadWithPlaceholderAndError(Context context, @NonNull ImageView imageView,
                                                   String url, @DrawableRes int placeholderResId, @DrawableRes int errorResId) {

        // Separate drawables cover loading and load failure, a null url shows the placeholder, and
        // the final image cross-fades in.
        GlideHelper.with(context).load(url)
                .placeholder(placeholderResId)
                .error(errorResId)
                .fallback(placeholderResId)
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .into(imageView);


    }

    public static void loadRgb565(Context context, @NonNull ImageView imageView, String url, @DrawableRes final int resId) {
        // Preferring RGB_565 uses two bytes per pixel instead of four and gives up alpha.
        // Animation is off, and the load times out after 10000 ms.
        GlideHelper.with(context).asDrawable()
                .load(url)
                .format(DecodeFormat.PREFER_RGB_565)
                .dontAnimate()
                .timeout(10000)
                .placeholder(resId)
                .fallback(resId)
                .into(imageView);
    }
}
