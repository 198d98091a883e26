/*
 * Plays a picture book page by page: a ViewPager shows each material's image and an Mp3Player
 * plays that page's audio, and when the audio finishes the pager moves on by itself. Swipes and
 * auto-advance are noted in onPageSelected but acted on only when scrolling settles to idle, which
 * then starts the new page's audio unless the player is paused. A Handler carries the two delayed
 * actions: turning to the next page, and opening the completion screen after the last page's audio
 * ends. Player callbacks switch the title bar's right button between play and pause, and the
 * lifecycle methods pause, resume and release the player.
 */
package com.kk.kkpicbook.ui.bookdetail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.BookResourceCache;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.entity.BookDetailBean;
import com.kk.kkpicbook.entity.MaterialListBean;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.ui.main.player.Mp3Player;
import com.kk.kkpicbook.ui.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class BookPlayActivity extends BaseActivity implements Mp3Player.Mp3Listener {

    private static final int MSG_COMPLETE = 0x1;
    private static final int MSG_SCROLL_NEXT = 0x2;
    /**
     * Delay in milliseconds between a page's audio completing and the pager turning to the next
     * page.
     */
    private static final int SCROLL_DELAY = 500;

    protected ViewPager viewPager;
    protected TitleBar titleBar;
    protected int bookId;

    protected PlayImagePagerAdapter pageAdapter;
    private Mp3Player audioPlayer;

    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    private int currentPage = 0;
    /**
     * Page whose audio was last loaded; playCurrent compares it with the current item to decide
     * whether the player must be stopped and reset first.
     */
    private int lastPlayIndex;
    /**
     * Set by onPageSelected and consumed when the scroll state returns to idle, so audio for a new
     * page starts only once the swipe has settled.
     */
    private boolean pageChanged;
    private List<MaterialListBean> materials = new ArrayList<>();
    private BookDetailBean bookDetail;

    /**
     * Created without a Looper argument, so it binds to the thread constructing the activity, and
     * its messages run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COMPLETE:
                    setResult(RESULT_OK);
                    openCompletePage();
                    break;
                case MSG_SCROLL_NEXT:
                    // Clamped to the last index: with 5 pages and current item 4, min(5, 4) keeps
                    // the pager on page 4 instead of going past the end.
                    int nextIndex = Math.min(viewPager.getCurrentItem() + 1, pageAdapter.getCount() - 1);
                    Logger.d("setCurrentItem : " + nextIndex);
                    viewPager.setCurrentItem(nextIndex);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_play);
        statusBar.titleBar(R.id.titlebar)
                .statusBarDarkFont(true, 0.2f)
                .navigationBarEnable(false)
                .init();
        initViews();

        audioPlayer = new Mp3Player();
        audioPlayer.setListener(this);
        if (isAutoPlay()) {
            // Runs after initViews so the adapter and the pager's current item are in place.
            playCurrent();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes any player left Paused, including one the user paused with the title bar button.
        if (audioPlayer != null && audioPlayer.getState() == Mp3Player.PlayerState.Paused) {
            audioPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (audioPlayer != null) {
            audioPlayer.pause();
        }
        // Drops a pending auto-advance so the pager does not turn while hidden; a pending
        // completion message is left in place.
        handler.removeMessages(MSG_SCROLL_NEXT);
    }

    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.titlebar);
        titleBar.setRightButton(R.drawable.book_play_play_icon, playClickListener);
        titleBar.setLeftButton(R.drawable.title_bar_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MtaStats.trackEvent(BookPlayActivity.this, "book_back1");
                finish();
            }
        });
        titleBar.setTitleColor(getResources().getColor(R.color.color_333333));
        titleBar.setTitleSize(16.0f);
        viewPager = (ViewPager) findViewById(R.id.viewpage);
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Logger.d("onPageSelected : " + position);
                // Compared before currentPage is overwritten, so re-selecting the same page does
                // not count as a change.
                pageChanged = currentPage != position;
                // Takes the old and new positions, so it must run before currentPage is updated.
                pageAdapter.resetPage(currentPage, position);
                if (currentPage > position) {
                    MtaStats.trackEvent(BookPlayActivity.this, "book_leftSlip");
                } else {
                    MtaStats.trackEvent(BookPlayActivity.this, "book_rightSlip");
                }
                currentPage = position;
                // Shown 1-based: position 2 of 10 pages reads "3 / 10".
                titleBar.setTitle(position + 1 + " / " + pageAdapter.getCount());
                // Cancels a completion scheduled from the last page, e.g. when the user swipes
                // back during the 1.5 s wait.
                handler.removeMessages(MSG_COMPLETE);
            }

            /**
             0 : 滑动停止
             1 : 手指按着滑动
             2 : 手指抬起 */
            @Override
            public void onPageScrollStateChanged(int state) {
                Logger.d("onPageScrollStateChanged : " + state);
                scrollState = state;
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        if (pageChanged) {
                            pageChanged = false;
                            // A user pause carries over across swipes: the new page's audio starts
                            // only if the player was not paused.
                            if (audioPlayer.getState() != Mp3Player.PlayerState.Paused) {
                                playCurrent();
                            }
                        }
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                    case ViewPager.SCROLL_STATE_SETTLING:
                        // A drag or settle cancels a pending auto-advance so it does not fight the
                        // user's swipe.
                        handler.removeMessages(MSG_SCROLL_NEXT);
                        break;
                }
            }
        });

        Intent intent = getIntent();
        bookId = intent.getIntExtra("bookid", 0);
        if (intent.hasExtra("book_detail")) {
            bookDetail = (BookDetailBean) getIntent().getSerializableExtra("book_detail");
            // The book's material list replaces the empty default and backs the adapter.
            materials = bookDetail.getData().getMaterialList();
            pageAdapter = new PlayImagePagerAdapter(this, materials, bookId);
            viewPager.setAdapter(pageAdapter);
            pageAdapter.setTranslateListener(new PlayImagePagerAdapter.OnTranslateListener() {
                @Override
                public void onTranslateChanged(boolean showing) {
                    // Completion is ignored while a translation is shown, so hiding the
                    // translation after the audio ended re-runs onCompleted to continue
                    // auto-advance.
                    if (!showing && audioPlayer.getState() == Mp3Player.PlayerState.Completed) {
                        onCompleted();
                    }
                }
            });
            titleBar.setTitle("1 / " + pageAdapter.getCount());
        }
    }

    @Override
    public void onBackPressed() {
        MtaStats.trackEvent(this, "book_back2");
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only returns to the first page; the new intent's extras are not read.
        viewPager.setCurrentItem(0);
    }

    /**
     * Loads and plays audio for the pager's current item. A player busy with another page is
     * stopped and reset first, while one on the same page is reused. It returns without changes
     * when the page has no material or the file fails to load. After loading, a player in any
     * state other than Idle or Stop is started directly; otherwise prepare is called instead.
     */
    protected void playCurrent() {
        if (audioPlayer.getState() != Mp3Player.PlayerState.Idle && lastPlayIndex != viewPager.getCurrentItem()) {
            audioPlayer.stop();
            audioPlayer.reset();
        }
        MaterialListBean material = pageAdapter.getMaterial(viewPager.getCurrentItem());
        if (material == null) {
            return;
        }
        String audioFile = getAudioPath(material.getFileName());
        if (!audioPlayer.load(audioFile)) {
            return;
        }
        if (audioPlayer.getState() != Mp3Player.PlayerState.Idle
                && audioPlayer.getState() != Mp3Player.PlayerState.Stop) {
            audioPlayer.start();
        } else {
            audioPlayer.prepare();
        }
        // Recorded only after a successful load, so failed pages never become the last played
        // index.
        lastPlayIndex = viewPager.getCurrentItem();
    }

    protected String getAudioPath(String fileName) {
        return BookResourceCache.getInstance().findAudioFile(bookId, fileName);
    }

    /**
     * Hands the book id and detail to the completion screen and finishes, so going back does not
     * return to the player.
     */
    protected void openCompletePage() {
        Intent completeIntent = new Intent(this, BookPlayCompleteActivity.class);
        completeIntent.putExtra("bookid", bookId);
        completeIntent.putExtra("book_detail", bookDetail);
        startActivity(completeIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending auto-advance and completion messages so neither reaches the activity
        // after it is destroyed.
        handler.removeCallbacksAndMessages(null);
        if (audioPlayer != null) {
            audioPlayer.release();
        }
    }

    @Override
    public void onPreparing() {

    }

    @Override
    public void onPrepared() {

    }

    @Override
    public void onStarted() {
        titleBar.setRightButton(R.drawable.book_play_pause_icon, stopClickListener);
    }

    @Override
    public void onPaused() {
        titleBar.setRightButton(R.drawable.book_play_play_icon, playClickListener);
    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onCompleted() {
        // A page showing its translation does not advance; the translate listener calls this again
        // once the translation is hidden.
        PlayImagePagerAdapter.PageItem pageItem = pageAdapter.getPageItem(viewPager.getCurrentItem());
        if (pageItem != null && pageItem.isTranslated()) {
            return;
        }
        // Auto-advance is scheduled only when the pager is idle; if the user is dragging when the
        // audio ends, no turn is queued.
        switch (scrollState) {
            case ViewPager.SCROLL_STATE_IDLE:
                handler.sendEmptyMessageDelayed(MSG_SCROLL_NEXT, SCROLL_DELAY);
                break;
        }
        // On the last page the scheduled scroll is clamped in place, and the completion screen
        // opens 1500 ms later, replacing any earlier pending completion.
        if (currentPage == pageAdapter.getCount() - 1) {
            handler.removeMessages(MSG_COMPLETE);
            handler.sendEmptyMessageDelayed(MSG_COMPLETE, 1500);
        }
    }

    @Override
    public void onSeekComplete() {

    }

    @Override
    public void onBufferUpdate(int percent) {

    }

    @Override
    public void onError(int what, int extra) {
        // A playback error puts the play button back so the user can retry through playCurrent.
        titleBar.setRightButton(R.drawable.book_play_play_icon, playClickListener);
    }

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancels a pending completion, so pressing play on the last page replays it instead
            // of leaving.
            handler.removeMessages(MSG_COMPLETE);
            MtaStats.trackEvent(BookPlayActivity.this, "book_start");
            playCurrent();
        }
    };

    private View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MtaStats.trackEvent(BookPlayActivity.this, "book_stop");
            // Pauses only while audio is actually playing; other states are left alone.
            if (audioPlayer.isPlaying()) {
                audioPlayer.pause();
            }
        }
    };

    /**
     * Hook for subclasses; returning false stops onCreate from starting the first page's audio.
     */
    protected boolean isAutoPlay() {
        return true;
    }
}
