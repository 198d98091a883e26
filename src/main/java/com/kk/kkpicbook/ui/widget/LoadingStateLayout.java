/*
 * Covers content with a layer holding two centred children, a spinner and an icon-above-text
 * message. showLoading and showState pick which child shows and make the layer visible;
 * showContent hides only the layer. The layer's own click listener serves as the retry action:
 * showState installs it and showLoading clears it, so a retry tap cannot fire while loading. Only
 * the message starts GONE, so a new layer shows the spinner.
 */
package com.kk.kkpicbook.ui.widget;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.library.util.DensityUtils;

/**
 * 盖在内容上的加载状态层：加载中、空/出错提示（图标 + 文字，给了重试监听时点击整层重试）。
 * 内容本身的显示隐藏由页面自己处理，这里只显示或隐藏本层。初始为加载中。
 */
public class LoadingStateLayout extends FrameLayout {

    private ProgressBar  progressBar;
    private LinearLayout stateLayout;
    private ImageView    iconView;
    private TextView     textView;

    public LoadingStateLayout(Context context) {
        this(context, null);
    }

    public LoadingStateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 本层拦下点击，不让下面的内容收到
        setClickable(true);

        progressBar = new ProgressBar(context);
        // FrameLayout centre gravity puts the spinner and the message at the same spot; only one
        // of them is visible at a time.
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        stateLayout = new LinearLayout(context);
        stateLayout.setOrientation(LinearLayout.VERTICAL);
        stateLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        iconView = new ImageView(context);
        stateLayout.addView(iconView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textView = new TextView(context);
        textView.setTextColor(ContextCompat.getColor(context, R.color.color_999999));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The 12dp top padding is the gap between the icon and the text.
        textView.setPadding(0, DensityUtils.dp2px(context, 12), 0, 0);
        stateLayout.addView(textView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Hidden until showState is called.
        stateLayout.setVisibility(GONE);
        addView(stateLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void showContent() {
        // Leaves the spinner and message as they were; the next show call sets them again.
        setVisibility(GONE);
    }

    public void showLoading() {
        // Clearing the listener leaves the layer clickable, because the constructor set it, so
        // taps are still swallowed but do nothing.
        setOnClickListener(null);
        progressBar.setVisibility(VISIBLE);
        stateLayout.setVisibility(GONE);
        setVisibility(VISIBLE);
    }

    public void showState(@DrawableRes int iconRes, @StringRes int textRes) {
        showState(iconRes, textRes, null);
    }

    /**
     * @param retry 不为 null 时点击本层调用
     */
    public void showState(@DrawableRes int iconRes, @StringRes int textRes, View.OnClickListener retry) {
        // The two-argument overload passes null, which removes any earlier retry; taps are then
        // swallowed with no action.
        setOnClickListener(retry);
        iconView.setImageResource(iconRes);
        textView.setText(textRes);
        progressBar.setVisibility(GONE);
        stateLayout.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }
}
