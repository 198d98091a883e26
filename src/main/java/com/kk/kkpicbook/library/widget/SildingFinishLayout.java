/*
 * Lets a finger dragged right across a chosen touch view pull this layout's content along, then
 * animates it off the right edge or back to rest on release. Dragging uses scrollBy, so scrollX
 * turns negative as the content moves right. A Scroller carries the release animation;
 * computeScroll advances it on each redraw, and on the slide-out path it calls the listener when
 * the animation ends. The gesture fields are shared by onTouch and computeScroll and describe one
 * gesture at a time.
 */
package com.kk.kkpicbook.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * 向右滑动关闭的布局：在 touchView 上向右拖过一半宽度，松手后内容滑出并回调 onSildingFinish，
 * 否则滑回原位
 */
public class SildingFinishLayout extends RelativeLayout implements View.OnTouchListener {

    private final int      touchSlop;
    private final Scroller scroller;
    private OnSildingFinishListener onSildingFinishListener;
    private int     downX;
    private int     downY;
    private int     lastX;
    /**
     * Cached on layout changes and used both as the half-width threshold and as the slide-out
     * distance; zero before the first layout.
     */
    private int     viewWidth;
    /**
     * Set once horizontal motion passes the touch slop with little vertical drift, and cleared on
     * up or cancel.
     */
    private boolean isSilding;
    private boolean isFinish;

    public SildingFinishLayout(Context context) {
        this(context, null);
    }

    public SildingFinishLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new Scroller(context);
    }

    public void setOnSildingFinishListener(OnSildingFinishListener onSildingFinishListener) {
        this.onSildingFinishListener = onSildingFinishListener;
    }

    /**
     * 在这个 View 上的滑动会拖动本布局
     */
    public void setTouchView(View touchView) {
        touchView.setOnTouchListener(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            viewWidth = getWidth();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = (int) event.getRawX();
                downY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int moveX = (int) event.getRawX();
                // Negative when the finger moves right: from x 100 to 130, deltaX is -30, and
                // scrollBy(-30) shifts the content 30px right.
                int deltaX = lastX - moveX;
                lastX = moveX;
                // Vertical drift is measured from the down point. Once set, the flag stays true
                // for the rest of the gesture, even if later moves drift vertically.
                if (moveX - downX > touchSlop && Math.abs((int) event.getRawY() - downY) < touchSlop) {
                    isSilding = true;
                }
                // While the finger is at or right of its down point, the content follows it both
                // ways; left of that point, it stays put.
                if (moveX - downX >= 0 && isSilding) {
                    scrollBy(deltaX, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isSilding = false;
                // 向右拖过一半宽度就滑出，否则滑回
                isFinish = getScrollX() <= -viewWidth / 2;
                // Width 1000, released at scrollX -600: isFinish is true and dx = -(1000 - 600) +
                // 1 = -399, so the animation ends at -999. Released at -300 instead: dx = 300,
                // back to 0.
                int dx = isFinish ? -(viewWidth + getScrollX()) + 1 : -getScrollX();
                // The duration in milliseconds equals the pixel distance, so 399px takes 399 ms.
                scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx));
                // The redraw is what makes the framework call computeScroll, which runs the
                // animation.
                postInvalidate();
                break;
        }
        // Consuming every event, including DOWN, keeps the MOVE and UP events coming to this
        // listener.
        return true;
    }

    @Override
    public void computeScroll() {
        // False when no animation is running, so ordinary redraws leave the scroll position alone.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
            // isFinish was fixed at release, so the listener fires only after a slide-out, never
            // after a slide back.
            if (scroller.isFinished() && isFinish && onSildingFinishListener != null) {
                onSildingFinishListener.onSildingFinish();
            }
        }
    }

    public interface OnSildingFinishListener {
        void onSildingFinish();
    }
}
