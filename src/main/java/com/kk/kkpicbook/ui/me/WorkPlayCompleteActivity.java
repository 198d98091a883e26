/*
 * Shows the end page after a recorded work has been replayed: a thumbnail, a repeat-share reward
 * label, and share and replay actions. It is started with "bookid", "histId", "score" and
 * optionally a serialized "book_detail". On creation it requests the repeat-share reward for
 * histId and shows it as "+N" coins when positive. A share opens ShareDialog2 with a link built
 * from the loaded config. A successful share, reported through shareListener, posts a REPEAT_SHARE
 * to the server and then requests the reward again. Share results from other apps reach
 * shareListener only because onActivityResult forwards them to UMShareAPI.
 */
package com.kk.kkpicbook.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.BookDetailBean;
import com.kk.kkpicbook.entity.ConfigGsonBean;
import com.kk.kkpicbook.entity.RepeatRewardBean;
import com.kk.kkpicbook.entity.ShareResCommitBean;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.ToastUtils;
import com.kk.kkpicbook.library.widget.MultiShapeView;
import com.kk.kkpicbook.ui.widget.ShareDialog2;
import com.kk.kkpicbook.ui.widget.TitleBar;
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

public class WorkPlayCompleteActivity extends BaseActivity {

    private TitleBar titleBar;
    /**
     * Read from the "bookid" extra, 0 when absent. It is sent with the share report and used in
     * the share link.
     */
    private int bookId;
    /**
     * Identifies the recorded work; it keys the reward request, the share link and the replay
     * intent.
     */
    private int histId;
    private MultiShapeView thumb;
    private TextView shareScoreText;
    /**
     * Set only when the intent carries "book_detail". It supplies the thumbnail, picture name and
     * image URL for sharing.
     */
    private BookDetailBean bookDetail;
    private int score;
    /**
     * Last repeat-share reward amount returned by the server; overwritten on every reward
     * response.
     */
    private int rewardScore;

    private SoundPlayer soundPlayer;
    /**
     * Main-thread handler whose pending callbacks and messages are all dropped in onDestroy.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_playcomplete);

        statusBar.titleBar(R.id.titlebar).statusBarDarkFont(true, 0.2f).navigationBarEnable(false).init();
        soundPlayer = SoundPlayer.getInstance();
        Intent intent = getIntent();
        // Views are bound either way, since the reward callback and onResume below use them;
        // "book_detail", when present, gives the thumbnail URL.
        if (intent.hasExtra("book_detail")) {
            bookDetail = (BookDetailBean) getIntent().getSerializableExtra("book_detail");
        }
        // Runs after bookDetail is read, because bindViews loads the thumbnail only when
        // bookDetail is non-null.
        bindViews();
        bookId = intent.getIntExtra("bookid", 0);
        histId = intent.getIntExtra("histId", 0);
        score = intent.getIntExtra("score", 0);
        // Called after histId is read, since the reward request is keyed by it.
        loadRepeatReward();
    }

    private void bindViews() {
        titleBar = findViewById(R.id.titlebar);

        titleBar.setLeftButton(R.drawable.book_playcomplete_title_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "myWorkEndPage_close");
                finish();
            }
        });
        thumb = findViewById(R.id.thumb);
        shareScoreText = findViewById(R.id.share_add_score);
        if (bookDetail != null) {
            ImageLoader.loadWithPlaceholder(this, thumb, bookDetail.getData().getImageUrl(), R.drawable.main_home_item_cover);
        }
    }

    /**
     * Requests the repeat-share reward for histId. The transformers apply the project's threading
     * and tie the subscription to this activity's lifecycle, and the raw BaseObserver requires the
     * cast in onSuccess.
     */
    private void loadRepeatReward() {
        RetrofitClient.getInstance().createService(ApiService.class).getRepeatReward(histId)
                .compose(RxTransformers.<RepeatRewardBean>applySchedulers())
                .compose(this.<RepeatRewardBean>bindToLifecycle())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void onSuccess(BaseBean bean) {
                        handleBean((RepeatRewardBean)bean);
                    }

                    protected void handleBean(RepeatRewardBean data) {
                        rewardScore = data.getData().getRepeatedSharedReward();
                        // For example, a reward of 5 shows "+5" followed by the me_coin_u text. A
                        // reward of 0 or less hides the label with GONE, so it takes no space.
                        if (data.getData().getRepeatedSharedReward() > 0) {
                            shareScoreText.setVisibility(View.VISIBLE);
                            shareScoreText.setText("+" + data.getData().getRepeatedSharedReward()
                                    + getString(R.string.me_coin_u));
                        } else {
                            shareScoreText.setVisibility(View.GONE);
                        }
                    }
                    @Override
                    protected void onFailure(String errCode, String msg) {
                        // On failure only a log line is written, so the label keeps whatever
                        // visibility it already had.
                        Logger.e("reqUnitComplete onFailed :" + errCode);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes any soft keyboard on each resume, using the title bar's window token.
        KeyboardUtils.hideSoftInput(this, titleBar.getWindowToken());
    }

    /**
     * Reports a repeat share of bookId for the current user. On success the toast points to tasks
     * when canReward is true and otherwise confirms the share. loadRepeatReward is then called so
     * the label shows the server's current reward. Failures are ignored silently.
     */
    private void reportRepeatShare() {
        RetrofitClient.getInstance().createService(ApiService.class)
                .shareBook(bookId, "REPEAT_SHARE", SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.<ShareResCommitBean>applySchedulers())
                .compose(this.<ShareResCommitBean>bindToLifecycle())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void onSuccess(BaseBean bean) {
                        handleBean((ShareResCommitBean)bean);
                    }

                    protected void handleBean(ShareResCommitBean res) {
                        ToastUtils.showToast(res.getData().isCanReward()
                                ? R.string.share_success_go_task : R.string.share_success);
                        loadRepeatReward();
                    }
                    @Override
                    protected void onFailure(String errCode, String msg) {
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message for this handler.
        handler.removeCallbacksAndMessages(null);
        if (shareListener != null) {
            shareListener = null;
        }
    }

    /**
     * Config is loaded asynchronously. The share object is built in the callback from the config's
     * "shareRedirectUrl" value plus bookId, histId, picture name and score. The title combines the
     * user's nickname with the picture name. The description uses the registered days and repeat
     * count.
     */
    public void onShare(View view) {
        MtaStats.trackEvent(getActivityContext(), "myWorkEndPage_share");
        Logger.d("onShare");
        SettingsStore.getInstance().loadConfig(this, new SettingsStore.ConfigCallback() {
            @Override
            public void onConfigLoaded(HashMap<String, ConfigGsonBean.DataBean.ConfigInfoListBean> configMap) {
                String shareRedirectUrl = UrlBuilder.buildDetailUrl(configMap.get("shareRedirectUrl").getConfigValue(),
                        bookId, histId, bookDetail.getData().getPictureName(), score);
                UMWeb shareObj = new UMWeb(shareRedirectUrl);
                shareObj.setThumb(new UMImage(WorkPlayCompleteActivity.this, bookDetail.getData().getImageUrl()));
                shareObj.setTitle(getString(R.string.work_share_title, SettingsStore.getInstance().getUser().getNickname(), bookDetail.getData().getPictureName()));
                shareObj.setDescription(getString(R.string.work_share_desc, SettingsStore.getInstance().getUser().getRegistDays(),
                        SettingsStore.getInstance().getUser().getBookRepeatedNumber()));
                // shareListener is handed to the dialog, so a completed share ends up in
                // reportRepeatShare.
                new ShareDialog2(WorkPlayCompleteActivity.this, shareObj, shareListener).show();
            }
        });
    }

    /**
     * Replay starts a new WorksPlayActivity with the same ids and score and closes this page.
     */
    public void onRePlay(View view) {
        MtaStats.trackEvent(getActivityContext(), "myWorkEndPage_replay");
        Logger.d("onRePlay");
        Intent intent = new Intent(this, WorksPlayActivity.class);
        intent.putExtra("bookid", bookId);
        intent.putExtra("histId", histId);
        intent.putExtra("score", score);
        startActivity(intent);
        // finish() closes the end page, so back from the new player does not return here.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the Umeng share SDK, which needs them to finish a share done in
        // another app and to call shareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        MtaStats.trackEvent(getActivityContext(), "myWorkEndPage_back");
        super.onBackPressed();
    }

    /**
     * Only onResult reaches the server, via reportRepeatShare. Errors toast the throwable's text,
     * cancel shows a fixed message, and onStart does nothing.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            reportRepeatShare();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            ToastUtils.showToast(t.toString());
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            ToastUtils.showToast(R.string.share_cancle);
        }
    };

}
