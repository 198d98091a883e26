/*
 * Shows the screen that follows a finished book: it records the completion with the server, shows
 * reward dialogs based on the reply, and fetches the share reward to label the share button. The
 * calls form a chain: the completion reply supplies unitComplete and histId, getReadReward uses
 * histId, and a successful share sends shareBook and then fetches the read reward again. Public
 * View handlers lead to follow-reading, a share dialog, a web page or replaying the book, and the
 * follow-reading and replay handlers finish this screen. Each network call is bound to the
 * activity lifecycle and runs through the shared scheduler transformer.
 */
package com.kk.kkpicbook.ui.bookdetail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.api.ServerType;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.BookDetailBean;
import com.kk.kkpicbook.entity.ConfigGsonBean;
import com.kk.kkpicbook.entity.ReadRewardBean;
import com.kk.kkpicbook.entity.ShareResCommitBean;
import com.kk.kkpicbook.entity.UnitCompleteBean;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.ToastUtils;
import com.kk.kkpicbook.library.widget.MultiShapeView;
import com.kk.kkpicbook.ui.login.LoginActivity;
import com.kk.kkpicbook.ui.me.H5ViewActivity;
import com.kk.kkpicbook.ui.widget.RewardDialog;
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

public class BookPlayCompleteActivity extends BaseActivity {

    private TitleBar titleBar;
    private MultiShapeView thumbView;
    private TextView shareScoreView;
    /**
     * Shared instance handed to every reward dialog for its sounds.
     */
    private SoundPlayer soundPlayer;

    /**
     * Completion reply; stays null until the first request succeeds, and onShare does nothing
     * while it is null.
     */
    private UnitCompleteBean unitComplete;
    /**
     * Share reward from the latest read reward reply.
     */
    private int sharedReward;
    private int bookId;
    /**
     * History id from the completion reply; getReadReward is called with it, so requestReadReward
     * must run only after it is set.
     */
    private int histId;
    private BookDetailBean bookDetail;
    /**
     * Schedules the staggered reward dialogs; its pending runnables are cleared in onDestroy.
     */
    private Handler handler = new Handler();

    /**
     * On a completed share it tells the server, which can refresh the reward label; errors and
     * cancels only show a toast.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA shareMedia) {

        }

        @Override
        public void onResult(SHARE_MEDIA shareMedia) {
            notifyShareToServer();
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_playcomplete);
        statusBar.titleBar(R.id.titlebar)
                .statusBarDarkFont(true, 0.2f)
                .navigationBarEnable(false)
                .init();
        soundPlayer = SoundPlayer.getInstance();
        Intent intent = getIntent();
        // Views are set up either way; the book detail extra, when present, gives the cover.
        if (intent.hasExtra("book_detail")) {
            bookDetail = (BookDetailBean) getIntent().getSerializableExtra("book_detail");
        }
        // Runs after bookDetail is read because initViews uses it to load the cover.
        initViews();
        bookId = intent.getIntExtra("bookid", 0);
        // Needs bookId, which is read on the line above.
        requestUnitComplete();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the soft keyboard on each resume, using the title bar's window token.
        KeyboardUtils.hideSoftInput(this, titleBar.getWindowToken());
    }

    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.titlebar);
        titleBar.setLeftButton(R.drawable.book_playcomplete_title_close, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MtaStats.trackEvent(BookPlayCompleteActivity.this, "bookEndPage_close");
                finish();
            }
        });
        thumbView = (MultiShapeView) findViewById(R.id.thumb);
        // The default cover stays when there is no book detail and otherwise shows until the
        // loaded image replaces it.
        thumbView.setImageResource(R.drawable.main_home_item_cover);
        shareScoreView = (TextView) findViewById(R.id.share_add_score);
        if (bookDetail != null) {
            ImageLoader.loadWithPlaceholder(this, thumbView, bookDetail.getData().getImageUrl(), R.drawable.main_unit_cover_default);
        }
    }

    @Override
    public void onBackPressed() {
        MtaStats.trackEvent(this, "bookEndPage_back");
        super.onBackPressed();
    }

    /**
     * Records the completed book with pictureBookId, type 0 and the current user id. On success
     * the reply is stored before showRewardDialogs reads it, and then the read reward is
     * requested. On failure the code is only logged, so no dialogs appear and sharing stays
     * unavailable because unitComplete remains null.
     */
    private void requestUnitComplete() {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("pictureBookId", bookId);
        paramMap.put("type", 0);
        paramMap.put("userId", SettingsStore.getInstance().getUserId());
        ApiService apiService = RetrofitClient.getInstance().createService(ApiService.class);
        apiService.recordBookComplete(paramMap)
                .compose(RxTransformers.applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void onSuccess(BaseBean base) {
                        // Casts the generic reply to the completion bean this endpoint is expected
                        // to return.
                        handleBean((UnitCompleteBean) base);
                    }

                    protected void handleBean(UnitCompleteBean base) {
                        unitComplete = base;
                        showRewardDialogs();
                        // Stored in the field before requestReadReward, which reads it from there.
                        histId = base.getData().getHistId();
                        requestReadReward();
                    }

                    @Override
                    protected void onFailure(String code, String msg) {
                        Logger.e("reqUnitComplete onFailed :" + code);
                    }
                });
    }

    private void requestReadReward() {
        RetrofitClient.getInstance()
                .createService(ApiService.class)
                .getReadReward(histId)
                .compose(RxTransformers.applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void onSuccess(BaseBean base) {
                        handleBean((ReadRewardBean) base);
                    }

                    protected void handleBean(ReadRewardBean base) {
                        // The label is rebuilt from the base string each time, so repeated calls
                        // after shares don't stack suffixes; a reward of 5 shows the base text
                        // followed by "+5" and the coin unit string.
                        sharedReward = base.getData().getListenedSharedReward();
                        shareScoreView.setText(getString(R.string.book_playcomplete_share));
                        if (base.getData().getListenedSharedReward() > 0) {
                            shareScoreView.append("+" + base.getData().getListenedSharedReward() + getString(R.string.me_coin_u));
                        }
                    }

                    @Override
                    protected void onFailure(String code, String msg) {
                        // Failure is only logged and the share label keeps its previous text.
                        Logger.e("reqUnitComplete onFailed :" + code);
                    }
                });

    }

    /**
     * Reports a share of this book with type "LISTEN_SHARE" and the user id. On success the toast
     * depends on whether the server says the share can earn a reward, and the read reward is
     * fetched again to refresh the label; failures are ignored.
     */
    private void notifyShareToServer() {
        Logger.d("notifyShare2Server");
        ApiService apiService = RetrofitClient.getInstance().createService(ApiService.class);
        apiService.shareBook(bookId, "LISTEN_SHARE", SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void onSuccess(BaseBean base) {
                        handleBean((ShareResCommitBean) base);
                    }

                    protected void handleBean(ShareResCommitBean base) {
                        // The toast text depends on isCanReward in the reply.
                        ToastUtils.showToast(base.getData().isCanReward() ? R.string.share_success_go_task : R.string.share_success);
                        requestReadReward();
                    }

                    @Override
                    protected void onFailure(String code, String message) {

                    }
                });
    }

    /**
     * Shows up to three dialogs spaced 3000 ms apart, adding to the delay only after a dialog is
     * shown or scheduled. With a book reward, a first unit and a first perfect, they appear at 0,
     * 3000 and 6000 ms; with no book reward, the other two appear at 0 and 3000 ms.
     */
    private void showRewardDialogs() {
        int delay = 0;
        if (unitComplete.getData().getBookReward() > 0) {
            RewardDialog rewardDialog = new RewardDialog(this, RewardDialog.TYPE_BOOK, soundPlayer);
            rewardDialog.setCoinCount(unitComplete.getData().getBookReward());
            rewardDialog.show();
            delay += 3000;
        }

        if (unitComplete.getData().isUserFirstUnit()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RewardDialog rewardDialog = new RewardDialog(BookPlayCompleteActivity.this, RewardDialog.TYPE_BOOK_MEDAL, soundPlayer);
                    // The medal dialog for a first unit shows the unit reward as its coin count.
                    rewardDialog.setCoinCount(unitComplete.getData().getUnitReward());
                    rewardDialog.setMedalImageUrl(unitComplete.getData().getMedalIconUrl());
                    rewardDialog.setMedalName(unitComplete.getData().getMedalName());
                    rewardDialog.show();
                }
            }, delay);
            delay += 3000;
        }

        if (unitComplete.getData().isUserFirstPerfect()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The upgrade dialog sets no coin count, only the medal image and name.
                    RewardDialog rewardDialog = new RewardDialog(BookPlayCompleteActivity.this, RewardDialog.TYPE_BOOK_MEDAL_UPGRADE, soundPlayer);
                    rewardDialog.setMedalImageUrl(unitComplete.getData().getMedalIconUrl());
                    rewardDialog.setMedalName(unitComplete.getData().getMedalName());
                    rewardDialog.show();
                }
            }, delay);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending dialog runnables so none is shown after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        if (shareListener != null) {
            // Clears the listener reference when the activity is destroyed.
            shareListener = null;
        }
    }

    public void onReadFollow(View view) {
        // Guests are sent to login and this screen stays open; other users go to follow-reading
        // and this screen finishes.
        if (SettingsStore.getInstance().isGuest()) {
            LoginActivity.startLogin(this);
            return;
        }
        Logger.d("onReadFollow");
        MtaStats.trackEvent(this, "bookEndPage_read");
        Intent intent = new Intent(this, BookReadFollowActivity.class);
        intent.putExtra("bookid", bookId);
        intent.putExtra("book_detail", bookDetail);
        startActivity(intent);
        finish();
    }

    public void onShare(View view) {
        MtaStats.trackEvent(this, "bookEndPage_share");
        // The tracking event fires before this check, so it is recorded even when sharing cannot
        // start yet.
        if (unitComplete == null) {
            return;
        }
        if (SettingsStore.getInstance().isGuest()) {
            LoginActivity.startLogin(this);
            return;
        }
        // Config is delivered through a callback, which reads the shareRedirectUrl entry and takes
        // the share title and thumbnail from bookDetail.
        SettingsStore.getInstance().loadConfig(this, new SettingsStore.ConfigCallback() {
            @Override
            public void onConfigLoaded(HashMap<String, ConfigGsonBean.DataBean.ConfigInfoListBean> configInfoMap) {
                String redirectUrl = configInfoMap.get("shareRedirectUrl").getConfigValue();
                // The share link is built from the configured redirect URL, the book id and 0.
                String shareUrl = UrlBuilder.buildShareUrl(redirectUrl, bookId, 0);
                UMWeb shareObj = new UMWeb(shareUrl);
                shareObj.setTitle(getString(R.string.book_collect_share_title, bookDetail.getData().getPictureName()));
                shareObj.setThumb(new UMImage(BookPlayCompleteActivity.this, bookDetail.getData().getImageUrl()));
                shareObj.setDescription(getString(R.string.book_collect_book_share_title_sub));
                ShareDialog2 shareDialog = new ShareDialog2(BookPlayCompleteActivity.this, shareObj, shareListener);
                shareDialog.show();
            }
        });
    }

    /**
     * Opens a web page at a fixed URL under the lesson title and keeps this screen open
     * underneath.
     */
    public void onGiftClick(View view) {
        Logger.d("onGiftClick");
        MtaStats.trackEvent(this, "bookEndPage_advertisement");
        Intent intent = new Intent(this, H5ViewActivity.class);
        intent.putExtra("web_url", ServerType.URL_GO_TALKEE.getUrl());
        intent.putExtra("web_name", getString(R.string.me_lesson));
        startActivity(intent);
    }

    /**
     * Starts the player again with the same book id and detail and finishes this screen, so the
     * two screens replace each other rather than stacking.
     */
    public void onRePlay(View view) {
        Logger.d("onRePlay");
        MtaStats.trackEvent(this, "bookEndPage_replay");
        Intent intent = new Intent(this, BookPlayActivity.class);
        intent.putExtra("bookid", bookId);
        intent.putExtra("book_detail", bookDetail);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to the share SDK so it can deliver share outcomes to
        // shareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
