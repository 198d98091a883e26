/*
 * Makes a window draw its content under the status bar and applies per-owner settings. with()
 * looks up or creates the helper for an Activity, Fragment or tagged Dialog in a static map and
 * rebinds its window; the chained setters only record choices in BarParams and darkFont; init()
 * then applies them to window flags and colors, content padding, the title bar and the keyboard
 * listener. Setters take effect only at the next init(), and destroy() must be called when the
 * owner goes away, or the map keeps the helper and its Activity reachable.
 */
package com.kk.kkpicbook.library.util.immersion;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 沉浸式状态栏（ImmersionBar 2.x 的用法）：状态栏透明、布局延伸到状态栏下，
 * 标题栏加上状态栏的高度。每个 Activity、Fragment、Dialog（按 tag）各有一份参数，destroy() 时移除。
 */
public class StatusBarHelper {

    private static final Map<String, StatusBarHelper> HELPERS = new HashMap<>();

    private final Activity  activity;
    private final String    key;
    private final BarParams barParams = new BarParams();
    private Window          window;
    private boolean         darkFont;
    private View            paddedTitleBar; //已经加过状态栏高度的标题栏

    private StatusBarHelper(Activity activity, String key) {
        this.activity = activity;
        this.key = key;
        barParams.keyboardAdjustEnabled = false; //键盘监听在 keyboardEnable(true) 后才打开
    }

    private static StatusBarHelper get(Activity activity, Window window, String key) {
        StatusBarHelper helper = HELPERS.get(key);
        if (helper == null) {
            helper = new StatusBarHelper(activity, key);
            HELPERS.put(key, helper);
        }
        // Rebinding on every lookup means a cached helper always acts on the window passed most
        // recently, the dialog's own window in the Dialog case.
        helper.window = window;
        return helper;
    }

    public static StatusBarHelper with(Activity activity) {
        return get(activity, activity.getWindow(), activity.toString());
    }

    public static StatusBarHelper with(Activity activity, Fragment fragment) {
        return get(activity, activity.getWindow(), activity.toString() + fragment.toString());
    }

    public static StatusBarHelper with(Activity activity, Dialog dialog, String tag) {
        // The tag, not the Dialog object, forms the key, so two dialogs opened with the same tag
        // in one Activity share one set of parameters.
        return get(activity, dialog.getWindow(), activity.toString() + tag);
    }

    /**
     * 标题栏，init() 时给它加上状态栏的高度
     */
    public StatusBarHelper titleBar(View view) {
        barParams.titleBarView = view;
        return this;
    }

    public StatusBarHelper titleBar(@IdRes int viewId) {
        // Looks the id up in the bound window; an id not found stores null, and init() then leaves
        // the title bar alone.
        return titleBar(window.findViewById(viewId));
    }

    /**
     * @param darkFont 状态栏深色图标
     * @param alpha    系统不支持深色图标时（6.0 以下）状态栏加深的程度
     */
    public StatusBarHelper statusBarDarkFont(boolean darkFont, float alpha) {
        this.darkFont = darkFont;
        barParams.statusBarAlpha = alpha;
        return this;
    }

    /**
     * 是否修改底部虚拟按键栏的颜色
     */
    public StatusBarHelper navigationBarEnable(boolean enable) {
        barParams.navigationBarKitkatEnabled = enable;
        return this;
    }

    /**
     * 是否监听键盘，键盘弹出时调整布局
     */
    public StatusBarHelper keyboardEnable(boolean enable) {
        barParams.keyboardAdjustEnabled = enable;
        return this;
    }

    /**
     * true 时内容从状态栏下方开始，false 时内容延伸到状态栏下
     */
    public StatusBarHelper fitsSystemWindows(boolean fits) {
        barParams.fitStatusBar = fits;
        return this;
    }

    public StatusBarHelper statusBarColor(@ColorInt int color) {
        barParams.statusBarColor = color;
        return this;
    }

    public StatusBarHelper hideBar(BarFlag barFlag) {
        barParams.barFlag = barFlag;
        return this;
    }

    public StatusBarHelper init() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        int color = barParams.statusBarColor;
        // From API 23 dark icons come from the light-status-bar flag; below that the bar color is
        // blended toward black instead, e.g. alpha 0.2 turns 0xFFFFFFFF into 0xFFCCCCCC.
        if (darkFont && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else if (darkFont) {
            color = ColorUtils.blendARGB(color, Color.BLACK, barParams.statusBarAlpha);
        }
        // FLAG_HIDE_BAR matches both checks, so it hides status and navigation bars;
        // IMMERSIVE_STICKY lets a swipe show them briefly without clearing the flags.
        if (barParams.barFlag == BarFlag.FLAG_HIDE_STATUS_BAR || barParams.barFlag == BarFlag.FLAG_HIDE_BAR) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        if (barParams.barFlag == BarFlag.FLAG_HIDE_NAVIGATION_BAR || barParams.barFlag == BarFlag.FLAG_HIDE_BAR) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        // setStatusBarColor only takes effect when translucent status is off and the window draws
        // system bar backgrounds, so both flags are set before the color.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        if (barParams.navigationBarKitkatEnabled) {
            window.setNavigationBarColor(barParams.navigationBarColor);
        }
        window.getDecorView().setSystemUiVisibility(flags);

        int statusBarHeight = new BarMetrics(activity).getStatusBarHeight();
        ViewGroup content = (ViewGroup) window.findViewById(android.R.id.content);
        // Top padding is set, not added, so repeated init() calls never stack it, and any other
        // padding on the content view is reset to 0.
        content.setPadding(0, barParams.fitStatusBar ? statusBarHeight : 0, 0, 0);

        View titleBar = barParams.titleBarView;
        // paddedTitleBar keeps a second init() from offsetting the same view twice. Only a fixed
        // height grows, e.g. 48 px plus a 24 px status bar becomes 72 px; wrap_content and
        // match_parent are negative and skipped, and the added top padding enlarges them instead.
        if (titleBar != null && titleBar != paddedTitleBar) {
            ViewGroup.LayoutParams params = titleBar.getLayoutParams();
            if (params != null && params.height > 0) {
                params.height += statusBarHeight;
                titleBar.setLayoutParams(params);
            }
            titleBar.setPadding(titleBar.getPaddingLeft(), titleBar.getPaddingTop() + statusBarHeight,
                    titleBar.getPaddingRight(), titleBar.getPaddingBottom());
            paddedTitleBar = titleBar;
        }

        // The adjuster is created once and kept in barParams; a later init() with the keyboard
        // enabled reuses it, and one with it disabled detaches it.
        if (barParams.keyboardAdjustEnabled && barParams.keyboardAdjuster == null) {
            barParams.keyboardAdjuster = KeyboardAdjuster.attach(activity, window);
            barParams.keyboardAdjuster.setBarParams(barParams);
            barParams.keyboardAdjuster.enableKeyboardAdjust(barParams.softInputMode);
        } else if (!barParams.keyboardAdjustEnabled) {
            removeKeyboardAdjuster();
        }
        return this;
    }

    private void removeKeyboardAdjuster() {
        if (barParams.keyboardAdjuster != null) {
            barParams.keyboardAdjuster.disableKeyboardAdjust(barParams.softInputMode);
            barParams.keyboardAdjuster = null;
        }
    }

    /**
     * Releases the keyboard listener and drops the map entry, so the next with() for this owner
     * starts from default parameters.
     */
    public void destroy() {
        removeKeyboardAdjuster();
        HELPERS.remove(key);
    }

    public BarParams getBarParams() {
        return barParams;
    }
}
