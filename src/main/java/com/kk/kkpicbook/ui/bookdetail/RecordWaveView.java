/*
 * Hosts a WaveDrawable as this view's content: volume values and wave direction are passed
 * straight through to it, its bounds are fitted to the padded area on each size change, and it is
 * drawn shifted by the padding. Starting is deferred, because start() only sets a flag and
 * invalidates, and the next onDraw starts the drawable if it is Animatable. Hiding the view,
 * calling stop() or detaching it stops the drawable at once.
 */
package com.kk.kkpicbook.ui.bookdetail;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.orhanobut.logger.Logger;

/**
 * Custom view that draws a WaveDrawable inside its padding and starts it on the first draw after
 * start().
 */
public class RecordWaveView extends View {
    private Context mContext;
    private WaveDrawable mIndicator;
    /**
     * Kept even while no indicator is set, so setIndicator applies it again to each newly
     * installed drawable.
     */
    private int mIndicatorColor = 0xffffbb22;
    /**
     * Pending-start flag: set by start() only when the drawable is Animatable, and cleared either
     * by the onDraw that starts it or by stop().
     */
    private boolean mAnimating;

    public RecordWaveView(Context context) {
        super(context);
        initView(context);
    }

    public RecordWaveView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RecordWaveView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        Logger.d(">> init << ");
        mContext = context;
        setIndicator(new WaveDrawable());
    }
    public void setWaveType(WaveDrawable.Direction direction){
        if(mIndicator != null){
            mIndicator.setDirection(direction);
        }
    }
    /**
     * Each call queues one value on the drawable; the call is ignored when there is no indicator.
     */
    public void setVolume(int volume){
        if(mIndicator != null){
            mIndicator.enqueueValue(volume);
        }
    }
    /**
     * Replacing the drawable first clears the old one's callback and unschedules its runnables, so
     * it can no longer invalidate this view. The new one then gets the stored color and this view
     * as its callback. Passing the current drawable again does nothing.
     */
    public void setIndicator(WaveDrawable indicator) {
        Logger.d("setIndicator");
        if (mIndicator != indicator) {
            if (mIndicator != null) {
                mIndicator.setCallback(null);
                unscheduleDrawable(mIndicator);
            }
            mIndicator = indicator;
            setIndicatorColor(mIndicatorColor);
            if (indicator != null) {
                indicator.setCallback(this);
            }
            postInvalidate();
        }
    }

    /**
     * Without this check, View would ignore invalidations and schedule requests coming from the
     * indicator, and the wave would not redraw.
     */
    @Override
    protected boolean verifyDrawable(Drawable dr) {
        return dr == mIndicator || super.verifyDrawable(dr);
    }

    public void onIndicatorColorChanged(int color) {

    }

    public void setIndicatorColor(int color) {
        mIndicatorColor = color;
        if (mIndicator != null) {
            mIndicator.setColor(color);
        }
    }


    /**
     * Has no effect while the view is not VISIBLE. The drawable itself is started later in onDraw,
     * not here.
     */
    public void start() {
        if (getVisibility() != View.VISIBLE) {
            return;
        }

        if (mIndicator instanceof Animatable) {
            mAnimating = true;
        }
        postInvalidate();
    }

    /**
     * Unlike start(), this stops the drawable immediately instead of waiting for a draw.
     */
    public void stop() {
        if (mIndicator instanceof Animatable) {
            ((Animatable) mIndicator).stop();
            mAnimating = false;
        }
        postInvalidate();
    }


    @Override
    public void setVisibility(int v) {
        // Acts only on a real change. super runs first so start() reads the new visibility;
        // otherwise start() would see the old value and could return early.
        if (getVisibility() != v) {
            super.setVisibility(v);
            if (v == GONE || v == INVISIBLE) {
                stop();
            } else {
                start();
            }
        }

    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animation on detach so it does not keep running after the view leaves the
        // window.
        stop();
        super.onDetachedFromWindow();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        if (mIndicator != null) {
            mIndicator.setHotspot(x, y);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        syncDrawableState();
    }

    /**
     * Pushes the view's drawable state only to a stateful drawable.
     */
    private void syncDrawableState() {
        int[] drawableState = getDrawableState();
        if (mIndicator != null && mIndicator.isStateful()) {
            mIndicator.setState(drawableState);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable d = mIndicator;

        if (d != null) {
            // Offset the canvas by the padding
            int saveCount = canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop());
            d.draw(canvas);
            canvas.restoreToCount(saveCount);

            // The flag is cleared after one start, so later frames do not call start() again.
            if (mAnimating && d instanceof Animatable) {
                ((Animatable) d).start();
                mAnimating = false;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Logger.d("onSizeChanged :" + w + "," + h + "," + oldw + "," + oldh);
        // The bounds use the padded area, while setSize receives the full width and height.
        updateIndicatorBounds(w, h);
        if(mIndicator != null){
            mIndicator.setSize(w,h);
        }
    }

    /**
     * Fits the drawable's intrinsic aspect ratio into the padded area and centers it on the
     * constrained axis. Example: a padded 200x100 area with an intrinsic 100x100 gives aspects 1
     * and 2, so the width becomes 100, left becomes (200-100)/2 = 50, and the bounds are (50, 0,
     * 150, 100).
     */
    private void updateIndicatorBounds(int w, int h) {
        int paddedWidth = w - (getPaddingRight() + getPaddingLeft());
        int paddedHeight = h - (getPaddingTop() + getPaddingBottom());

        if (mIndicator != null) {
            int left = 0;
            int top = 0;
            int right = paddedWidth;
            int bottom = paddedHeight;

            int intrinsicWidth = mIndicator.getIntrinsicWidth();
            int intrinsicHeight = mIndicator.getIntrinsicHeight();
            float intrinsicAspect = (float) intrinsicWidth / intrinsicHeight;
            float boundAspect = (float) paddedWidth / paddedHeight;
            // When the aspects are equal, the drawable keeps the full padded rectangle.
            if (intrinsicAspect != boundAspect) {
                if (boundAspect > intrinsicAspect) {
                    // limited by height; restrict width
                    int width = (int) (paddedHeight * intrinsicAspect);
                    left = (paddedWidth - width) / 2;
                    right = width + left;
                } else {
                    // limited by width; restrict height
                    int height = (int) (paddedWidth * (1.0f / intrinsicAspect));
                    top = (paddedHeight - height) / 2;
                    bottom = height + top;

                }
            }
            mIndicator.setBounds(left, top, right, bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

}
