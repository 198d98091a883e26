/*
 * A ring drawing a light full-circle track and, over it, a round-capped arc in the primary color
 * whose sweep grows with progress. setProgress only stores the value and invalidates, so onDraw
 * recomputes all geometry from the current size and padding.
 */
package com.kk.kkpicbook.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.library.util.DensityUtils;

/**
 * 圆环进度条，进度 0 ~ 100
 */
public class CircleProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect    = new RectF();
    private int progress;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float strokeWidth = DensityUtils.dp2px(context, 3);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.color_e5e5e5));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    /**
     * The value is not clamped; 150 gives a 540 degree sweep, which drawArc draws as a full ring.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centered on the oval's edge, so insetting by half its width keeps it
        // inside the padding: a 6 px stroke puts the oval 3 px in.
        float inset = trackPaint.getStrokeWidth() / 2;
        arcRect.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(arcRect, trackPaint);
        // -90 starts the arc at the top instead of the 3 o'clock default; float math makes
        // progress 37 sweep 133.2 degrees.
        canvas.drawArc(arcRect, -90, 360f * progress / 100, false, arcPaint);
    }
}
