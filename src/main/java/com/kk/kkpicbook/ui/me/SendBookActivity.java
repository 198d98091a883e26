/*
 * Lists the user's collected books in a grid and shares a chosen book as a web link. onCreate
 * looks up the views, wires the buttons and starts loadBooks. loadBooks shows either the grid or
 * an empty layout, and the empty layout's button returns to the caller with GO_HOME_KEY set. A tap
 * on a book stores it in selectedBook, loads the app config and builds the share link from the
 * "shareRedirectUrl" entry. A successful share calls notifyShareToServer, which reads selectedBook
 * and may set RESULT_OK.
 */
package com.kk.kkpicbook.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.CollectBookBean;
import com.kk.kkpicbook.entity.ConfigGsonBean;
import com.kk.kkpicbook.entity.ShareResCommitBean;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.ToastUtils;
import com.kk.kkpicbook.library.util.immersion.StatusBarHelper;
import com.kk.kkpicbook.ui.me.adapter.CollectBookAdapter;
import com.kk.kkpicbook.ui.widget.FullGridView;
import com.kk.kkpicbook.ui.widget.ShareDialog;
import com.kk.kkpicbook.ui.widget.TitleBar;
import com.kk.kkpicbook.util.KeyboardUtils;
import com.kk.kkpicbook.util.SettingsStore;
import com.kk.kkpicbook.util.UrlBuilder;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.HashMap;

public class SendBookActivity extends BaseActivity implements CollectBookAdapter.OnItemClickListener {

    /**
     * Extra key put into the result intent with the value true when the user taps the go-home
     * view.
     */
    public static final String GO_HOME_KEY = "go_home";

    private TitleBar titleBar;

    private FullGridView bookGrid;
    private TextView goHomeView;
    private RelativeLayout emptyLayout;
    private ScrollView scrollView;

    private CollectBookAdapter bookAdapter;

    /**
     * Set on each item tap, before the config finishes loading. notifyShareToServer reads it
     * later, so it always refers to the most recently tapped book.
     */
    private CollectBookBean.DataBean selectedBook;

    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            // No toast is shown here. The success message appears only after the server replies in
            // notifyShareToServer.
            notifyShareToServer();
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            ToastUtils.showToast(throwable.toString());
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            ToastUtils.showToast(R.string.share_cancle);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendbook);
        statusBar = StatusBarHelper.with(this);
        // Applies dark status-bar icons and leaves the navigation bar alone. onResume applies the
        // same settings again.
        statusBar.statusBarDarkFont(true, 0.2f).navigationBarEnable(false).init();
        bookGrid = (FullGridView) findViewById(R.id.gdBook);
        goHomeView = (TextView) findViewById(R.id.tvGoHome);
        emptyLayout = (RelativeLayout) findViewById(R.id.layoutEmpty);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);

        titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setTitle(R.string.me_send_book);
        titleBar.setLeftButton(R.drawable.title_bar_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MtaStats.trackEvent(SendBookActivity.this, "bookshare_back");
                finish();
            }
        });

        goHomeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MtaStats.trackEvent(SendBookActivity.this, "bookshare_choose");
                Intent intent = new Intent();
                // Returns RESULT_OK with GO_HOME_KEY set to true and closes this screen.
                intent.putExtra(GO_HOME_KEY, true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // The activity is passed both as the context and as the item-click listener, so grid taps
        // arrive in onItemClick.
        bookAdapter = new CollectBookAdapter(this, this);
        bookGrid.setAdapter(bookAdapter);
        loadBooks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (statusBar != null) {
            statusBar.statusBarDarkFont(true, 0.2f).navigationBarEnable(false).init();
        }
        // Hides any soft keyboard each time the screen resumes, using the title bar's window
        // token.
        KeyboardUtils.hideSoftInput(this, titleBar.getWindowToken());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void loadBooks() {
        RetrofitClient.getInstance().createService(ApiService.class).getCollectedBooks(SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.<CollectBookBean>applySchedulers())
                .compose(this.<CollectBookBean>bindToLifecycle())
                .subscribe(new BaseObserver<BaseBean>() {
                    @Override
                    protected void onFailure(String code, String msg) {
                        ToastUtils.showToast(R.string.request_error);
                    }

                    @Override
                    protected void onSuccess(BaseBean bean) {
                        handleBean((CollectBookBean) bean);
                    }

                    protected void handleBean(CollectBookBean bean) {
                        // An unsuccessful response only toasts. A successful one with an empty
                        // list swaps the scroll view for the empty layout, and otherwise hands the
                        // list to the adapter.
                        if (bean.isSuccess()) {
                            if (bean == null || bean.getData().size() == 0) {
                                scrollView.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                            } else {
                                emptyLayout.setVisibility(View.GONE);
                                scrollView.setVisibility(View.VISIBLE);
                                bookAdapter.setItems(bean.getData());
                            }
                        } else {
                            ToastUtils.showToast(R.string.request_error);
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    @Override
    public void onItemClick(final CollectBookBean.DataBean book) {
        selectedBook = book;
        // The share dialog opens only inside the config callback, once the config map is
        // available. The link is the configured "shareRedirectUrl" value passed to buildPageUrl
        // with the book's id and name.
        SettingsStore.getInstance().loadConfig(this, new SettingsStore.ConfigCallback() {
            @Override
            public void onConfigLoaded(HashMap<String, ConfigGsonBean.DataBean.ConfigInfoListBean> configMap) {
                MtaStats.trackEvent(SendBookActivity.this, "bookshare_share");
                ConfigGsonBean.DataBean.ConfigInfoListBean configShare = configMap.get("shareRedirectUrl");
                String url = configShare.getConfigValue();
                url = UrlBuilder.buildPageUrl(url, book.getBookId(), book.getName());

                UMWeb mediaObject = new UMWeb(url);
                mediaObject.setTitle(getString(R.string.book_collect_share_title, book.getName()));
                // The thumbnail is loaded from the book's image URL, while the title and
                // description come from string resources.
                UMImage umImage = new UMImage(SendBookActivity.this, book.getImageUrl());
                mediaObject.setThumb(umImage);
                mediaObject.setDescription(getString(R.string.book_collect_book_share_title_sub));
                new ShareDialog(SendBookActivity.this, mediaObject, shareListener, book).show();
            }
        });
    }

    private void notifyShareToServer() {
        Logger.d("notifyShare2Server");
        // Returns without a request when no book has been tapped yet.
        if (selectedBook == null) {
            return;
        }
        // Reports a "LISTEN_SHARE" event for the selected book id and user id. Failures are
        // ignored.
        RetrofitClient.getInstance().createService(ApiService.class).shareBook(selectedBook.getBookId(),
                "LISTEN_SHARE", SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.<ShareResCommitBean>applySchedulers())
                .compose(this.<ShareResCommitBean>bindToLifecycle())
                .subscribe(new BaseObserver<BaseBean>() {
                    @Override
                    protected void onSuccess(BaseBean bean) {
                        handleBean((ShareResCommitBean) bean);
                    }

                    @Override
                    protected void onFailure(String code, String msg) {

                    }

                    protected void handleBean(final ShareResCommitBean bean) {
                        // A reward-eligible reply shows the go-task message and sets RESULT_OK
                        // with no intent. Any other reply only shows the plain success message.
                        ToastUtils.showToast(bean.getData().isCanReward() ? R.string.share_success_go_task : R.string.share_success);
                        if (bean.getData().isCanReward()) {
                            setResult(RESULT_OK);
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results on to UMShareAPI so the share SDK can deliver its result to
        // shareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
