/*
 * Draws a seven-bar audio-style meter whose heights scroll one slot per frame. After start(), a
 * Handler loop queues a random value every 160 ms and invalidates the drawable. Each draw paints
 * the bars from heights, then shiftHeights moves the next queued value into slot 0 and drops the
 * oldest. setSize must be called before drawing, because it builds the bar positions from the
 * width and the current direction. stop() clears heights and the queue and cancels the loop, so
 * later draws show empty bars.
 */
package com.kk.kkpicbook.ui.bookdetail;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.library.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class WaveDrawable  extends Drawable implements Animatable {


    public enum Direction{
        Left, Right
    }
    private int viewWidth;
    private int viewHeight;
    private Random random= new Random();
    private  WaveDrawable.Direction direction= WaveDrawable.Direction.Left;
    protected Rect bounds = new Rect();
    private Paint paint = new Paint();
    private int alpha = 255;
    /**
     * Pixel sizes are converted from dp once, when the instance is created.
     */
    private float barWidth = DensityUtils.dp2px(3.0F);
    private float barGap = DensityUtils.dp2px(4.0F);
    private float minBarHeight = DensityUtils.dp2px(14.0F);
    /**
     * Holds one entry per bar, with its x offset and alpha percent. It is filled only once, by
     * buildItems.
     */
    private List<WaveItem> items = new ArrayList<>(7);
    /**
     * Holds the newest value at index 0 and at most seven values, one per bar.
     */
    private List<Integer> heights = new ArrayList<>(7);
    /**
     * A FIFO queue of values that have not been shown yet. It is consumed one value per draw.
     */
    private List<Integer> pendingValues = new ArrayList<>();

    public WaveDrawable() {
        paint.setColor(Color.parseColor("#FFBB22"));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }



    public int getColor() {
        return paint.getColor();
    }

    public void setColor(int c) {
        paint.setColor(c);
    }

    public void setDirection(WaveDrawable.Direction dir) {
        direction =dir;
    }



    class WaveItem {

        public WaveItem(int alpha, float x) {
            this.alpha = alpha;
            this.x = x;
        }

        int alpha;
        float x;

        @Override
        public String toString() {
            return "WaveUI{" +
                    "alpha=" + alpha +
                    ", x=" + x +
                    '}';
        }
    }
    private final int updateMessage = 1;
    /**
     * Tied to the thread that creates the drawable. The message re-posts itself, so hasMessages
     * stays true between ticks, and isRunning and isUpdatePending rely on that.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if(msg.what==updateMessage) {
                enqueueValue(random.nextInt(100));
                invalidateSelf();


                sendEmptyMessageDelayed(updateMessage, 160L);
            }
        }
    };

    @Override
    public void start() {

        Logger.d("start");
        // Stops a second start() from beginning a parallel loop, which would double the tick rate.
        if (isUpdatePending()) {
            return;
        }
        handler.sendEmptyMessage(updateMessage);
    }



    public void setSize(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // Items are built only on the first call. Later size changes update viewWidth and
        // viewHeight but leave the bar x positions as they are.
        if (items.size() == 0) {
            buildItems();
        }
    }

    private void buildItems() {
        // Left anchors the brightest bar at the right edge and fades toward the left. For example,
        // with barWidth 9 px, barGap 12 px and width 100, the second bar starts at 100 - 18 - 12 =
        // 70.
        if (direction == WaveDrawable.Direction.Left) {
            items.add(new WaveItem(100, viewWidth - barWidth));
            items.add(new WaveItem(90, viewWidth - barWidth * 2 - barGap));
            items.add(new WaveItem(80, viewWidth - barWidth * 3 - barGap * 2));
            items.add(new WaveItem(60, viewWidth - barWidth * 4 - barGap * 3));
            items.add(new WaveItem(50, viewWidth - barWidth * 5 - barGap * 4));
            items.add(new WaveItem(40, viewWidth - barWidth * 6 - barGap * 5));
            items.add(new WaveItem(30, viewWidth - barWidth * 7 - barGap * 6));
        } else {
            // Right mirrors the layout: the brightest bar starts at x 0 and each next bar is
            // shifted by one width plus one gap.
            items.add(new WaveItem(100, 0));
            items.add(new WaveItem(90, barWidth + barGap));
            items.add(new WaveItem(80, barWidth * 2 + barGap * 2));
            items.add(new WaveItem(60, barWidth * 3 + barGap * 3));
            items.add(new WaveItem(50, barWidth * 4 + barGap * 4));
            items.add(new WaveItem(40, barWidth * 5 + barGap * 5));
            items.add(new WaveItem(30, barWidth * 6 + barGap * 6));
        }
    }

    private boolean isUpdatePending() {
        return handler.hasMessages(updateMessage);
    }

    @Override
    public void stop() {
        heights.clear();
        pendingValues.clear();
        handler.removeMessages(updateMessage);
    }

    @Override
    public boolean isRunning() {
        return handler.hasMessages(updateMessage);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        drawBars(canvas, paint);
    }

    protected void drawBars(Canvas canvas, Paint paint) {
        final int count = items.size();
        for (int i = 0; i < count; i++) {
            final WaveItem item = items.get(i);
            final int value;
            // For the first frames, heights has fewer than seven entries. Missing slots draw with
            // value 0.
            if (i < heights.size()) {
                value =  heights.get(i);
            } else {
                value = 0;
            }
            canvas.save();
            // Translating lets the rectangle always start at x 0 within the bar's own column.
            canvas.translate(item.x, 0);
            // This maps percent to the drawable's alpha, so 60 becomes 153 at full alpha (255).
            paint.setAlpha(item.alpha * alpha / 100);

            // Bars have a floor of minBarHeight for any nonzero value and grow 10dp per 100 of
            // value, so value 50 gives 14dp + 5dp = 19dp. Value 0 gives zero height and draws
            // nothing visible.
            final float barHeight = value == 0 ? 0 : minBarHeight + value * DensityUtils.dp2px(10.0F) / 100;
            // Centres the bar vertically in the view height.
            final float top = (viewHeight - barHeight) / 2;
            canvas.drawRoundRect(new RectF(0, top, barWidth, top + barHeight), 2, 2, paint);
            canvas.restore();
        }
        // Shifting after painting means each draw advances the wave, even when the draw did not
        // come from the handler.
        shiftHeights();
    }

    // Pushes the next queued value (or a random one while running) to the front of the bar heights.
    private void shiftHeights() {
        int topHeight = 0;
        if (pendingValues.size() > 0) {
            topHeight = pendingValues.remove(0);
        }
        // A queued 0, or an empty queue, is replaced by a random value while the loop runs. Once
        // stopped, zeros are pushed instead.
        if (topHeight == 0 && isUpdatePending()) {
            topHeight = random.nextInt(100);
        }
        // The cap matches the seven bars, so the value shifted past the last bar is discarded.
        if (heights.size() >= 7) {
            heights.remove(heights.size() - 1);
        }
        heights.add(0, topHeight);
    }

    public void enqueueValue(int value) {
        pendingValues.add(value);
    }

    @Override
    public void setAlpha(int alpha) {
        // The stored value scales every bar's percent alpha in drawBars. No redraw is requested
        // here.
        this.alpha = alpha;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateBounds(bounds);
    }
    public void updateBounds(Rect bounds) {
        setRect(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public  void setRect(int left, int top, int right, int bottom) {
        // Only this field is set. drawBars sizes its work from viewWidth and viewHeight instead.
        this.bounds =new Rect(left, top, right, bottom);
    }

    @Override
    public int getOpacity() {
        // Reports translucent because the bars use partial alpha over a see-through background.
        return PixelFormat.TRANSLUCENT;
    }
}
