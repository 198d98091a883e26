/*
 * Shows the current user's collected books in a grid, or an empty-state layout with a go-home
 * button when the list is empty. onCreate wires up the views and the adapter, then requests the
 * collection once by user id. The response either fills the adapter or switches to the empty
 * layout, and request errors show a toast. Tapping a book through the adapter callback opens its
 * detail page.
 */
package com.kk.kkpicbook.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.util.SettingsStore;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.CollectBookBean;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.ToastUtils;
import com.kk.kkpicbook.library.util.immersion.StatusBarHelper;
import com.kk.kkpicbook.ui.bookdetail.BookDetailActivity;
import com.kk.kkpicbook.ui.main.adapter.CollectBookAdapter;
import com.kk.kkpicbook.ui.widget.FullGridView;
import com.kk.kkpicbook.ui.widget.TitleBar;

/**
 * Registers itself with the adapter as the book-click listener, so taps on grid items arrive in
 * onBookSelected.
 */
public class CollectBookActivity extends BaseActivity implements CollectBookAdapter
        .OnCollectBookClickListener {

    private TitleBar titleBar;

    private FullGridView gridView;

    private CollectBookAdapter adapter;

    private TextView goHomeView;

    private RelativeLayout emptyLayout;

    private ScrollView scrollView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendbook);

        statusBar = StatusBarHelper.with(this);
        statusBar.statusBarDarkFont(true, 0.2f).fitsSystemWindows(false).init();

        gridView = (FullGridView) findViewById(R.id.gdBook);
        goHomeView = (TextView) findViewById(R.id.tvGoHome);
        emptyLayout = (RelativeLayout) findViewById(R.id.layoutEmpty);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setTitle(R.string.my_collect);
        // The back button returns RESULT_OK to the caller before finishing, while the go-home
        // button finishes without setting a result.
        titleBar.setLeftButton(R.drawable.title_bar_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(CollectBookActivity.this, "mybook_back");
                setResult(RESULT_OK);
                finish();
            }
        });

        goHomeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(CollectBookActivity.this, "mybook_choose");
                finish();
            }
        });

        // The activity is passed twice, as the adapter's context and as its click listener.
        adapter = new CollectBookAdapter(this, this);
        gridView.setAdapter(adapter);
        loadCollectBooks();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sends one request per call for the user id held in SettingsStore. bindToLifecycle ends the
     * subscription when the activity's lifecycle ends, so the callbacks below do not touch the
     * views after the activity is destroyed.
     */
    private void loadCollectBooks() {
        RetrofitClient.getInstance().createService(ApiService.class)
                .getCollectedBooks(SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(new BaseObserver() {

                    @Override
                    protected void onSuccess(BaseBean base) {

                        // Assumes the response for this call is a CollectBookBean; any other
                        // BaseBean subclass would throw ClassCastException here.
                        handleBean((CollectBookBean) base);
                    }

                    protected void handleBean(CollectBookBean data) {
                        // Three outcomes: a successful non-empty list shows the grid, a successful
                        // empty list shows the empty layout, and a response not marked successful
                        // only shows a toast, leaving both layouts as they were.
                        if (data.isSuccess()) {
                            if (data != null && data.getData().size() != 0) {
                                emptyLayout.setVisibility(View.GONE);
                                scrollView.setVisibility(View.VISIBLE);
                                adapter.setBooks(data.getData());
                            } else {
                                scrollView.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            ToastUtils.showToast(R.string.request_error);
                        }
                    }

                    // A failed request leaves the grid and empty layout in their layout-defined
                    // visibility and only shows the error toast.
                    @Override
                    protected void onFailure(String code, String message) {

                        ToastUtils.showToast(R.string.request_error);
                    }

                });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onBookSelected(CollectBookBean.DataBean book) {
        Intent intent = new Intent(this, BookDetailActivity.class);
        intent.putExtra("bookid", book.getBookId());
        intent.putExtra("book_name", book.getName());
        intent.putExtra("book_image", book.getImageUrl());
        startActivity(intent);
    }
}
