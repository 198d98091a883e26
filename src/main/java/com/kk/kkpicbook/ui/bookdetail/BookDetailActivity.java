/*
 * Shows one book's detail page, loaded from the server by the id in the starting intent, and swaps
 * the action area between four states kept by updateViews(). Before data loads nothing is shown. A
 * locked book shows an unlock button. An unlocked book without both zips cached shows a download
 * button. Otherwise read and play buttons are shown. Download callbacks arrive through
 * DownloadListener2 and are funnelled into the main-thread handler, which animates progress and
 * completion. Unlock and collect call the API and update bookDetail in place. Play and follow open
 * child activities, and a RESULT_OK from either closes this page too.
 */
package com.kk.kkpicbook.ui.bookdetail;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.BookResourceCache;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.BookDetailBean;
import com.kk.kkpicbook.entity.BookMarkBean;
import com.kk.kkpicbook.entity.UnitUnlockBean;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.download.DownloadListener2;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.ToastUtils;
import com.kk.kkpicbook.library.widget.CircleProgressBar;
import com.kk.kkpicbook.library.widget.MultiShapeView;
import com.kk.kkpicbook.ui.login.LoginActivity;
import com.kk.kkpicbook.ui.main.player.BookPlayManager;
import com.kk.kkpicbook.ui.me.H5ViewActivity;
import com.kk.kkpicbook.ui.widget.TitleBar;
import com.kk.kkpicbook.util.ImageLoader;
import com.kk.kkpicbook.util.SettingsStore;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;

public class BookDetailActivity extends BaseActivity implements DownloadListener2 {
    /**
     * Handler message codes. MSG_DOWNLOAD_COMPLETE schedules MSG_HIDE_DOWNLOAD 1000 ms later.
     * MSG_DOWNLOAD_PROGRESS carries the value from onProgress in arg1. Completion forces the bar
     * to 100.
     */
    private static final int MSG_DOWNLOAD_COMPLETE = 1;
    private static final int MSG_HIDE_DOWNLOAD = 2;
    private static final int MSG_DOWNLOAD_PROGRESS = 3;

    /**
     * Only these two codes get special handling in onActivityResult; every other request code is
     * forwarded to UMShareAPI.
     */
    private static final int REQUEST_PLAY = 10;
    private static final int REQUEST_FOLLOW = 11;

    private BookDetailBean bookDetail;
    private TitleBar titleBar;
    private MultiShapeView thumbView;
    private TextView wordsCountView;
    private ViewGroup downloadLayout;
    private View downloadTextView;
    private ImageView downloadIconView;
    private ImageView downloadArrowView;
    private CircleProgressBar downloadProgressBar;
    private ViewGroup readPlayLayout;
    private TextView unlockView;
    private ViewGroup copyrightLayout;

    private int bookId;
    private String bookName;
    private String bookImageUrl;

    /**
     * A no-argument Handler binds to the looper of the thread that creates it, the main thread for
     * an activity, so download callbacks from any thread end up here and may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DOWNLOAD_COMPLETE:
                    downloadProgressBar.setProgress(100);
                    // Cross-fades the arrow into the completed icon over 500 ms; one second later
                    // the hide message swaps the download area for the read/play buttons.
                    TransitionDrawable drawable = new TransitionDrawable(new Drawable[]{
                            getResources().getDrawable(R.drawable.book_detail_download_arrow),
                            getResources().getDrawable(R.drawable.book_detail_download_complete)
                    });
                    drawable.setCrossFadeEnabled(true);
                    downloadArrowView.setImageDrawable(drawable);
                    drawable.startTransition(500);
                    sendEmptyMessageDelayed(MSG_HIDE_DOWNLOAD, 1000);
                    break;
                case MSG_HIDE_DOWNLOAD:
                    // readPlayLayout is made visible first so its alpha fade from 0 to 1 can be
                    // seen, running in parallel with the download area fading out over 700 ms.
                    readPlayLayout.setVisibility(View.VISIBLE);
                    downloadTextView.setVisibility(View.GONE);

                    ObjectAnimator readPlayLayoutAnimator = ObjectAnimator.ofFloat(readPlayLayout, "alpha", 0f, 1f);
                    ObjectAnimator downLoadLayoutAnimator = ObjectAnimator.ofFloat(downloadLayout, "alpha", 1f, 0f);
                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(readPlayLayoutAnimator, downLoadLayoutAnimator);
                    set.setDuration(700);
                    set.start();
                    break;
                case MSG_DOWNLOAD_PROGRESS:
                    downloadProgressBar.setProgress(msg.arg1);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        statusBar.titleBar(R.id.titlebar).statusBarDarkFont(
                true, 0.2f).navigationBarEnable(false).init();
        // Missing extras give id 0 and null name and image. The name is later written into the
        // fetched detail, so it overrides the server's picture name.
        if (getIntent() != null) {
            bookId = getIntent().getIntExtra("bookid", 0);
            bookName = getIntent().getStringExtra("book_name");
            bookImageUrl = getIntent().getStringExtra("book_image");
        }
        // updateViews() runs inside initViews() while bookDetail is still null, so every action
        // area starts hidden until loadBookDetail() succeeds.
        initViews();
        loadBookDetail();
    }

    private int getBookIdFromIntent(Intent intent) {
        return intent.getIntExtra("bookid", 0);
    }

    private void initViews() {
        titleBar = findViewById(R.id.titlebar);
        wordsCountView = findViewById(R.id.words_count);

        downloadLayout = findViewById(R.id.download_layout);
        downloadTextView = findViewById(R.id.download_txt);
        downloadIconView = downloadLayout.findViewById(R.id.download_icon);
        downloadArrowView = downloadLayout.findViewById(R.id.download_arrow);
        downloadProgressBar = downloadLayout.findViewById(R.id.download_arrow_progress);

        readPlayLayout = findViewById(R.id.read_play_layout);

        unlockView = findViewById(R.id.unlock_layout);
        copyrightLayout = findViewById(R.id.copyright);

        // The title-bar back button logs an event that differs from the system back key, which
        // logs "bookCover_back2" in onBackPressed().
        titleBar.setLeftButton(R.drawable.title_bar_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MtaStats.trackEvent(BookDetailActivity.this, "bookCover_back1");
                finish();
            }
        });
        thumbView = findViewById(R.id.thumb);

        updateViews();

        // bookDetail is not null-checked here, because updateViews() only shows unlockView once a
        // detail has loaded and the book is locked.
        unlockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MtaStats.trackEvent(getActivityContext(), "bookCover_unlock");
                // diff is the user's gold minus the book's price. For example, 30 gold against a
                // price of 50 gives -20, so no request is sent and the toast reports that 20 more
                // are needed.
                long diff = SettingsStore.getInstance().getUser().getGoldAmount() - bookDetail.getData().getGoldAmount();
                if (diff >= 0) {
                    RetrofitClient.getInstance().createService(ApiService.class)
                            .unlockUnit(bookId, SettingsStore.getInstance().getUserId())
                            .compose(RxTransformers.applySchedulers())
                            .compose(bindToLifecycle())
                            .subscribe(new BaseObserver() {
                                @Override
                                protected void onSuccess(BaseBean baseBean) {
                                    handleBean((UnitUnlockBean) baseBean);
                                }

                                protected void handleBean(UnitUnlockBean unitUnlockBean) {
                                    // On success the local copy is marked unlocked, so
                                    // updateViews() moves on to the download or read/play state
                                    // without a reload. RESULT_OK tells the opener that the book's
                                    // state changed.
                                    if (unitUnlockBean.getData().isUnLock()) {
                                        bookDetail.getData().setUnlocked(true);
                                        updateViews();
                                        ToastUtils.showToast(R.string.book_list_unlock_toast, Toast.LENGTH_SHORT);
                                        setResult(Activity.RESULT_OK);
                                    } else {
                                        ToastUtils.showToast(getString(R.string.book_list_unlock_failed, unitUnlockBean.getData().getGoldOwe()), Toast.LENGTH_SHORT);
                                    }
                                }

                                @Override
                                protected void onFailure(String code, String message) {
                                    // Error code "442" is shown as an already-unlocked message;
                                    // any other failure gets the generic network toast.
                                    if ("442".equals(code)) {
                                        ToastUtils.showToast(R.string.book_list_unlock_duplicate);
                                        return;
                                    }
                                    ToastUtils.showToast(R.string.net_connect_error, Toast.LENGTH_SHORT);
                                }
                            });
                } else {
                    ToastUtils.showToast(getString(R.string.book_detail_unlock_need, -diff));
                }
            }
        });

        copyrightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bookDetail != null) {
                    Intent intent = new Intent(BookDetailActivity.this, H5ViewActivity.class);
                    intent.putExtra("web_url", bookDetail.getData().getCopyright());
                    intent.putExtra("web_name", getString(R.string.book_detail_copyright));
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * The branches are checked in order: no data, locked, both audio and image zips cached,
     * otherwise download. Each branch sets the visibility of every view it depends on, because
     * this runs again after a load, an unlock or an error. The download branch also resets the
     * icon, arrow and progress bar to their look before a download.
     */
    private void updateViews() {
        if (bookDetail == null) {
            readPlayLayout.setVisibility(View.GONE);
            downloadLayout.setVisibility(View.GONE);
            downloadTextView.setVisibility(View.GONE);
            unlockView.setVisibility(View.GONE);
            copyrightLayout.setVisibility(View.GONE);
        } else if (!bookDetail.getData().isUnlocked()) {
            unlockView.setVisibility(View.VISIBLE);
            unlockView.setText(getString(R.string.book_detail_unlock_txt, bookDetail.getData().getGoldAmount()));
            copyrightLayout.setVisibility(View.VISIBLE);
            readPlayLayout.setVisibility(View.GONE);
            downloadLayout.setVisibility(View.GONE);
            downloadTextView.setVisibility(View.GONE);
        } else if (BookResourceCache.getInstance().hasAudioZip(bookId) && BookResourceCache.getInstance().hasImgZip(bookId)) {
            readPlayLayout.setVisibility(View.VISIBLE);
            downloadLayout.setVisibility(View.GONE);
            downloadTextView.setVisibility(View.GONE);
            unlockView.setVisibility(View.GONE);
            copyrightLayout.setVisibility(View.GONE);
        } else {
            downloadLayout.setVisibility(View.VISIBLE);
            downloadTextView.setVisibility(View.VISIBLE);
            downloadIconView.setVisibility(View.VISIBLE);
            downloadArrowView.setVisibility(View.GONE);
            downloadProgressBar.setVisibility(View.GONE);
            readPlayLayout.setVisibility(View.GONE);
            unlockView.setVisibility(View.GONE);
            copyrightLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        MtaStats.trackEvent(this, "bookCover_back2");
        super.onBackPressed();
    }

    /**
     * Fetches the detail for bookId as the current user. applySchedulers and bindToLifecycle tie
     * the callbacks to the activity's lifecycle. On failure bookDetail stays null, so every action
     * stays hidden and the click handlers return early.
     */
    private void loadBookDetail() {
        //请求书籍详情
        RetrofitClient.getInstance().createService(ApiService.class).getBookDetailById(bookId, SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void onSuccess(BaseBean baseBean) {
                        handleBean((BookDetailBean) baseBean);
                    }

                    protected void handleBean(BookDetailBean bookDetailBean) {
                        showBookDetail(bookDetailBean);
                    }

                    @Override
                    protected void onFailure(String code, String message) {
                        Logger.e("reqBookDetail onFailed :" + code);
                        ToastUtils.showToast(R.string.net_connect_error);
                    }
                });
    }

    /**
     * A null response is ignored, which leaves the page in its empty state.
     */
    private void showBookDetail(BookDetailBean bookDetailBean) {
        if (bookDetailBean == null) {
            return;
        }
        bookDetail = bookDetailBean;

        //将该data做一重设值
        bookDetail.getData().setBookId(bookId);
        bookDetail.getData().setPictureName(bookName);
        wordsCountView.setText(getString(R.string.book_detail_words_count, bookDetail.getData().getWordAmount()));
        ImageLoader.loadWithPlaceholder(BookDetailActivity.this, thumbView, bookDetailBean.getData().getImageUrl(), R.drawable.app_cover_default);
        titleBar.setTitle(bookDetail.getData().getPictureName());
        updateViews();
        // The right title button shows the collected state from the server; tapping it goes
        // through toggleCollect().
        titleBar.setRightButton(bookDetailBean.getData().isCollected() ? R.drawable.book_detail_mark : R.drawable.book_detail_unmark, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleCollect();
            }
        });
        // The disabled background only changes how the button looks. A tap is still handled, and
        // the gold check in the click listener shows the shortfall.
        unlockView.setBackgroundResource(SettingsStore.getInstance().getUser().getGoldAmount() >= bookDetailBean.getData().getGoldAmount() ?
                R.drawable.book_detail_unlock_bg : R.drawable.book_detail_unlock_disable_bg);
    }

    /**
     * The event is logged even when details are not loaded yet. Guests are sent to login instead.
     * The request asks for the opposite of the current isCollected flag.
     */
    private void toggleCollect() {
        MtaStats.trackEvent(getActivityContext(), "bookCover_myfavorite");
        if (bookDetail == null) {
            return;
        }
        if (SettingsStore.getInstance().isGuest()) {
            LoginActivity.startLogin(this);
            return;
        }
        RetrofitClient.getInstance().createService(ApiService.class).collectBook(
                bookId, !bookDetail.getData().isCollected(), SettingsStore.getInstance().getUserId()
        ).compose(RxTransformers.applySchedulers()).compose(bindToLifecycle()).subscribe(new BaseObserver() {
            @Override
            protected void onSuccess(BaseBean baseBean) {
                handleBean((BookMarkBean) baseBean);
            }

            protected void handleBean(BookMarkBean bookMarkBean) {
                // The new state is taken from the server's reply instead of being assumed from the
                // request. The button is then rebuilt with the matching icon and the same handler.
                if (bookMarkBean.isSuccess()) {
                    ToastUtils.showToast(bookMarkBean.getData().isIsCollected() ? R.string.book_detail_collected : R.string.book_detail_collect_cancel);
                    bookDetail.getData().setCollected(bookMarkBean.getData().isIsCollected());
                    titleBar.setRightButton(bookDetail.getData().isCollected() ? R.drawable.book_detail_mark
                            : R.drawable.book_detail_unmark, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleCollect();
                        }
                    });
                } else {
                    ToastUtils.showToast(R.string.net_connect_error);
                }
            }

            @Override
            protected void onFailure(String code, String message) {
                Logger.e("reqBookDetail onFailed :" + code);
                // Code "440" means the book must be unlocked before it can be collected; other
                // failures get the generic network toast.
                if ("440".equals(code)) {
                    ToastUtils.showToast(R.string.book_detail_collect_err_unlock);
                    return;
                }
                ToastUtils.showToast(R.string.net_connect_error);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the delayed MSG_HIDE_DOWNLOAD and any queued progress messages so they cannot
        // reach views after the page is destroyed.
        handler.removeCallbacksAndMessages(null);

    }

    /**
     * Follow-reading requires a logged-in user, unlike onPlay. Any book audio that is playing is
     * paused before the child screen opens, and the whole detail object is passed as an extra.
     */
    public void onFollow(View view) {
        if (bookDetail == null) {
            return;
        }
        if (SettingsStore.getInstance().isGuest()) {
            LoginActivity.startLogin(this);
            return;
        }
        MtaStats.trackEvent(this, "bookCover_readAfter");
        if (BookPlayManager.getInstance().isPlaying()) {
            BookPlayManager.getInstance().pause();
        }
        Intent intent = new Intent(this, BookReadFollowActivity.class);
        new ArrayList<>(bookDetail.getData().getMaterialList());
        intent.putExtra("bookid", bookId);
        intent.putExtra("book_detail", bookDetail);
        startActivityForResult(intent, REQUEST_FOLLOW);
    }

    /**
     * Playing needs loaded details but no login. Book audio that is playing is paused first, and
     * the result comes back under REQUEST_PLAY.
     */
    public void onPlay(View view) {
        if (bookDetail == null) {
            return;
        }
        MtaStats.trackEvent(this, "bookCover_play");
        if (BookPlayManager.getInstance().isPlaying()) {
            BookPlayManager.getInstance().pause();
        }
        Intent intent = new Intent(this, BookPlayActivity.class);
        new ArrayList<>(bookDetail.getData().getMaterialList());
        intent.putExtra("bookid", bookId);
        intent.putExtra("book_detail", bookDetail);
        startActivityForResult(intent, REQUEST_PLAY);
    }

    /**
     * The download area is disabled so repeat taps cannot start a second download; only onError
     * enables it again. The arrow fades in, the progress bar starts at 0, and this activity
     * receives the download callbacks.
     */
    public void onDownload(View view) {
        if (bookDetail == null) {
            return;
        }
        downloadLayout.setEnabled(false);
        ObjectAnimator animator = ObjectAnimator.ofFloat(downloadArrowView, "alpha", 0f, 1f);
        animator.setDuration(700);
        animator.start();

        downloadArrowView.setVisibility(View.VISIBLE);
        downloadIconView.setVisibility(View.INVISIBLE);
        downloadProgressBar.setVisibility(View.VISIBLE);
        downloadProgressBar.setProgress(0);
        BookResourceCache.getInstance().downloadBookZips(bookId,
                bookDetail.getData().getImageZipUrl(), bookDetail.getData().getAudioZipUrl(), this);
    }

    /**
     * Posted to the handler so views are changed on the main thread. It restores the download
     * button state so the user can retry.
     */
    @Override
    public void onError(final Throwable e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                downloadLayout.setEnabled(true);
                downloadLayout.setVisibility(View.VISIBLE);
                downloadTextView.setVisibility(View.VISIBLE);
                downloadIconView.setVisibility(View.VISIBLE);
                downloadArrowView.setVisibility(View.GONE);
                downloadProgressBar.setVisibility(View.GONE);
                readPlayLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onDownloadStart() {

    }

    @Override
    public void onProgress(int progress) {
        // Progress is carried in arg1 and applied by the handler on the main thread.
        Message message = handler.obtainMessage(MSG_DOWNLOAD_PROGRESS);
        message.arg1 = progress;
        handler.sendMessage(message);
    }

    @Override
    public void onFinish() {
        // Completion does not call updateViews(); the handler animates the change and reveals the
        // read/play buttons.
        handler.sendEmptyMessage(MSG_DOWNLOAD_COMPLETE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from either child screen also closes this page. Cancelled results leave it
        // open, and other request codes go to the share SDK's result handling.
        switch (requestCode) {
            case REQUEST_PLAY:
            case REQUEST_FOLLOW:
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
                break;
            default:
                UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
