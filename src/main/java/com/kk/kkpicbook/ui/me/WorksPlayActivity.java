/*
 * Replays a user's recorded work using BookPlayActivity's player, with auto-play turned off. It
 * reads "histId" and "score", then requests the book detail for the parent's bookId, histId and
 * the current user. When the detail arrives, it builds a PlayImagePagerAdapter from the material
 * list, shows "1 / N" in the title and starts playback. Audio for each page comes from the cached
 * WAV files of the book. On completion it opens WorkPlayCompleteActivity with the ids, score and
 * fetched detail, then finishes.
 */
package com.kk.kkpicbook.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.BookResourceCache;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.BookDetailBean;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.util.ToastUtils;
import com.kk.kkpicbook.ui.bookdetail.BookPlayActivity;
import com.kk.kkpicbook.ui.bookdetail.PlayImagePagerAdapter;
import com.kk.kkpicbook.util.SettingsStore;

/**
 * 我的创作播放
 */
public class WorksPlayActivity extends BookPlayActivity {

    private BookDetailBean workDetail;
    private int histId;
    private int score;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the display on for the whole playback; the flag is set before the parent's setup
        // runs.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        histId = getIntent().getIntExtra("histId", 0);
        score = getIntent().getIntExtra("score", 0);
        // Runs after histId is read, because the detail request includes it.
        initViews();
    }

    @Override
    protected boolean isAutoPlay() {
        // The parent is told not to start on its own; playback begins only when showBookDetail
        // calls playCurrent after the detail arrives.
        return false;
    }

    private void initViews() {
        RetrofitClient.getInstance().createService(ApiService.class).getBookDetail(bookId, histId, SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.<BookDetailBean>applySchedulers())
                .compose(this.<BookDetailBean>bindToLifecycle())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void onSuccess(BaseBean bean) {
                        handleBean((BookDetailBean)bean);
                    }

                    // On failure no pager is built; the user gets a server-error toast and a log
                    // line.
                    protected void handleBean(BookDetailBean bookDetailBean) {
                        showBookDetail(bookDetailBean);
                    }
                    @Override
                    protected void onFailure(String errCode, String msg) {
                        Logger.e("reqBookDetail onFailed :" + errCode);
                        ToastUtils.showToast(R.string.net_server_error);
                    }
                });
    }

    /**
     * Stores the detail so openCompletePage can pass it on, then replaces the inherited pager
     * adapter. For example, 12 materials give the title "1 / 12" before playCurrent starts the
     * first page.
     */
    public void showBookDetail(BookDetailBean bookDetail) {
        workDetail = bookDetail;
        pageAdapter = new PlayImagePagerAdapter(
                this, workDetail.getData().getMaterialList(), bookId);
        viewPager.setAdapter(pageAdapter);
        titleBar.setTitle("1 / " + pageAdapter.getCount());
        playCurrent();
    }

    @Override
    protected String getAudioPath(String fileName) {
        // Resolves each page's audio to the cached WAV path for bookId and the given file name.
        return BookResourceCache.getInstance().getWavPath(bookId, fileName);
    }

    @Override
    protected void openCompletePage() {
        Intent intent = new Intent(this, WorkPlayCompleteActivity.class);
        intent.putExtra("bookid", bookId);
        intent.putExtra("histId", histId);
        intent.putExtra("score", score);
        // The end page reads this detail for its thumbnail and share text; finish() closes the
        // player, so back does not return to it.
        intent.putExtra("book_detail", workDetail);
        startActivity(intent);
        finish();
    }
}
