/*
 * Shows a full-screen reward notice whose layout is chosen by an integer reward type fixed at
 * construction, then closes itself after three seconds. Callers set the medal name, medal image
 * URL or coin count through the setters before calling show(), because show() is the only place
 * those fields are read into the views. show() calls super.show() first so onCreate has built the
 * views, then fills them in, plays a sound and posts the timed dismiss on the inherited handler.
 * dismiss() cancels that timer and releases the status-bar helper, so an early close leaves no
 * callback pending.
 */
package com.kk.kkpicbook.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.library.util.immersion.StatusBarHelper;
import com.kk.kkpicbook.util.ImageLoader;
import com.kk.kkpicbook.util.SoundPlayer;

/**
 * 奖励弹窗
 *      显示 3s 后自动消失
 */
public class RewardDialog extends BaseDialog {


    /**
     * 勋章奖励
     */
    public static final int TYPE_MEDAL = 1;
    /**
     * 绘报奖励
     */
    public static final int TYPE_REPORT = 2;
    /**
     * 绘本奖励
     */
    public static final int TYPE_BOOK = 3;
    /**
     * 绘本对应的勋章奖励
     */
    public static final int TYPE_BOOK_MEDAL = 4;
    /**
     * 勋章升级
     */
    public static final int TYPE_BOOK_MEDAL_UPGRADE = 5;
    /**
     * 金币奖励
     */
    public static final int TYPE_COIN = 6;

    /**
     * Read only by the TYPE_COIN branch of show(), which displays it as "+" followed by the
     * number.
     */
    private int coinCount = 0;
    /**
     * Defaults to TYPE_MEDAL, which is what the two-argument constructor leaves in place.
     */
    private int rewardType = TYPE_MEDAL;

    private String medalName;
    private String medalImageUrl;

    private SoundPlayer soundPlayer;

    private RelativeLayout rootLayout;
    private ImageView cupIcon;
    private TextView titleText;
    private LinearLayout medalLayout;
    private ImageView medalIcon;
    private ImageView medalUpgradeIcon;
    private TextView medalNameText;
    private TextView medalInfoText;
    private LinearLayout rewardLayout;
    private ImageView rewardIcon;
    private TextView rewardNameText;
    private TextView rewardInfoText;

    public RewardDialog(@NonNull Context context, int rewardType, SoundPlayer soundPlayer) {
        super(context, R.style.translucentDialogTheme);
        this.soundPlayer = soundPlayer;
        this.rewardType = rewardType;
        this.context = context;
    }

    /**
     * Keeps the default TYPE_MEDAL layout, so the medal name and image setters are the relevant
     * ones for this constructor.
     */
    public RewardDialog(@NonNull Context context, SoundPlayer soundPlayer) {
        super(context, R.style.translucentDialogTheme);
        this.soundPlayer = soundPlayer;
        this.context = context;
    }

    /**
     * show() casts this to Activity for the status-bar helper, so the dialog must be built with an
     * Activity context or show() throws ClassCastException.
     */
    private Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reward);

        // Centred with MATCH_PARENT in both directions and zero offsets, so the translucent window
        // covers the whole screen behind the reward content.
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.x = 0;
        lp.y = 0;

        window.setAttributes(lp);

        initViews();

    }

    private StatusBarHelper dialogHelper;

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.llRoot);
        // A listener, even an empty one, makes the root clickable, so taps on the backdrop are
        // consumed here and do nothing; the timer started in show() closes the dialog instead.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cannot dismiss
            }
        });
        cupIcon = (ImageView) findViewById(R.id.ivCup);
        titleText = (TextView) findViewById(R.id.tvTitle);
        medalLayout = (LinearLayout) findViewById(R.id.llMedal);
        medalIcon = (ImageView) findViewById(R.id.ivMedal);
        medalUpgradeIcon = (ImageView) findViewById(R.id.ivMedalUpgrade);
        medalNameText = (TextView) findViewById(R.id.tvMedalName);;
        medalInfoText = (TextView) findViewById(R.id.tvMedalInfo);
        rewardLayout = (LinearLayout) findViewById(R.id.llReward);
        rewardIcon = (ImageView) findViewById(R.id.ivReward);
        rewardNameText = (TextView) findViewById(R.id.tvRewardName);
        rewardInfoText = (TextView) findViewById(R.id.tvRewardInfo);
    }

    @Override
    public void show() {
        // super.show() must come first: it triggers onCreate on the first show, and the view
        // fields used below stay null until initViews has run.
        super.show();
        dialogHelper = StatusBarHelper.with((Activity) context, this, "RewardDialog");
        dialogHelper.statusBarDarkFont(true, 0.2f).fitsSystemWindows(false).init();
        // Each branch sets only the views it needs and leaves the rest at their layout defaults. A
        // type outside 1 to 6 matches no branch but still plays the sound and auto-dismisses.
        if (rewardType == TYPE_MEDAL) {
            titleText.setText(R.string.dialog_reward_medal);
            medalLayout.setVisibility(View.VISIBLE);
            medalNameText.setText(medalName);
            ImageLoader.loadWithPlaceholder(context,medalIcon,medalImageUrl,R.drawable.main_home_medal_default);
            // Only the TYPE_BOOK_MEDAL_UPGRADE branch below makes this icon visible.
            medalUpgradeIcon.setVisibility(View.GONE);
        } else if (rewardType == TYPE_REPORT) {
            cupIcon.setVisibility(View.INVISIBLE);
            titleText.setText(R.string.dialog_reward_get_report);
            medalLayout.setVisibility(View.GONE);
            rewardLayout.setVisibility(View.VISIBLE);
            rewardIcon.setImageResource(R.drawable.common_dialog_icon_reward);
            rewardNameText.setText(R.string.dialog_reward_unit_report);
            rewardInfoText.setVisibility(View.VISIBLE);
            rewardInfoText.setText(R.string.dialog_reward_unit_report_share);
        } else if (rewardType == TYPE_BOOK) {
            cupIcon.setVisibility(View.INVISIBLE);
            titleText.setText(R.string.dialog_reward_book);
            medalLayout.setVisibility(View.GONE);
            rewardLayout.setVisibility(View.GONE);
        } else if (rewardType == TYPE_BOOK_MEDAL) {
            titleText.setText(R.string.dialog_reward_book);
            rewardLayout.setVisibility(View.GONE);
            medalLayout.setVisibility(View.VISIBLE);
            medalNameText.setText(medalName);
            ImageLoader.loadWithPlaceholder(context,medalIcon,medalImageUrl,R.drawable.main_home_medal_default);
        } else if (rewardType == TYPE_BOOK_MEDAL_UPGRADE) {
            titleText.setText(R.string.dialog_reward_book);
            medalLayout.setVisibility(View.VISIBLE);
            medalNameText.setText(medalName);
            ImageLoader.loadWithPlaceholder(context,medalIcon,medalImageUrl,R.drawable.main_home_medal_default);
            medalUpgradeIcon.setVisibility(View.VISIBLE);
            medalInfoText.setVisibility(View.VISIBLE);
        } else if (rewardType == TYPE_COIN) {
            cupIcon.setVisibility(View.INVISIBLE);
            titleText.setText(R.string.dialog_reward_book);
            medalLayout.setVisibility(View.GONE);
            rewardLayout.setVisibility(View.VISIBLE);
            rewardIcon.setImageResource(R.drawable.common_dialog_icon_coin);
            rewardNameText.setTextSize(20f);
            // A coin count of 5 shows "+5". The value is whatever setCoinCount stored before
            // show(), or 0 if it was never called.
            rewardNameText.setText("+"+coinCount);
        }
        // Played for every reward type. soundPlayer is dereferenced without a check, so both
        // constructors need a non-null player.
        soundPlayer.play(1);
        // The 3000 ms timer is cancelled in dismiss(), so an earlier manual close does not leave
        // it to fire later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 3000L);
    }

    @Override
    public void dismiss() {
        // Passing null removes every pending callback and message on this handler, not only the
        // auto-dismiss runnable.
        handler.removeCallbacksAndMessages(null);
        // dialogHelper is still null if dismiss() runs before show().
        if (dialogHelper != null) dialogHelper.destroy();
        super.dismiss();
    }

    /**
     * Takes effect only if called before show(), because the URL is loaded there with a default
     * medal drawable as placeholder.
     */
    public void setMedalImageUrl(String medalImageUrl) {
        this.medalImageUrl = medalImageUrl;
    }

    public void setMedalName(String medalName) {
        this.medalName = medalName;
    }

    public void setCoinCount(int coinCount) {
        this.coinCount = coinCount;
    }
}
