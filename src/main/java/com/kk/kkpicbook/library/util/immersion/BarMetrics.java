/*
 * Measures the system bars once, at construction, for one Activity: status and navigation bar
 * heights from the platform's dimension resources, the action bar height from the theme, and
 * whether a navigation bar is on screen. All fields are final, so a new instance is needed after
 * rotation or any configuration change.
 */
package com.kk.kkpicbook.library.util.immersion;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;

/**
 * 状态栏、底部虚拟按键栏、标题栏的尺寸
 */
public class BarMetrics {

    private final int     statusBarHeight;
    private final int     navigationBarHeight;
    private final int     titleBarHeight;
    private final boolean navigationBarPresent;

    public BarMetrics(Activity activity) {
        Resources res = activity.getResources();
        boolean portrait = res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        statusBarHeight = getDimension(res, "status_bar_height");
        // The navigation bar height resource differs by orientation, so the name is chosen from
        // the current configuration.
        navigationBarHeight = getDimension(res, portrait ? "navigation_bar_height" : "navigation_bar_height_landscape");
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme does not define actionBarSize, and the
        // height is then 0.
        titleBarHeight = activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)
                ? TypedValue.complexToDimensionPixelSize(value.data, res.getDisplayMetrics()) : 0;
        // 屏幕真实尺寸大于应用可用尺寸时，说明有底部虚拟按键栏
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics usable = new DisplayMetrics();
        display.getRealMetrics(real);
        display.getMetrics(usable);
        // Checking both dimensions catches a bar at the bottom in portrait and one at the side in
        // landscape, where only the width shrinks.
        navigationBarPresent = real.heightPixels > usable.heightPixels || real.widthPixels > usable.widthPixels;
    }

    private static int getDimension(Resources res, String name) {
        // getIdentifier returns 0 for an unknown name, so a missing resource yields a height of 0
        // rather than an exception.
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public int getStatusBarHeight() {
        return statusBarHeight;
    }

    public int getNavigationBarHeight() {
        return navigationBarHeight;
    }

    /**
     * ActionBar 的高度
     */
    public int getTitleBarHeight() {
        return titleBarHeight;
    }

    public boolean hasNavigationBar() {
        return navigationBarPresent;
    }
}
