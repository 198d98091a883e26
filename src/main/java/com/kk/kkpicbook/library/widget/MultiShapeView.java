/*
 * Clips an ImageView's drawing to a circle or to a rectangle with 8dp rounded corners, chosen once
 * from the shape layout attribute. onSizeChanged rebuilds the clip path from the new width and
 * height, and onDraw only reads it, so the shape always follows the current size.
 */
package com.kk.kkpicbook.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.library.util.DensityUtils;

/**
 * 按形状裁剪的图片：圆形（头像）或圆角矩形（封面），由布局属性 shape 指定，默认圆角矩形
 */
public class MultiShapeView extends ImageView {

    private static final int SHAPE_RECT   = 0;
    private static final int SHAPE_CIRCLE = 1;

    /**
     * 0 gives the rounded rectangle and 1 the circle; any other attribute value also takes the
     * rounded-rectangle branch in onSizeChanged.
     */
    private final int   shape;
    private final float cornerRadius;
    private final Path  clipPath = new Path();

    public MultiShapeView(Context context) {
        this(context, null);
    }

    public MultiShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiShapeView);
        shape = a.getInt(R.styleable.MultiShapeView_shape, SHAPE_RECT);
        a.recycle();
        cornerRadius = DensityUtils.dp2px(context, 8);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipPath.reset();
        if (shape == SHAPE_CIRCLE) {
            // The circle is centred and uses half the shorter side as its radius: a 200x100 view
            // gets radius 50 at (100, 50).
            clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        } else {
            clipPath.addRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, Path.Direction.CW);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save/restore confines the clip to the image drawing, so the canvas is unclipped again
        // for whatever draws after it.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
