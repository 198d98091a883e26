/*
 * Holds the mutable settings for immersive bar handling: bar colors and alphas, hide and
 * fullscreen flags, keyboard padding behaviour, and references to the bar views. KeyboardAdjuster
 * reads hasTitleBar, fitStatusBar, navigationBarKitkatEnabled, keyboardBarEnabled, the keyboard
 * adjust flags and keyboardListener on every layout pass, so a change takes effect on the next
 * pass. Copies come from clone through copyParams.
 */
package com.kk.kkpicbook.library.util.immersion;

import android.database.ContentObserver;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.FloatRange;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public class BarParams implements Cloneable{
    @ColorInt public    int                                          statusBarColor          = Color.TRANSPARENT;
    @ColorInt public    int                                          navigationBarColor      = Color.BLACK;
    @FloatRange(from = 0.0, to = 1.0) public float statusBarAlpha         = 0f;
    /**
     * navigationBarAlpha has no public modifier, so it can only be reached from this package.
     */
    @FloatRange(from = 0.0, to = 1.0) float navigationBarAlpha     = 0f;
    public  boolean fitStatusBar          = false;//View是否在状态栏下
    /**
     * Copied from fitStatusBar's default when the object is built, so both start false; changing
     * one later does not change the other.
     */
    public  boolean fitNavigationBar      = fitStatusBar;//View是否在底部虚拟按键栏下
    public  BarFlag               barFlag = BarFlag.FLAG_SHOW_BAR;       //设置系统状态栏
    public  boolean fullScreen     = false;       //设置是否为Fullscreen
    public  boolean                                          keyboardPaddingEnabled  = true; //界面上键盘显示是否填充底部虚拟按键栏的高度
    @ColorInt public    int                                          keyboardBarColor        = Color.BLACK; //键盘显示时底部虚拟按键栏的颜色
    @ColorInt public    int                                          keyboardNavigationColor = Color.BLACK; //布局隐藏底部虚拟按键栏时键盘显示时底部虚拟按键栏的颜色
    /**
     * The HashMap is shared with any copy made by copyParams rather than duplicated.
     */
    public  Map<View, Map<Integer, Integer>>                 viewColorMap          = new HashMap<>();
    @FloatRange(from = 0.0, to = 1.0) public float viewAlpha            = 0f;
    public boolean navigationBarKitkatEnabled = false;//4.4设置底部虚拟按键栏透明颜色
    @ColorInt public    int                                          statusBarTintColor = Color.TRANSPARENT; //状态栏颜色
    @ColorInt public    int                                          titleBarTintColor = Color.TRANSPARENT;
    @ColorInt public    int                                          titleBarColor = Color.BLACK; //标题栏颜色
    @FloatRange(from = 0.0, to = 1.0) public float titleBarAlpha         = 0f;
    public int topInset;             //需要调整的高度
    public        int           bottomInset;       //需要调整的高度
    public        View          statusBarView;  //状态栏View
    /**
     * Captures navigationBarColor's initial BLACK once at construction, so the default survives
     * later changes to navigationBarColor.
     */
    public        int           defaultNavigationColor = navigationBarColor;
    public        View          navigationBarView; //底部虚拟按键栏的View
    public        View          statusBarTintView; //用于绘制假四键七键状态栏
    public        View          titleBarView; //标题栏
    public        View          navigationBarTintView; //用于绘制假四键七键底部虚拟按键栏
    public        boolean       hasTitleBar = false;
    public        boolean       hasBottomPadding = false;
    public        boolean       fullScreenKeyboard = false; //设置是否为全屏下键盘模式
    /**
     * The default mode resizes the window for the keyboard and keeps the keyboard hidden at start.
     * It is the same pair that KeyboardAdjuster.enableKeyboardAdjust uses.
     */
    public int softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN; //输入模式
    public boolean keyboardAdjustEnabled = true; //键盘监听模式
    public        boolean       keyboardAdjustFlag = true;
    @Deprecated public        boolean          legacyFitsWindow   = false;
    public boolean keyboardBarEnabled = false; //键盘显示时是否隐藏栏
    public ContentObserver contentObserver;   //监听虚拟按键变化
    /**
     * Called by KeyboardAdjuster's layout listener whenever the computed keyboard height changes.
     */
    public OnKeyboardListener keyboardListener; //键盘显示监听
    public KeyboardAdjuster keyboardAdjuster; //键盘显示监听辅助类


    @Override
    protected Object clone() throws CloneNotSupportedException {
        return copyParams();
    }

    protected BarParams copyParams() {
        BarParams barParams = null;
        try {
            // super.clone copies fields shallowly, so views, listeners, the observer and
            // viewColorMap are shared between copies. Because the class implements Cloneable, the
            // catch is not expected to run; null is returned only in that case.
            barParams = (BarParams) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return barParams;
    }
}
