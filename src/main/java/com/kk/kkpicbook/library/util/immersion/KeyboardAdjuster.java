/*
 * Adjusts a window's content for the on-screen keyboard. On every global layout pass it measures
 * the visible display frame and pads the bottom of the content view by the computed keyboard
 * height. attach picks the Activity or Dialog window and the view to pad, and the constructor
 * captures that view's original padding and the bar heights from BarMetrics. enableKeyboardAdjust
 * sets the soft input mode and registers the listener, and disableKeyboardAdjust removes it; below
 * KitKat both do nothing.
 */
package com.kk.kkpicbook.library.util.immersion;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * AdjustResize模式下键盘显示效果优化
 *
 */

public class KeyboardAdjuster {

    private Activity  activity;
    private Window    window;
    private View      decorView;
    private View      contentView;
    private View      childView;
    /**
     * The view's original padding, captured at construction, so that in the childView branch the
     * keyboard padding is added on top of it.
     */
    private int       paddingLeft;
    private int       paddingTop;
    private int       paddingRight;
    private int       paddingBottom;
    /**
     * The last reported displayHeight. Padding and the listener are updated only when a pass
     * computes a different value, which avoids repeated setPadding calls that would each request
     * another layout.
     */
    private int lastKeyboardHeight;  //上次记录的键盘高度
    private int       statusBarHeight;
    private int       navigationBarHeight;
    private int       titleBarHeight;
    /**
     * Read once from BarMetrics. When it is false the listener returns at once, so no padding
     * changes or callbacks happen.
     */
    private boolean   navigationBarPresent;    //判断是否显示底部虚拟按键栏
    private BarParams barParams;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (!navigationBarPresent) {
                return;
            }
            Rect rect = new Rect();
            // rect.bottom is the lower edge of the visible area; with the keyboard shown it sits
            // at the keyboard's top, so its difference from the content height gives the keyboard
            // height.
            decorView.getWindowVisibleDisplayFrame(rect);
            int displayHeight = 0;
            int keyboardHeight = 0; //键盘高度
            boolean isPopup = false;
            // In this mode only the listener is told and no padding changes. Example: content
            // 1920, rect.bottom 1080 and navigation bar 126 give 714 with isPopup true;
            // rect.bottom 1794 gives 0 with isPopup false.
            if (barParams.keyboardBarEnabled) {
                displayHeight = rect.bottom;
                keyboardHeight = contentView.getHeight() - displayHeight - navigationBarHeight;
                if (barParams.keyboardListener != null) {
                    isPopup = keyboardHeight <= navigationBarHeight ? false : true;
                    barParams.keyboardListener.onKeyboardChanged(isPopup, keyboardHeight);
                }
                return;
            }
            if (childView != null) {
                if (barParams.hasTitleBar) {
                    // The bar heights are added when hasTitleBar or navigationBarKitkatEnabled is
                    // set, so the content height is measured from the same top as rect.bottom.
                    keyboardHeight = contentView.getHeight() + statusBarHeight + titleBarHeight - rect.bottom;
                } else {
                    if(barParams.navigationBarKitkatEnabled){
                        keyboardHeight = contentView.getHeight() + statusBarHeight - rect.bottom;
                    }else{
                        keyboardHeight = contentView.getHeight() - rect.bottom;
                    }
                }
                // With fitStatusBar the navigation bar height is taken off the reported value; for
                // example, 840 with a 126 bar reports 714.
                if (barParams.fitStatusBar) {
                    displayHeight = keyboardHeight - navigationBarHeight;
                } else {
                    displayHeight = keyboardHeight;
                }
                // When the only gap is the navigation bar itself, the padding becomes 0, so no
                // empty strip is added for it.
                if (barParams.fitStatusBar && keyboardHeight == navigationBarHeight) {
                    keyboardHeight = keyboardHeight - navigationBarHeight;
                }
                if (displayHeight != lastKeyboardHeight) {
                    contentView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + keyboardHeight);
                    lastKeyboardHeight = displayHeight;
                    if (barParams.keyboardListener != null) {
                        // isPopup is true only when the height exceeds the navigation bar height,
                        // so a gap no larger than that bar counts as hidden.
                        isPopup = displayHeight <= navigationBarHeight ? false : true;
                        barParams.keyboardListener.onKeyboardChanged(isPopup, displayHeight);
                    }
                }
            } else {
                keyboardHeight = contentView.getHeight() - rect.bottom;
                if (barParams.keyboardAdjustEnabled && barParams.keyboardAdjustFlag) {
                    // On KitKat, and wherever RomUtils.needsNavigationBarOffset returns true, the
                    // navigation bar height is always taken off the reported value, whatever
                    // fitStatusBar says.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || RomUtils.needsNavigationBarOffset()) {
                        displayHeight = keyboardHeight - navigationBarHeight;
                    } else {
                        if (barParams.fitStatusBar) {
                            displayHeight = keyboardHeight - navigationBarHeight;
                        } else {
                            displayHeight = keyboardHeight;
                        }
                    }
                    if (barParams.fitStatusBar && keyboardHeight == navigationBarHeight) {
                        keyboardHeight = keyboardHeight - navigationBarHeight;
                    }
                } else {
                    // When either adjust flag is off, the raw difference is used both for the
                    // padding and for the report.
                    displayHeight = keyboardHeight;
                }
                if (displayHeight != lastKeyboardHeight) {
                    // This branch sets absolute padding instead of adding to the saved values. It
                    // reserves the status bar at the top, plus the title bar when hasTitleBar is
                    // set.
                    if(barParams.hasTitleBar){
                        contentView.setPadding(0, statusBarHeight+titleBarHeight, 0, keyboardHeight);
                    }else{
                        if(barParams.navigationBarKitkatEnabled){
                            contentView.setPadding(0, statusBarHeight, 0, keyboardHeight);
                        }else{
                            contentView.setPadding(0, 0, 0, keyboardHeight);
                        }
                    }
                    lastKeyboardHeight = displayHeight;
                    if (barParams.keyboardListener != null) {
                        isPopup = displayHeight <= navigationBarHeight ? false : true;
                        barParams.keyboardListener.onKeyboardChanged(isPopup, displayHeight);
                    }
                }
            }
        }
    };

    private KeyboardAdjuster(Activity activity) {
        // Pads the first child of the Activity's content frame; the cast requires
        // android.R.id.content to be a FrameLayout.
        this(activity, ((FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0));
    }

    private KeyboardAdjuster(Activity activity, View childView) {
        this(activity, null, "", childView);
    }

    private KeyboardAdjuster(Activity activity, Dialog dialog, String tag) {
        this(activity, dialog, tag, dialog.getWindow().findViewById(android.R.id.content));
    }

    private KeyboardAdjuster(Activity activity, Dialog dialog, String tag, View childView) {
        this.activity = activity;
        this.window = dialog != null ? dialog.getWindow() : activity.getWindow();
        this.decorView = window.getDecorView();
        // A null childView falls back to the window's content frame and keeps childView null,
        // which sends the listener into its second branch.
        this.contentView = childView == null ? window.getDecorView().findViewById(android.R.id.content) : childView;
        this.childView = childView;
        paddingLeft = contentView.getPaddingLeft();
        paddingTop = contentView.getPaddingTop();
        paddingRight = contentView.getPaddingRight();
        paddingBottom = contentView.getPaddingBottom();
        BarMetrics barMetrics = new BarMetrics(this.activity);
        statusBarHeight = barMetrics.getStatusBarHeight();
        navigationBarHeight = barMetrics.getNavigationBarHeight();
        titleBarHeight = barMetrics.getTitleBarHeight();
        navigationBarPresent = barMetrics.hasNavigationBar();
        //获取barParams参数
        barParams = dialog != null ? StatusBarHelper.with(activity, dialog, tag).getBarParams() : StatusBarHelper.with(activity).getBarParams();
        // barParams comes from StatusBarHelper for the activity, or for the dialog under its tag;
        // a null result throws IllegalArgumentException.
        if (barParams == null) {
            throw new IllegalArgumentException("先使用ImmersionBar初始化");
        }
    }

    /**
     * Unlike the other constructors, this one leaves barParams unset. setBarParams must be called
     * before layout passes run, because the listener reads barParams whenever a navigation bar is
     * present.
     */
    private KeyboardAdjuster(Activity activity, Window window) {
        this.activity = activity;
        this.window = window;
        decorView = this.window.getDecorView();
        FrameLayout contentParent = (FrameLayout) decorView.findViewById(android.R.id.content);
        childView = contentParent.getChildAt(0); //获取到父容器中的第一个view
        // Pads the first child of the content frame when there is one, and otherwise the frame
        // itself; childView may stay null.
        contentView = childView != null ? childView : contentParent;
        paddingLeft = contentView.getPaddingLeft();
        paddingTop = contentView.getPaddingTop();
        paddingRight = contentView.getPaddingRight();
        paddingBottom = contentView.getPaddingBottom();
        BarMetrics barMetrics = new BarMetrics(this.activity);
        statusBarHeight = barMetrics.getStatusBarHeight();
        navigationBarHeight = barMetrics.getNavigationBarHeight();
        titleBarHeight = barMetrics.getTitleBarHeight();
        navigationBarPresent = barMetrics.hasNavigationBar();

    }

    public static KeyboardAdjuster attach(Activity activity) {
        return new KeyboardAdjuster(activity);
    }

    public static KeyboardAdjuster attach(Activity activity, View contentView){
        return new KeyboardAdjuster(activity, contentView);
    }

    public static KeyboardAdjuster attach(Activity activity, Dialog dialog, String tag) {
        return new KeyboardAdjuster(activity, dialog, tag);
    }

    public static KeyboardAdjuster attach(Activity activity, Dialog dialog, String tag, View contentView){
        return new KeyboardAdjuster(activity, dialog, tag, contentView);
    }

    protected static KeyboardAdjuster attach(Activity activity, Window window) {
        return new KeyboardAdjuster(activity, window);
    }

    protected void setBarParams(BarParams barParams) {
        this.barParams = barParams;
    }

    /**
     * 使用默认输入模式使能键盘监听
     */
    public void enableKeyboardAdjust(){
        enableKeyboardAdjust(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * 使能键盘监听
     */
    public void enableKeyboardAdjust(int softInputMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setSoftInputMode(softInputMode);
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    /**
     * 关闭键盘监听
     */
    public void disableKeyboardAdjust(){
        disableKeyboardAdjust(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    public void disableKeyboardAdjust(int softInputMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setSoftInputMode(softInputMode);
            // Removing the listener stops further changes but leaves the last applied padding in
            // place.
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }

}
