/*
 * A TextView that shows an integer string either at once or by counting up to it over one second.
 * Both entry points cancel any running animator first, so only one count runs and a direct setText
 * is never overwritten by a stale update.
 */
package com.kk.kkpicbook.library.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 显示数字的 TextView，可从旧值滚动增长到新值
 */
public class AnimTextView extends TextView {

    private static final long DURATION = 1000;

    private ValueAnimator animator;

    public AnimTextView(Context context) {
        super(context);
    }

    public AnimTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param animate true 时从 0 滚动到该数字，false 时直接显示
     */
    public void showNumber(String text, boolean animate) {
        if (animate) {
            animateNumber("0", text);
        } else {
            cancelAnimation();
            setText(text);
        }
    }

    /**
     * 从 from 滚动到 to（都是整数的字符串）
     */
    public void animateNumber(String from, String to) {
        cancelAnimation();
        // Long.parseLong throws NumberFormatException for text that is not a plain integer, such
        // as 1.5, before any animator is created.
        final long start = Long.parseLong(from);
        final long end = Long.parseLong(to);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                // Linear interpolation: counting from 0 to 250 shows 125 at fraction 0.5. The
                // double cast keeps the product exact for counts above what a float can hold.
                setText(String.valueOf(start + Math.round((end - start) * (double) fraction)));
            }
        });
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
