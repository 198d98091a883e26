/*
 * ViewPager that ignores swipes unless setCanScroll(true) has been called. When disabled, it
 * neither intercepts nor handles touches, so they reach the page's own children and the page
 * changes only from code.
 */
package com.kk.kkpicbook.library.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可关闭手势滑动的 ViewPager，默认不能滑动，只能 setCurrentItem 切换
 */
public class ViewPagerImpl extends ViewPager {

    private boolean canScroll = false;

    public ViewPagerImpl(Context context) {
        super(context);
    }

    public ViewPagerImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The short-circuit keeps the ViewPager from seeing the gesture at all while disabled.
        return canScroll && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return canScroll && super.onInterceptTouchEvent(ev);
    }
}
