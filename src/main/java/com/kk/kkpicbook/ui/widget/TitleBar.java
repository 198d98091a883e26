/*
 * Builds a title bar in code from four children added in a fixed order: left icon, centred title,
 * right icon, right text. Child indices 0 to 3 follow that order, and other code reaches the title
 * and the right text through them. The right icon and right text start hidden and appear only when
 * their setter is called; each setter call replaces the icon or text and the listener.
 */
package com.kk.kkpicbook.ui.widget;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.library.util.DensityUtils;

/**
 * 标题栏：左侧图标按钮（默认显示返回箭头）、居中标题、右侧图标按钮和右侧文字按钮（设置后才显示）
 */
public class TitleBar extends RelativeLayout {

    private ImageView leftView;
    private TextView  titleView;
    private ImageView rightView;
    private TextView  rightTextView;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 48dp in pixels is the side of both icon squares, the height of the title and the right
        // text, and the source of the right text's one-third side padding.
        int size = DensityUtils.dp2px(context, 48);

        leftView = new ImageView(context);
        leftView.setScaleType(ImageView.ScaleType.CENTER);
        // The back arrow shows by default with no listener, so tapping it does nothing until
        // setLeftButton attaches one.
        leftView.setImageResource(R.drawable.title_bar_left_back);
        LayoutParams leftParams = new LayoutParams(size, size);
        leftParams.addRule(ALIGN_PARENT_LEFT);
        leftParams.addRule(CENTER_VERTICAL);
        addView(leftView, leftParams);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.color_333333));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, size);
        // Centred on the whole bar, not between the buttons, so the single-line title is not
        // narrowed by them.
        titleParams.addRule(CENTER_IN_PARENT);
        addView(titleView, titleParams);

        rightView = new ImageView(context);
        rightView.setScaleType(ImageView.ScaleType.CENTER);
        rightView.setVisibility(GONE);
        LayoutParams rightParams = new LayoutParams(size, size);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        rightParams.addRule(CENTER_VERTICAL);
        addView(rightView, rightParams);

        rightTextView = new TextView(context);
        rightTextView.setGravity(Gravity.CENTER);
        rightTextView.setTextColor(ContextCompat.getColor(context, R.color.color_333333));
        rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // size / 3 is integer pixel division: at 144px (48dp at 3x density), each side gets 48px.
        rightTextView.setPadding(size / 3, 0, size / 3, 0);
        rightTextView.setVisibility(GONE);
        LayoutParams rightTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, size);
        rightTextParams.addRule(ALIGN_PARENT_RIGHT);
        rightTextParams.addRule(CENTER_VERTICAL);
        // Occupies the same right-edge slot as the right icon and draws above it because it is
        // added later.
        addView(rightTextView, rightTextParams);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setTitle(@StringRes int resId) {
        titleView.setText(resId);
    }

    /**
     * Replaces the default colour set in the constructor.
     */
    public void setTitleColor(@ColorInt int color) {
        titleView.setTextColor(color);
    }

    /**
     * @param size 字号，单位 sp
     */
    public void setTitleSize(float size) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setLeftButton(@DrawableRes int resId, View.OnClickListener listener) {
        leftView.setImageResource(resId);
        leftView.setOnClickListener(listener);
        // Visibility is set again so the button reappears after hideLeftView.
        leftView.setVisibility(VISIBLE);
    }

    /**
     * 每次调用都替换图标和点击事件
     */
    public void setRightButton(@DrawableRes int resId, View.OnClickListener listener) {
        rightView.setImageResource(resId);
        rightView.setOnClickListener(listener);
        rightView.setVisibility(VISIBLE);
    }

    public void setRightText(@StringRes int resId, View.OnClickListener listener) {
        rightTextView.setText(resId);
        rightTextView.setOnClickListener(listener);
        rightTextView.setVisibility(VISIBLE);
    }

    public void hideLeftView() {
        // Only hides the button; its icon and listener stay, and setLeftButton shows it again.
        leftView.setVisibility(GONE);
    }
}
