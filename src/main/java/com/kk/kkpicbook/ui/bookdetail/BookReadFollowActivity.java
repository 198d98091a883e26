/*
 * Runs a follow-reading session over a book's materials, one page per material in a ViewPager,
 * with BookReadFollowAdapter doing the per-page work. The page listener keeps currentPage and
 * pageChanged up to date and refreshes the "n / total" title. Once a drag settles on a new page,
 * it calls the adapter's playIfNotPaused. Selecting the page whose index equals the material count
 * schedules MSG_FINISH after 1500 ms. The handler then returns RESULT_OK, opens the completion
 * screen with the same book id and detail, and finishes. Lifecycle calls and permission results
 * are forwarded to the adapter, and both back paths go through a confirmation dialog.
 */
package com.kk.kkpicbook.ui.bookdetail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.entity.BookDetailBean;
import com.kk.kkpicbook.entity.MaterialListBean;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.widget.ViewPagerImpl;
import com.kk.kkpicbook.ui.widget.MessageDialog;
import com.kk.kkpicbook.ui.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class BookReadFollowActivity extends BaseActivity {

    /**
     * These are the only two message codes the handler acts on; any other what value is ignored.
     */
    private static final int MSG_FINISH = 1;
    private static final int MSG_NEXT_PAGE = 2;
    private TitleBar titleBar;
    private ViewPagerImpl viewPager;
    private BookReadFollowAdapter pageAdapter;
    private int bookId;
    private List<MaterialListBean> materialList;
    private BookDetailBean bookDetail;
    /**
     * Set in onPageSelected when the position really differs from currentPage, and reset when
     * scrolling returns to idle, so playback restarts once per actual page change.
     */
    private boolean pageChanged;
    private int scrollState = ViewPagerImpl.SCROLL_STATE_IDLE;
    /**
     * Starts at 0 to match the pager's first item and the initial "1 / n" title.
     */
    private int currentPage = 0;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, so
     * messages run on the UI thread and may touch views directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FINISH:
                    // The result is set before finish() so the activity that launched this screen
                    // receives RESULT_OK.
                    setResult(Activity.RESULT_OK);
                    Intent intent = new Intent(BookReadFollowActivity.this, BookReadFollowCompleteActivity.class);
                    intent.putExtra("bookid", bookId);
                    intent.putExtra("book_detail", bookDetail);
                    startActivity(intent);
                    finish();
                    break;
                case MSG_NEXT_PAGE:
                    // Advances one page but never past the adapter's last page. For example, with
                    // 5 pages, item 3 gives min(4, 4) = 4, and item 4 also gives min(5, 4) = 4, so
                    // it stays put.
                    int nextPage = Math.min(viewPager.getCurrentItem() + 1, pageAdapter.getCount() - 1);
                    Logger.d("setCurrentItem : " + nextPage);
                    viewPager.setCurrentItem(nextPage);
                    break;
            }
        }
    };

    public BookReadFollowActivity() {
        // The empty list keeps the adapter from ever receiving null when the intent carries no
        // "book_detail" extra.
        materialList = new ArrayList<MaterialListBean>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag is applied to the window before the content view is set, so the screen stays on
        // for the whole session.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_readfollow);
        statusBar.titleBar(R.id.titlebar).statusBarDarkFont(true, 0.2f).navigationBarEnable(false).init();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pageAdapter != null) {
            pageAdapter.onActivityResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pageAdapter != null) {
            pageAdapter.onActivityPause();
        }
        // Drops a pending MSG_NEXT_PAGE. The adapter queues its auto-advance on its own handler,
        // which this does not touch.
        handler.removeMessages(MSG_NEXT_PAGE);
    }

    @Override
    public void onBackPressed() {
        MtaStats.trackEvent(this, "read_back2");
        showExitDialog();
    }

    private void showExitDialog() {
        MessageDialog dlg = new MessageDialog(this);
        dlg.setTitle(R.string.book_readfollow_exit_title);
        dlg.setMessageRes(R.string.book_readfollow_exit_msg);
        dlg.setRightButton(R.string.common_sure, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "read_back_confirm");
                // Calls the base class handler directly; calling this class's onBackPressed would
                // only reopen the dialog.
                BookReadFollowActivity.super.onBackPressed();
            }
        });
        dlg.setLeftButton(R.string.common_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "read_back_cancel");
            }
        });
        dlg.show();
    }

    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.titlebar);
        titleBar.setTitleColor(getResources().getColor(R.color.color_333333));
        titleBar.setTitleSize(16.0f);
        titleBar.setLeftButton(R.drawable.title_bar_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(BookReadFollowActivity.this, "read_back1");
                showExitDialog();
            }
        });
        viewPager = (ViewPagerImpl) findViewById(R.id.viewpage);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixel) {
            }

            @Override
            public void onPageSelected(final int position) {
                Logger.d("onPageSelected : " + position);
                // The comparison must run before currentPage is overwritten below.
                pageChanged = currentPage != position;
                // A selection at the same position is counted as a right slip.
                if (currentPage > position) {
                    MtaStats.trackEvent(BookReadFollowActivity.this, "read_leftSlip");
                } else {
                    MtaStats.trackEvent(BookReadFollowActivity.this, "read_rightSlip");
                }
                currentPage = position;
                pageAdapter.onPageChanged(position);
                // Any earlier pending finish is dropped, so leaving the end page within 1500 ms
                // cancels the jump to the completion screen.
                handler.removeMessages(MSG_FINISH);
                // the page after the last material leads to the completion screen
                if (position == pageAdapter.getMaterialCount()) {
                    titleBar.setTitle("");
                    handler.sendEmptyMessageDelayed(MSG_FINISH, 1500);
                } else {
                    // For example, position 0 with 8 materials shows "1 / 8".
                    titleBar.setTitle((position + 1) + " / " + pageAdapter.getMaterialCount());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Logger.d("onPageScrollStateChanged : " + state);
                scrollState = state;
                switch (state) {
                    case ViewPagerImpl.SCROLL_STATE_IDLE:
                        // Playback starts only after the pager has come to rest, and only when the
                        // selected page actually changed.
                        if (pageChanged) {
                            pageChanged = false;
                            pageAdapter.playIfNotPaused();
                        }
                        break;
                    // A drag or settle drops a pending MSG_NEXT_PAGE; the adapter's own
                    // auto-advance is not affected.
                    case ViewPagerImpl.SCROLL_STATE_DRAGGING:
                    case ViewPagerImpl.SCROLL_STATE_SETTLING:
                        handler.removeMessages(MSG_NEXT_PAGE);
                        break;
                }
            }
        });

        Intent intent = getIntent();
        if (intent.hasExtra("book_detail")) {
            bookDetail = (BookDetailBean) getIntent().getSerializableExtra("book_detail");
            // Without the extra, the constructor's empty list stays in place and the adapter gets
            // a null image URL.
            materialList = bookDetail.getData().getMaterialList();
        }
        // A missing "bookid" extra yields 0.
        bookId = intent.getIntExtra("bookid", 0);
        pageAdapter = new BookReadFollowAdapter(this, bookId, materialList, viewPager,
                bookDetail == null ? null : bookDetail.getData().getImageUrl());
        viewPager.setAdapter(pageAdapter);
        titleBar.setTitle("1 / " + pageAdapter.getMaterialCount());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty permissions array returns without forwarding anything.
        if (permissions.length <= 0) {
            return;
        }
        String permission = permissions[0];
        int result = grantResults[0];
        // Only the first permission name is checked. An empty or null name is not forwarded;
        // otherwise the full arrays go to the adapter.
        if ("".equals(permission) || null == permission) {

        } else if (pageAdapter != null) {
            pageAdapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending message, including a scheduled MSG_FINISH, so the
        // completion screen is not opened after destruction.
        handler.removeCallbacksAndMessages(null);
        if (pageAdapter != null) {
            pageAdapter.release();
        }
    }
}
