/*
 * Converts between dp and px with the display density scale, taken either from the application
 * returned by LibraryInit or from a Context the caller passes in. Each result is rounded to the
 * nearest integer by adding 0.5 before the int cast.
 */
package com.kk.kkpicbook.library.util;

import android.content.Context;

import com.kk.kkpicbook.library.LibraryInit;

/**
 * 转换工具
 */

public class DensityUtils {

    /**
     * 根据手机的分辨率dp 的单位 转成为 px
     */
    public static int dp2px(float dpvalue) {
        float scale = LibraryInit.getApplication().getResources().getDisplayMetrics().density;
        // Adding 0.5f before truncation rounds positive values to the nearest integer. For
        // example, 10dp at density 2.75 gives 27.5 + 0.5 = 28px.
        return (int) (dpvalue * scale + 0.5f);
    }


    /**
     * 根据手机的分辨率px 的单位 转成为dp
     */
    public static int px2dp(float pxvalue) {
        float scale = LibraryInit.getApplication().getResources().getDisplayMetrics().density;
        return (int) (pxvalue / scale + 0.5f);
    }


    /**
     * 根据手机的分辨率dp 的单位 转成为 px
     *
     * @param dpvalue
     */
    public static int dp2px(Context context, float dpvalue) {
        if (context != null && context.getResources() != null) {
            float scale = context.getResources().getDisplayMetrics().density;
            return (int) (dpvalue * scale + 0.5f);
        } else {
            // Without usable resources the value comes back unscaled and only truncated, so 3.9
            // becomes 3.
            return (int) dpvalue;

        }
    }


    /**
     * 根据手机的分辨率px 的单位 转成为dp
     *
     * @param pxvalue
     */
    public static int px2dp(Context context, float pxvalue) {
        if (context != null && context.getResources() != null) {
            float scale = context.getResources().getDisplayMetrics().density;
            return (int) (pxvalue / scale + 0.5f);
        } else {
            return (int) pxvalue;
        }

    }

}
