/*
 * needsNavigationBarOffset always returns false, whatever the device.
 */
package com.kk.kkpicbook.library.util.immersion;

/**
 * 系统 ROM 判断
 */
public class RomUtils {

    /**
     * 键盘高度是否需要减去底部虚拟按键栏高度（仅个别 ROM 需要，这里没有这样的 ROM）
     */
    public static boolean needsNavigationBarOffset() {
        return false;
    }
}
