/*
 * Chooses which system bars are hidden: the status bar, the navigation bar, both, or none.
 */
package com.kk.kkpicbook.library.util.immersion;

public enum BarFlag {
    /*  隐藏状态栏*/
    FLAG_HIDE_STATUS_BAR,
    /*  隐藏底部虚拟按键*/
    FLAG_HIDE_NAVIGATION_BAR,
    /*  隐藏状态栏和底部虚拟按键*/
    FLAG_HIDE_BAR,
    /*  显示状态栏和底部虚拟按键*/
    FLAG_SHOW_BAR,
}
