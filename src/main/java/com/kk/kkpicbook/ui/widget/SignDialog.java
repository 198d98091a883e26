/*
 * Shows a full-screen check-in dialog built from a CheckInBean passed at construction: the
 * consecutive-day count, today's gold reward and a four-column grid with one cell per
 * consecutive-day reward. show() fills the views through refreshSignInfo(), which passes the bean
 * and day count to the adapter, and then posts a three-second auto-dismiss. dismiss() cancels that
 * timer and releases the status-bar helper. Each grid cell chooses between two coin icons and a
 * gift icon from its position and the day count modulo 7, and marks finished rewards with a
 * different background, a different text colour and a check icon.
 */
package com.kk.kkpicbook.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.entity.CheckInBean;
import com.kk.kkpicbook.library.util.immersion.StatusBarHelper;
import com.kk.kkpicbook.util.SoundPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 签到弹窗
 */

public class SignDialog extends BaseDialog {

    private StatusBarHelper dialogHelper;
    /**
     * show() casts this to Activity for the status-bar helper, so the dialog needs an Activity
     * context.
     */
    private Context context;
    private CheckInBean signInData;
    private TextView hasSignDaysText;
    private ImageView coinIcon;
    private TextView coinText;
    private RecyclerView signGrid;
    private SignAdapter adapter;
    private SoundPlayer soundPlayer;

    public SignDialog(@NonNull Context context, CheckInBean signInData,SoundPlayer soundPlayer) {
        super(context, R.style.translucentDialogTheme);
        this.context = context;
        this.signInData = signInData;
        this.soundPlayer = soundPlayer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sign);

        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.x = 0;
        lp.y = 0;

        window.setAttributes(lp);

        hasSignDaysText = (TextView) findViewById(R.id.has_sign_days);
        coinIcon = (ImageView) findViewById(R.id.sign_coin_get_icon);
        coinText = (TextView) findViewById(R.id.sign_coin_get_txt);
        signGrid = (RecyclerView) findViewById(R.id.sign_grid);

        // Four columns, so seven rewards fill one row of four and a second row of three.
        GridLayoutManager manager = new GridLayoutManager(context,4);

        signGrid.setLayoutManager(manager);
        adapter = new SignAdapter();
        signGrid.setAdapter(adapter);

    }

    @Override
    public void show() {
        // super.show() runs onCreate on the first show, so the views and adapter exist before
        // refreshSignInfo() uses them.
        super.show();
        dialogHelper = StatusBarHelper.with((Activity) context, this, "SignDialog");
        dialogHelper.statusBarDarkFont(true, 0.2f).fitsSystemWindows(false).init();
        refreshSignInfo();
        // The timer is posted even when signInData is null and nothing was filled in.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 3000L);
    }

    private void refreshSignInfo() {
        // A null bean leaves every view at its layout default. A non-null bean is assumed to
        // return non-null data from getData().
        if (signInData != null) {
            String hasSignTxt = context.getString(R.string.dialog_sign_has_days,signInData.getData().getConsecutiveLoginDays());
            SpannableString spannableString = new SpannableString(hasSignTxt);
            // The coloured span runs from index 5 up to, but not including, the last character, so
            // the formatted string needs at least six characters or setSpan throws.
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5454")),5,hasSignTxt.length()-1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            hasSignDaysText.setText(spannableString);
            // The day count modulo 7 chooses the icon: 9 days gives 2 and the first coin, 10 days
            // gives 3 and the second coin, and 7 days gives 0 and the first coin.
            int icResId = (signInData.getData().getConsecutiveLoginDays()%7) < 3 ? R.drawable.dialog_sign_coin1 : R.drawable.dialog_sign_coin2;
            coinIcon.setImageResource(icResId);
            coinText.setText("+"+signInData.getData().getGoldReward());
            adapter.updateData(signInData,signInData.getData().getConsecutiveLoginDays());
        }
    }

    @Override
    public void dismiss() {
        // This clears the pending auto-dismiss so it cannot fire again after an early close.
        // dialogHelper is null if dismiss() runs before show().
        handler.removeCallbacksAndMessages(null);
        if (dialogHelper != null) dialogHelper.destroy();
        super.dismiss();
    }

    class SignAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Starts empty, so the grid shows no cells until updateData supplies the bean's reward
         * list.
         */
        private List<CheckInBean.DataBean.ConsecutiveRewardsBean> rewards = new ArrayList<>();
        private int signedDays;

        /**
         * A null bean is ignored and the previous list and day count are kept; otherwise the grid
         * is redrawn with notifyDataSetChanged().
         */
        public void updateData(CheckInBean signInData, int signDays) {
            if (signInData != null) {
                rewards = signInData.getData().getConsecutiveRewards();
                signedDays = signDays;
                notifyDataSetChanged();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SignItemViewHolder(LayoutInflater.from(context).inflate(R.layout.dialog_sign_item,parent,false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((SignItemViewHolder)holder).bind(position,getReward(position),signedDays);
        }

        @Override
        public int getItemCount() {
            return rewards.size();
        }

        /**
         * Returns null for an out-of-range position, and bind() then leaves the cell unchanged.
         */
        public CheckInBean.DataBean.ConsecutiveRewardsBean getReward(int position) {
            if (position>=0 && position<rewards.size()) {
                return rewards.get(position);
            }
            return null;
        }

    }

    class SignItemViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup coinBackground;
        private ImageView coin1Icon,coin2Icon,giftIcon;
        private TextView checkAddText,theDayText;
        private ImageView checkIcon;

        public SignItemViewHolder(View itemView) {
            super(itemView);
            coinBackground = (ViewGroup) itemView.findViewById(R.id.coin_bg);
            coin1Icon = (ImageView) itemView.findViewById(R.id.coin1);
            coin2Icon = (ImageView) itemView.findViewById(R.id.coin2);
            giftIcon = (ImageView) itemView.findViewById(R.id.gift);
            checkAddText = (TextView) itemView.findViewById(R.id.check_add);
            theDayText = (TextView) itemView.findViewById(R.id.the_day);
            checkIcon = (ImageView) itemView.findViewById(R.id.check_icon);
        }

        public void bind(int position,CheckInBean.DataBean.ConsecutiveRewardsBean bean,int signedDays) {
            if (bean == null) return;
            // Finished rewards get the checked background and all others get the unchecked one,
            // independent of the icon choice below.
            coinBackground.setBackgroundResource(bean.isFinished()? R.drawable.dialog_sign_check_item_bg : R.drawable.dialog_sign_uncheck_item_bg);
            // Exactly one of the three branches applies to every position. With 9 days (9 % 7 =
            // 2), positions 0–1 get the first coin, 2–5 the second coin and 6 onward the gift.
            // With 14 days (14 % 7 = 0), positions 0–6 get the second coin and 7 onward the gift.
            if ((signedDays%7== 0 || position>=2) && (position<6 || (signedDays%7 ==0 && position ==6))
                    ) {
                coin1Icon.setVisibility(View.GONE);
                coin2Icon.setVisibility(View.VISIBLE);
                giftIcon.setVisibility(View.GONE);
                checkAddText.setVisibility(View.VISIBLE);
            } else if (position < 2 || (signedDays%7 !=0 && position<6)) {
                coin1Icon.setVisibility(View.VISIBLE);
                coin2Icon.setVisibility(View.GONE);
                giftIcon.setVisibility(View.GONE);
                checkAddText.setVisibility(View.VISIBLE);
            } else if (position >= 6 && (signedDays%7 !=0 || position != 6)) {
                coin1Icon.setVisibility(View.GONE);
                coin2Icon.setVisibility(View.GONE);
                giftIcon.setVisibility(View.VISIBLE);
                checkAddText.setVisibility(View.GONE);
            }
            // The reward text is filled even in the gift case, where the branch above has hidden
            // it.
            checkAddText.setText("+"+bean.getRewardNum());
            // Finished cells use white text and the others use the second colour resource,
            // matching the background choice above.
            checkAddText.setTextColor(bean.isFinished() ? context.getResources().getColor(R.color.white) : context.getResources().getColor(R.color.color_666666));
            theDayText.setText(bean.getDay());
            checkIcon.setVisibility(bean.isFinished()?View.VISIBLE:View.GONE);
        }

    }
}
