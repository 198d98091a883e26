/*
 * Shows the outcome of a follow-reading session. It averages the per-material scores into a star
 * rating and message, zips the session's recording folder and uploads it. A successful upload
 * submits the result, which stores the UnitCompleteBean, queues reward dialogs on a timed
 * sequence, takes histId and fetches the share reward shown as a coin label. Sharing first
 * refreshes the saved user, then builds a web link from loaded config. A completed share is
 * committed and the reward is fetched again. The replay and share paths return early until
 * unitComplete is set, and other buttons restart reading or open the replay screen.
 */
package com.kk.kkpicbook.ui.bookdetail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.Constants;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.BookDetailBean;
import com.kk.kkpicbook.entity.ConfigGsonBean;
import com.kk.kkpicbook.entity.GetUserInfoBean;
import com.kk.kkpicbook.entity.MaterialListBean;
import com.kk.kkpicbook.entity.RepeatRewardBean;
import com.kk.kkpicbook.entity.ShareResCommitBean;
import com.kk.kkpicbook.entity.UnitCompleteBean;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.ToastUtils;
import com.kk.kkpicbook.library.widget.MultiShapeView;
import com.kk.kkpicbook.ui.me.WorksPlayActivity;
import com.kk.kkpicbook.ui.widget.RewardDialog;
import com.kk.kkpicbook.ui.widget.ShareDialog2;
import com.kk.kkpicbook.ui.widget.TitleBar;
import com.kk.kkpicbook.upload.OssUploader;
import com.kk.kkpicbook.upload.UploadListener;
import com.kk.kkpicbook.upload.UploadParam;
import com.kk.kkpicbook.util.ImageLoader;
import com.kk.kkpicbook.util.KeyboardUtils;
import com.kk.kkpicbook.util.SettingsStore;
import com.kk.kkpicbook.util.SoundPlayer;
import com.kk.kkpicbook.util.UrlBuilder;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BookReadFollowCompleteActivity extends BaseActivity {

    private TitleBar titleBar;
    private MultiShapeView thumb;
    private TextView shareScoreView;
    private ViewGroup starsContainer;
    private ImageView star1, star2, star3;
    private TextView fightingText;
    private SoundPlayer soundManager;
    private BookDetailBean bookDetail;
    private int bookId;
    /**
     * Taken from the completion response; requestRepeatReward sends it as the work's key.
     */
    private int histId;
    /**
     * The average computed in initViews; it is submitted with the result and passed on to the
     * replay screen.
     */
    private int score;
    private UnitCompleteBean unitComplete;
    private int repeatedReward;
    /**
     * Used only to post the delayed reward dialogs; all of its callbacks are cleared in onDestroy.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_readfollow_complete);
        statusBar.titleBar(R.id.titlebar).statusBarDarkFont(true, 0.2f).navigationBarEnable(false).init();
        if (getIntent() != null && getIntent().hasExtra("book_detail")) {
            bookDetail = (BookDetailBean) getIntent().getSerializableExtra("book_detail");
        }
        bookId = getIntent().getIntExtra("bookid", 0);
        soundManager = SoundPlayer.getInstance();
        // initViews must run before uploadRecording because it computes score, which
        // submitRepeatResult sends later.
        initViews();
        uploadRecording();
    }

    @Override
    protected void onResume() {
        super.onResume();
        KeyboardUtils.hideSoftInput(this, titleBar.getWindowToken());
    }

    private void uploadRecording() {
        try {
            // pack the recorded audio of this book into a zip before uploading
            KeyboardUtils.zipFolder(Constants.WORK_DIR + bookId, Constants.WORK_DIR, bookId + ".zip");
            // The path must match the folder and name that zipFolder wrote just above, i.e.
            // WORK_DIR + bookId + ".zip".
            UploadParam param = new UploadParam(Constants.WORK_DIR + bookId + ".zip", 2);
            OssUploader.getInstance().upload(param, new UploadListener() {
                @Override
                public void onSuccess(String url) {
                    Logger.d(">onSuccess:" + url);
                    // The result is submitted only after the upload returns a URL. On failure just
                    // a toast appears and nothing is submitted.
                    submitRepeatResult(url);
                }

                @Override
                public void onProgress(int progress) {
                    Logger.d(">onProgress" + progress);
                }

                @Override
                public void onFailure(String message) {
                    Logger.d(">onFailure:" + message);
                    ToastUtils.showToast(R.string.book_readfollow_upload_failed);
                }
            });
        } catch (Exception e) {
            // Any exception from zipping or starting the upload ends in the same failure toast as
            // an upload failure.
            e.printStackTrace();
            ToastUtils.showToast(R.string.book_readfollow_upload_failed);
        }
    }

    /**
     * Returns the integer mean of the material scores. For example, 90, 85 and 70 sum to 245, and
     * 245 / 3 = 81 after truncation. Missing detail, data or list, or an empty list, gives 0,
     * which also avoids dividing by zero.
     */
    private int calcAverageScore() {
        if (bookDetail == null || bookDetail.getData() == null || bookDetail.getData().getMaterialList() == null) {
            return 0;
        }
        List<MaterialListBean> materialList = bookDetail.getData().getMaterialList();
        if (materialList.isEmpty()) {
            return 0;
        }
        Iterator<MaterialListBean> iterator = materialList.iterator();
        int score = 0;
        MaterialListBean bean;
        while (iterator.hasNext()) {
            bean = iterator.next();
            score += bean.getScore();
        }
        return score / materialList.size();
    }

    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.titlebar);
        titleBar.setLeftButton(R.drawable.book_playcomplete_title_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "readEndPage_close");
                finish();
            }
        });
        thumb = (MultiShapeView) findViewById(R.id.thumb);
        thumb.setImageResource(R.drawable.main_home_item_cover);
        shareScoreView = (TextView) findViewById(R.id.tvShareScore);
        starsContainer = (ViewGroup) findViewById(R.id.stars);
        star1 = (ImageView) findViewById(R.id.star1);
        star2 = (ImageView) findViewById(R.id.star2);
        star3 = (ImageView) findViewById(R.id.star3);
        fightingText = (TextView) findViewById(R.id.fighting);
        ImageLoader.loadWithPlaceholder(this, thumb, bookDetail.getData().getImageUrl(),
                R.drawable.main_unit_cover_default);
        score = calcAverageScore();
        Logger.d("score : " + score);
        // Scores of 95 and up and 80–94 both show three start_n stars but use different messages.
        // 60–79 shows two, 1–59 one, and 0 none. For example, a score of 81 picks
        // book_readfollow_score_3 with three start_n stars.
        if (score >= 95) {
            fightingText.setText(getString(R.string.book_readfollow_score_4, score));
            star1.setImageResource(R.drawable.book_readfollow_start_n);
            star2.setImageResource(R.drawable.book_readfollow_start_n);
            star3.setImageResource(R.drawable.book_readfollow_start_n);
        } else if (score >= 80) {
            fightingText.setText(getString(R.string.book_readfollow_score_3, score));
            star1.setImageResource(R.drawable.book_readfollow_start_n);
            star2.setImageResource(R.drawable.book_readfollow_start_n);
            star3.setImageResource(R.drawable.book_readfollow_start_n);
        } else if (score >= 60) {
            fightingText.setText(getString(R.string.book_readfollow_score_2, score));
            star1.setImageResource(R.drawable.book_readfollow_start_n);
            star2.setImageResource(R.drawable.book_readfollow_start_n);
            star3.setImageResource(R.drawable.book_readfollow_start_d);
        } else if (score > 0) {
            fightingText.setText(getString(R.string.book_readfollow_score_1, score));
            star1.setImageResource(R.drawable.book_readfollow_start_n);
            star2.setImageResource(R.drawable.book_readfollow_start_d);
            star3.setImageResource(R.drawable.book_readfollow_start_d);
        } else {
            fightingText.setText(getString(R.string.book_readfollow_score_0));
            star1.setImageResource(R.drawable.book_readfollow_start_d);
            star2.setImageResource(R.drawable.book_readfollow_start_d);
            star3.setImageResource(R.drawable.book_readfollow_start_d);
        }
    }

    @Override
    public void onBackPressed() {
        MtaStats.trackEvent(getActivityContext(), "readEndPage_back");
        super.onBackPressed();
    }

    private void submitRepeatResult(String result) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("pictureBookId", bookId);
        params.put("type", 1);
        params.put("repeatedAudioZipUrl", result);
        params.put("repeatedFraction", score);
        params.put("userId", SettingsStore.getInstance().getUserId());
        RetrofitClient.getInstance().createService(ApiService.class).recordBookComplete(params)
                .compose(RxTransformers.applySchedulers()).compose(bindToLifecycle())
                .subscribe(new BaseObserver<BaseBean>() {
                    @Override
                    protected void onSuccess(BaseBean bean) {
                        // The cast assumes the completion call returns a UnitCompleteBean.
                        handleBean((UnitCompleteBean) bean);
                    }

                    protected void handleBean(UnitCompleteBean bean) {
                        unitComplete = bean;
                        // unitComplete has to be assigned first, since showRewardDialogs reads it
                        // and so do the replay and share paths.
                        showRewardDialogs();
                        histId = bean.getData().getHistId();
                        // requestRepeatReward reads the histId field, so histId must be set on the
                        // line before.
                        requestRepeatReward();
                    }

                    @Override
                    protected void onFailure(String code, String msg) {
                        Logger.e("reqUnitComplete onFailed :" + code);
                        ToastUtils.showToast(R.string.net_server_error);
                    }
                });
    }

    private void requestRepeatReward() {
        RetrofitClient.getInstance().createService(ApiService.class).getRepeatReward(histId)
                .compose(RxTransformers.applySchedulers()).compose(bindToLifecycle())
                .subscribe(new BaseObserver<BaseBean>() {
                    @Override
                    protected void onSuccess(BaseBean bean) {
                        handleBean((RepeatRewardBean) bean);
                    }

                    protected void handleBean(RepeatRewardBean bean) {
                        // For example, a reward of 5 shows "+5" followed by the me_coin_u text;
                        // zero or a negative value hides the label.
                        repeatedReward = bean.getData().getRepeatedSharedReward();
                        if (repeatedReward > 0) {
                            shareScoreView.setVisibility(View.VISIBLE);
                            shareScoreView.setText("+" + repeatedReward + getString(R.string.me_coin_u));
                        } else {
                            shareScoreView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    protected void onFailure(String code, String msg) {
                        // A failure is only logged, so the label keeps whatever state it had.
                        Logger.e("reqUnitComplete onFailed :" + code);
                    }
                });
    }

    /**
     * A successful share triggers commitShareResult; errors show the throwable's text, and a
     * cancel shows a toast.
     */
    private UMShareListener shareListener = new UMShareListener() {

        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            commitShareResult();
        }


        @Override
        public void onError(SHARE_MEDIA platform, Throwable throwable) {
            ToastUtils.showToast(throwable.toString());
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            ToastUtils.showToast(R.string.share_cancle);
        }
    };


    private void commitShareResult() {
        RetrofitClient.getInstance().createService(ApiService.class)
                .shareBook(bookId, "REPEAT_SHARE", SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.applySchedulers()).compose(bindToLifecycle())
                .subscribe(new BaseObserver<BaseBean>() {
                    @Override
                    protected void onSuccess(BaseBean bean) {
                        handleBean((ShareResCommitBean) bean);
                    }

                    protected void handleBean(ShareResCommitBean bean) {
                        ToastUtils.showToast(bean.getData().isCanReward() ? R.string.share_success_go_task : R.string.share_success);
                        // Fetching the reward again after the commit refreshes the coin label.
                        requestRepeatReward();
                    }

                    @Override
                    protected void onFailure(String code, String msg) {

                    }
                });
    }

    private void showRewardDialogs() {
        // each dialog is shown 3 seconds after the previous one
        int delay = 0;
        // For example, with a book reward, a first unit and a first perfect, the book dialog shows
        // at once, the medal at 3000 ms and the upgrade at 6000 ms. Without a book reward, the
        // medal shows at 0 ms and the upgrade at 3000 ms.
        if (unitComplete.getData().getBookReward() > 0) {
            RewardDialog dialog = new RewardDialog(this, RewardDialog.TYPE_BOOK, soundManager);
            dialog.setCoinCount(unitComplete.getData().getBookReward());
            dialog.show();
            delay = 3000;
        }
        if (unitComplete.getData().isUserFirstUnit()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RewardDialog dialog = new RewardDialog(BookReadFollowCompleteActivity.this, RewardDialog.TYPE_BOOK_MEDAL, soundManager);
                    // The medal dialog shows the unit reward coins; the upgrade dialog below sets
                    // no coin count.
                    dialog.setCoinCount(unitComplete.getData().getUnitReward());
                    dialog.setMedalImageUrl(unitComplete.getData().getMedalIconUrl());
                    dialog.setMedalName(unitComplete.getData().getMedalName());
                    dialog.show();
                }
            }, delay);
            delay += 3000;
        }
        if (unitComplete.getData().isUserFirstPerfect()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RewardDialog dialog = new RewardDialog(BookReadFollowCompleteActivity.this, RewardDialog.TYPE_BOOK_MEDAL_UPGRADE, soundManager);
                    dialog.setMedalImageUrl(unitComplete.getData().getMedalIconUrl());
                    dialog.setMedalName(unitComplete.getData().getMedalName());
                    dialog.show();
                }
            }, delay);
        }
    }

    /**
     * unitComplete is assigned only once the result submission succeeds; the work's histId comes
     * from it, so until then this does nothing.
     */
    public void onRepeatAgain(View view) {
        Logger.d("onRepeatAgain");
        MtaStats.trackEvent(getActivityContext(), "readEndPage_replay");
        if (unitComplete == null) {
            return;
        }
        Intent intent = new Intent(this, WorksPlayActivity.class);
        intent.putExtra("bookid", bookId);
        intent.putExtra("histId", unitComplete.getData().getHistId());
        intent.putExtra("score", score);
        startActivity(intent);
        finish();
    }

    public void onShare(View v) {
        MtaStats.trackEvent(getActivityContext(), "readEndPage_share");
        // The user is re-fetched and saved before the dialog because the share title and
        // description read nickname, registration days and repeat count from SettingsStore. On
        // failure no dialog opens.
        RetrofitClient.getInstance().createService(ApiService.class)
                .getUserInfo(SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.applySchedulers()).compose(bindToLifecycle())
                .subscribe(new BaseObserver<BaseBean>() {
                    @Override
                    protected void onSuccess(BaseBean bean) {
                        handleBean((GetUserInfoBean) bean);
                    }

                    protected void handleBean(GetUserInfoBean bean) {
                        SettingsStore.getInstance().saveUser(bean.getData());
                        showShareDialog();
                    }

                    @Override
                    protected void onFailure(String code, String msg) {

                    }
                });
    }

    private void showShareDialog() {
        // The share URL needs histId from the completion response, so nothing happens until that
        // has arrived.
        if (unitComplete == null) {
            return;
        }
        SettingsStore.ConfigCallback callback = new SettingsStore.ConfigCallback() {

            @Override
            public void onConfigLoaded(HashMap<String, ConfigGsonBean.DataBean.ConfigInfoListBean> configMap) {
                // The share link is built from the loaded config entry "shareRedirectUrl" plus the
                // book id and histId.
                String shareRedirectUrl = configMap.get("shareRedirectUrl").getConfigValue();
                String url = UrlBuilder.buildShareUrl(shareRedirectUrl, bookId,
                        unitComplete.getData().getHistId());
                UMWeb obj = new UMWeb(url);
                obj.setTitle(getString(R.string.work_share_title,
                        SettingsStore.getInstance().getUser().getNickname(), bookDetail.getData().getPictureName()));
                obj.setThumb(new UMImage(BookReadFollowCompleteActivity.this, bookDetail.getData().getImageUrl()));
                obj.setDescription(getString(R.string.work_share_desc, SettingsStore.getInstance().getUser().getRegistDays(),
                        SettingsStore.getInstance().getUser().getBookRepeatedNumber()));
                new ShareDialog2(BookReadFollowCompleteActivity.this, obj, shareListener).show();
            }
        };
        SettingsStore.getInstance().loadConfig(this, callback);
    }

    /**
     * Starts a new session with the same id and detail, and finishes so this result screen is not
     * left on the back stack.
     */
    public void onReadFollow(View view) {
        Logger.d("onReadFollow");
        MtaStats.trackEvent(getActivityContext(), "readEndPage_readAgain");
        Intent intent = new Intent(this, BookReadFollowActivity.class);
        intent.putExtra("bookid", bookId);
        intent.putExtra("book_detail", bookDetail);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is also forwarded to UMShareAPI, which the share library uses to
        // complete its callbacks to shareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the uploader's callback and the pending reward dialogs when this screen goes away.
        OssUploader.getInstance().setCallback(null);
        handler.removeCallbacksAndMessages(null);
    }
}
