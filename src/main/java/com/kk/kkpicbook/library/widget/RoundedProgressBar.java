/*
 * Horizontal ProgressBar whose range is fixed at 0 to 100; both constructors go through the
 * two-argument one, so inflated and code-built bars get the same style and max.
 */
package com.kk.kkpicbook.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 水平进度条，进度 0 ~ 100，圆角由进度图（layer-list）给出
 */
public class RoundedProgressBar extends ProgressBar {

    public RoundedProgressBar(Context context) {
        this(context, null);
    }

    public RoundedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
    }
}
