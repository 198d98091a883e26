/*
 * A plain SeekBar with only the code and inflation constructors; callers set its max and progress
 * in milliseconds.
 */
package com.kk.kkpicbook.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * 播放进度条，进度和最大值的单位是毫秒
 */
public class PlayerSeekBar extends SeekBar {

    public PlayerSeekBar(Context context) {
        super(context);
    }

    public PlayerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
