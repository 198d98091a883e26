/*
 * Shows a reading report for one unit and lets the user share it for a coin reward. onCreate reads
 * the unit id, sets up the title bar and share button, and calls loadUnitReport, which fetches the
 * report and fills both the visible report and a separate share card layout. Sharing renders that
 * card to a bitmap and opens ShareDialog2. When the share library reports a result,
 * requestShareReward claims the reward, reloads the report and shows a RewardDialog.
 * shareGoldReward links these steps: each report load sets it, and the reward request sends it
 * back.
 */
package com.kk.kkpicbook.ui.bookdetail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.UnitReportBean;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.ToastUtils;
import com.kk.kkpicbook.library.widget.MultiShapeView;
import com.kk.kkpicbook.ui.widget.RewardDialog;
import com.kk.kkpicbook.ui.widget.ShareDialog2;
import com.kk.kkpicbook.ui.widget.TitleBar;
import com.kk.kkpicbook.util.ImageLoader;
import com.kk.kkpicbook.util.KeyboardUtils;
import com.kk.kkpicbook.util.SettingsStore;
import com.kk.kkpicbook.util.SoundPlayer;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class UnitReportActivity extends BaseActivity {

    private TitleBar titleBar;
    private MultiShapeView coverImage;
    private TextView wordText;
    private TextView nameText;
    private LinearLayout bottomLayout;
    private TextView coinText;
    private RelativeLayout shareRoot;
    private MultiShapeView sharePortrait;
    private TextView shareTitleText;
    private MultiShapeView shareCover;

    private SoundPlayer soundPlayer;
    private int unitId;
    private int shareGoldReward;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_report);

        if (getIntent() != null) {
            // Falls back to unit 1 when the extra is missing; with no intent at all, unitId stays
            // 0.
            unitId = getIntent().getIntExtra("unit_id", 1);
        }

        titleBar = findViewById(R.id.titleBar);
        titleBar.setLeftButton(R.drawable.book_playcomplete_title_close, null);
        titleBar.setLeftButton(R.drawable.title_bar_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing logs an event and then finishes the activity.
                MtaStats.trackEvent(getActivityContext(), "unitReadingReport_close");
                finish();
            }
        });

        soundPlayer = SoundPlayer.getInstance();

        // statusBar comes from BaseActivity. This call gives the title bar dark status bar text
        // and leaves the navigation bar unchanged.
        statusBar.titleBar(titleBar)
                .statusBarDarkFont(true, 0.2f)
                .navigationBarEnable(false)
                .init();
        // Views must be found before the share click is bound and before the report request,
        // because the request's callback writes into them.
        initViews();
        bindShareClick();
        loadUnitReport();
    }

    private void initViews() {
        coverImage = findViewById(R.id.ivUnitCover);
        wordText = findViewById(R.id.tvUnitWord);
        nameText = findViewById(R.id.tvUnitName);
        bottomLayout = findViewById(R.id.llBottom);
        coinText = findViewById(R.id.tvCoin);
        shareRoot = findViewById(R.id.rlShareRoot);
        sharePortrait = findViewById(R.id.msvSharePortrait);
        shareTitleText = findViewById(R.id.tvShareTitle);
        shareCover = findViewById(R.id.ivShareCover);

        // Both covers show the default image until the report supplies the unit picture.
        coverImage.setImageResource(R.drawable.main_unit_cover_default);
        shareCover.setImageResource(R.drawable.main_unit_cover_default);
    }

    private void bindShareClick() {
        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MtaStats.trackEvent(getActivityContext(), "unitReadingReport_share");
                share();
            }
        });
    }

    private void share() {
        try {
            // Render the share card layout into a bitmap and hand it to the share dialog
            shareRoot.setDrawingCacheEnabled(true);
            Bitmap bitmap = shareRoot.getDrawingCache();

            UMImage image = new UMImage(this, bitmap);
            ShareDialog2 dialog = new ShareDialog2(this, image, shareListener);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadUnitReport() {

        RetrofitClient.getInstance().createService(ApiService.class)
                .getUnitReport(unitId, SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void onSuccess(BaseBean baseBean) {
                        // The raw BaseObserver passes back a BaseBean, which is cast here on the
                        // assumption that this endpoint returns a UnitReportBean.
                        handleBean((UnitReportBean) baseBean);
                    }

                    @Override
                    protected void onFailure(String code, String message) {
                        // A failed load is only logged, and the screen keeps its default images
                        // and texts.
                        Logger.e("reqUnitComplete onFailed :" + code);
                    }

                    protected void handleBean(UnitReportBean bean) {
                        // Kept for the reward request. A reward of 10 shows the label "+10", while
                        // 0 or less hides the label.
                        shareGoldReward = bean.getData().getShareGoldReward();
                        if (shareGoldReward > 0) {
                            coinText.setVisibility(View.VISIBLE);
                            coinText.setText("+" + shareGoldReward);
                        } else {
                            coinText.setVisibility(View.GONE);
                        }
                        wordText.setText(getString(R.string.unit_report_word, bean.getData().getWordNum()));
                        nameText.setText(getString(R.string.unit_report_name, bean.getData().getUnitName()));
                        // The user's portrait is requested at size 70 through getSizedImageUrl and
                        // drawn over a round background.
                        ImageLoader.loadRgb565(UnitReportActivity.this, sharePortrait,
                                KeyboardUtils.getSizedImageUrl(SettingsStore.getInstance().getUser().getPortrait(), 70),
                                R.drawable.main_home_portrait_default);
                        sharePortrait.setBackgroundResource(R.drawable.common_portrait_round_bg);

                        ImageLoader.loadWithPlaceholder(UnitReportActivity.this, coverImage,
                                bean.getData().getUnitPic(), R.drawable.main_unit_cover_default);
                        ImageLoader.loadWithPlaceholder(UnitReportActivity.this, shareCover,
                                bean.getData().getUnitPic(), R.drawable.main_unit_cover_default);
                        // The share card title combines the user's nickname with the unit's word
                        // count.
                        shareTitleText.setText(getString(R.string.unit_report_share_title,
                                SettingsStore.getInstance().getUser().getNickname(), bean.getData().getWordNum()));
                    }
                });
    }

    private void requestShareReward() {

        RetrofitClient.getInstance().createService(ApiService.class)
                .shareUnit(shareGoldReward, unitId, SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(new BaseObserver<BaseBean>() {
                    @Override
                    protected void onSuccess(BaseBean baseBean) {
                        // The reload runs asynchronously, so the dialog below shows the reward
                        // amount from before the reload.
                        loadUnitReport();
                        RewardDialog dialog = new RewardDialog(UnitReportActivity.this, RewardDialog.TYPE_COIN, soundPlayer);
                        dialog.setCoinCount(shareGoldReward);
                        dialog.show();
                    }

                    @Override
                    protected void onFailure(String code, String message) {
                        ToastUtils.showToast(R.string.request_error);
                    }
                });
    }

    /**
     * Held in a field so the share dialog can report back. Only a completed share leads to a
     * reward request; an error shows the throwable's text as a toast, and a cancel shows a cancel
     * message.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA shareMedia) {
        }

        @Override
        public void onResult(SHARE_MEDIA shareMedia) {
            requestShareReward();
        }

        @Override
        public void onError(SHARE_MEDIA shareMedia, Throwable throwable) {
            ToastUtils.showToast(throwable.toString());
        }

        @Override
        public void onCancel(SHARE_MEDIA shareMedia) {
            ToastUtils.showToast(R.string.share_cancle);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the share library so it can complete shares that come back
        // through an activity result.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the listener reference once the activity is destroyed.
        if (shareListener != null) {
            shareListener = null;
        }
    }
}
