/*
 * Callback for keyboard changes reported by KeyboardAdjuster, giving isPopup and the computed
 * height in pixels.
 */
package com.kk.kkpicbook.library.util.immersion;

public interface OnKeyboardListener {

    void onKeyboardChanged(boolean isPopup, int keyboardHeight);

}
