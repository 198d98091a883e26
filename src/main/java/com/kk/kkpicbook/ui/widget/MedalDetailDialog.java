/*
 * Shows one medal's picture, name, unlock rate and status line in a full-width, centred, dimmed
 * dialog, with an entrance animation for a medal at its top level. onCreate sets up the window,
 * binds and fills the views from the MedalBean through updateViews and applies a StatusBarHelper;
 * show then picks the animated or static entrance from the status; dismiss ends any animator sets,
 * clears handler messages and destroys the helper. setMedal reuses an instance for another medal,
 * and the action listener is called from the unit-info link after the dialog has closed.
 */
package com.kk.kkpicbook.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.entity.MedalBean;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.immersion.StatusBarHelper;
import com.kk.kkpicbook.util.ImageLoader;
import com.kk.kkpicbook.util.SettingsStore;
import com.opensource.svgaplayer.SVGAImageView;

public class MedalDetailDialog extends BaseDialog {

    private RelativeLayout      rootLayout;
    private ImageView           pictureView;
    private SVGAImageView       lightView;
    private LinearLayout        textLayout;
    private TextView            nameView;
    private TextView            stateView;
    private TextView            unitInfoView;
    private TextView            percentView;

    /**
     * Cast to Activity in onCreate, so the dialog must be built with an Activity context or that
     * cast throws ClassCastException.
     */
    private Context             context;
    private MedalBean           medal;
    /**
     * Each set is created anew on every animated show and kept so dismiss can end it; all stay
     * null until the first status-3 show.
     */
    private AnimatorSet         lightAnimator;
    private AnimatorSet         medalAnimator;
    private AnimatorSet         fadeAnimator;
    private StatusBarHelper     dialogHelper;
    private int                 displayMode;
    private MedalDetailListener actionListener;

    public MedalDetailDialog(@NonNull Context context, MedalBean medal) {
        super(context, R.style.translucentDialogTheme);
        this.medal = medal;
        this.context = context;
        this.displayMode = 0;
    }

    public MedalDetailDialog(@NonNull Context context, MedalBean medal, int displayMode) {
        super(context, R.style.translucentDialogTheme);
        this.medal = medal;
        this.context = context;
        this.displayMode = displayMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_medal_detail);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.x = 0;
        params.y = 0;
        window.setAttributes(params);
        window.setDimAmount(0.75f);

        // initViews must run after setContentView because it looks views up in that layout, and
        // the views are filled before the status bar helper is created.
        initViews();
        // 沉浸式
        dialogHelper = StatusBarHelper.with((Activity) context, this, "MedalDetailDialog");
        dialogHelper.fitsSystemWindows(false).init();
    }

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.rlRoot);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(context, "medalDetail_back1");
                dismiss();
            }
        });
        pictureView = (ImageView) findViewById(R.id.ivPicture);
        lightView = (SVGAImageView) findViewById(R.id.sivLight);
        textLayout = (LinearLayout) findViewById(R.id.llText);
        nameView = (TextView) findViewById(R.id.tvName);
        stateView = (TextView) findViewById(R.id.tvState);
        unitInfoView = (TextView) findViewById(R.id.tvUnitInfo);
        percentView = (TextView) findViewById(R.id.tvPercent);

        updateViews();
    }

    // 更新视图
    private void updateViews() {
        // With a null medal every view keeps its layout content. The unlock rate is rounded to a
        // whole number before formatting, e.g. 42.6 becomes "43".
        if (medal != null) {
            ImageLoader.load(context, pictureView, medal.getDetailIconUrl());
            nameView.setText(medal.getName());
            percentView.setText(context.getString(R.string.me_medal_detail_rate, String.valueOf(Math.round(medal.getUnlockRate()))));

            // A positive conditionUnitId means the medal has further levels and the status picks
            // the text; otherwise the unlocked, highest-level text is shown whatever the status.
            if (medal.getConditionUnitId() > 0) {// 该徽章有进阶
                // Status 1: the unit-info line becomes a link with an arrow that names the unit
                // needed to unlock.
                if (medal.getStatus() == 1) {// 未达到获得条件
                    stateView.setText(R.string.me_medal_detail_lock);
                    unitInfoView.setText(context.getString(R.string.me_medal_detail_to_unlock, medal.getConditionUnitName()));
                    unitInfoView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.main_me_icon_arrow, 0);
                    unitInfoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // dismiss runs before the event and the callback, so the listener acts
                            // with the dialog already closed.
                            dismiss();
                            MtaStats.trackEvent(context, "medalDetail_complete");
                            if (actionListener != null) {
                                actionListener.onActionClick();
                            }
                        }
                    });
                } else if (medal.getStatus() == 2) {// 已获得本徽章
                    stateView.setText(context.getString(R.string.me_medal_detail_time, SettingsStore.getInstance().getUser().getNickname(), medal.getUnlockDate()));
                    unitInfoView.setText(R.string.me_medal_detail_to_senior);
                    unitInfoView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.main_me_icon_arrow, 0);
                    unitInfoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                            if (actionListener != null) {
                                actionListener.onActionClick();
                            }
                        }
                    });
                } else if (medal.getStatus() == 3) {// 已获得进阶后的更高等级徽章
                        stateView.setText(context.getString(R.string.me_medal_detail_time, SettingsStore.getInstance().getUser().getNickname(), medal.getUnlockDate()));
                    unitInfoView.setText(R.string.me_medal_detail_highest);
                    unitInfoView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    unitInfoView.setOnClickListener(null);
                }
            } else {// 该徽章无进阶
                stateView.setText(context.getString(R.string.me_medal_detail_time, SettingsStore.getInstance().getUser().getNickname(), medal.getUnlockDate()));
                unitInfoView.setText(R.string.me_medal_detail_highest);
                unitInfoView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                unitInfoView.setOnClickListener(null);
            }
        }
    }

    /**
     * The listener is read only when the link is tapped, so it can be set before or after showing.
     */
    public void setActionListener(MedalDetailListener listener) {
        this.actionListener = listener;
    }

    @Override
    public void show() {
        // super.show runs onCreate on the first call, so the views exist before the branch below
        // uses them.
        super.show();
        if (medal != null && medal.getStatus() == 3) {// 已获得最高等级徽章，播放动画效果
            playLightAnimation();
            playMedalAnimation();
            playFadeAnimation();
        } else {// 未获得最高等级徽章，直接显示徽章
            // Hides and stops the light and shows the text, undoing the state a previous animated
            // show may have left.
            lightView.setVisibility(View.INVISIBLE);
            lightView.stopAnimation();
            textLayout.setVisibility(View.VISIBLE);
        }
    }

    // 光效动画
    private void playLightAnimation() {
        lightView.setVisibility(View.VISIBLE);
        lightView.startAnimation();
        // The light grows from 32% to full size over 1000 ms while fading in over 800 ms; all
        // three start together.
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(lightView, "scaleX", 0.32f, 1.0f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(lightView, "scaleY", 0.32f, 1.0f);
        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(lightView, "alpha", 0.0f, 1.0f);
        animatorX.setDuration(1000);
        animatorY.setDuration(1000);
        animatorAlpha.setDuration(800);

        lightAnimator = new AnimatorSet();
        lightAnimator.playTogether(animatorX, animatorY, animatorAlpha);
        lightAnimator.start();
    }

    // 奖章亮相动画
    private void playMedalAnimation() {
        // scale
        ObjectAnimator smallX = ObjectAnimator.ofFloat(pictureView, "scaleX", 0.2f, 0.85f);
        ObjectAnimator smallY = ObjectAnimator.ofFloat(pictureView, "scaleY", 0.2f, 0.85f);
        ObjectAnimator appearAlpha = ObjectAnimator.ofFloat(pictureView, "alpha", 0.0f, 1.0f);
        // Appear phase: the picture scales from 20% to 85% and fades in over 1200 ms; the flip set
        // below then turns it once on the Y axis in 400 ms, played in sequence for 1600 ms in
        // total.
        AnimatorSet appearAnimator = new AnimatorSet();
        appearAnimator.playTogether(smallX, smallY, appearAlpha);
        appearAnimator.setDuration(1200);

        // flip
        ObjectAnimator flipAnimator = ObjectAnimator.ofFloat(pictureView, "rotationY", 0.0f, -360.0f);

        AnimatorSet flipAnimatorSet = new AnimatorSet();
        flipAnimatorSet.playTogether(flipAnimator);
        flipAnimatorSet.setDuration(400);

        medalAnimator = new AnimatorSet();
        medalAnimator.playSequentially(appearAnimator, flipAnimatorSet);
        medalAnimator.start();
    }

    private void playFadeAnimation() {
        // Hidden first so the text is not seen during the delay.
        textLayout.setVisibility(View.INVISIBLE);
        // A ValueAnimator with no target acts as a 1200 ms delay, the same length as the medal's
        // appear phase, so the text fades in over 200 ms while the medal flips.
        ValueAnimator holdAnim = ValueAnimator.ofFloat(0.0f, 1.0f);
        holdAnim.setDuration(1200);

        ObjectAnimator appearAnimator = ObjectAnimator.ofFloat(textLayout, "alpha", 0.0f, 1.0f);
        AnimatorSet appearAnimatorSet = new AnimatorSet();
        appearAnimatorSet.playTogether(appearAnimator);
        appearAnimatorSet.setDuration(200);
        appearAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                textLayout.setVisibility(View.VISIBLE);
            }
        });

        fadeAnimator = new AnimatorSet();
        fadeAnimator.playSequentially(holdAnim, appearAnimatorSet);
        fadeAnimator.start();
    }

    @Override
    public void dismiss() {
        // After super.dismiss, pending handler messages are dropped and end() moves each running
        // set to its final values, so a later show starts from finished views rather than a
        // half-run animation.
        super.dismiss();
        handler.removeCallbacksAndMessages(null);
        if (lightAnimator != null) {
            lightAnimator.end();
        }
        if (medalAnimator != null) {
            medalAnimator.end();
        }
        if (fadeAnimator != null) {
            fadeAnimator.end();
        }
        if (dialogHelper != null) {
            dialogHelper.destroy();
        }
    }

    /**
     * Replaces the medal, refills the views and shows the dialog again; with a non-null medal the
     * views must already be bound, so the dialog needs to have been created first.
     */
    public void setMedal(MedalBean medal) {
        this.medal = medal;
        updateViews();
        show();
    }

    @Override
    public void onBackPressed() {
        // Logs a back-key event distinct from the root-tap one; the default handling then cancels
        // the dialog, which ends in dismiss.
        MtaStats.trackEvent(context, "medalDetail_back2");
        super.onBackPressed();
    }

    /**
     * Callback for the unit-info link in statuses 1 and 2, fired after the dialog has closed.
     */
    public interface MedalDetailListener {
        void onActionClick();
    }

}
