/*
 * Shows the unit list for one level, whose levelId comes from fragment arguments and defaults to 1
 * when there are none. Every onResume calls getUnitList, which fills UnitListAdapter and switches
 * between the list and LoadingStateLayout's empty or error state, the error state offering a
 * retry. Tapping a book opens BookDetailActivity with its id, name and image URL.
 */
package com.kk.kkpicbook.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.UnitListBean;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.base.BaseFragment;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.ui.bookdetail.BookDetailActivity;
import com.kk.kkpicbook.ui.main.adapter.UnitListAdapter;
import com.kk.kkpicbook.ui.widget.LoadingStateLayout;
import com.kk.kkpicbook.util.SettingsStore;

/**
 * 首页列表fragment(单页)
 */
public class HomeListFragment extends BaseFragment {

    private View rootView;
    private LoadingStateLayout loadingStateLayout;
    private RecyclerView recyclerView;
    private UnitListAdapter unitAdapter;


    /**
     * 默认级别ID
     */
    private int levelId = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt returns 0 when "levelId" is missing, so the default of 1 survives only
        // when there are no arguments at all.
        if (getArguments() != null) {
            levelId = getArguments().getInt("levelId");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home_tab, container, false);
        recyclerView = rootView.findViewById(R.id.rvList);
        // The adapter is built with levelId, which onCreate has already set by the time
        // onCreateView runs.
        unitAdapter = new UnitListAdapter(getActivity(), levelId);
        unitAdapter.setListener(new UnitListAdapter.OnBookClickListener() {
            @Override
            public void onBookClick(UnitListBean.BookBean book) {
                Logger.e("----> onItemClick position "+book);
                MtaStats.trackEvent(getActivity(), "index_unit");
                Intent intent = new Intent(attachedContext, BookDetailActivity.class);
                // BookDetailActivity receives the id, name and image URL under "bookid",
                // "book_name" and "book_image".
                intent.putExtra("bookid", book.getBookId());
                intent.putExtra("book_name", book.getName());
                intent.putExtra("book_image", book.getImageUrl());
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(unitAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(attachedContext));
        loadingStateLayout = rootView.findViewById(R.id.lslState);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        // Because the list reloads on every resume, returning from BookDetailActivity fetches the
        // data again.
        super.onResume();
        /*获取单元列表数据*/
        getUnitList();
    }

    public void getUnitList() {
        Logger.d("----> getUnitList levelId " + levelId);
        // Requests the units for this level and the current user id. bindToLifecycle ties the call
        // to this fragment's lifecycle.
        RetrofitClient.getInstance().createService(ApiService.class)
                .getUnitList(levelId, SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void onSuccess(BaseBean baseBean) {
                        handleUnitList((UnitListBean) baseBean);
                    }

                    protected void handleUnitList(UnitListBean bean) {
                        // The adapter check comes first. An empty result hides the list and shows
                        // the empty icon with the server-error text, while data brings the list
                        // and content back.
                        if (unitAdapter != null) {
                            unitAdapter.setUnits(bean.getData());
                            if (unitAdapter.isEmpty()) {
                                recyclerView.setVisibility(View.GONE);
                                loadingStateLayout.showState(R.drawable.net_empty_icon,
                                        R.string.net_server_error);
                            } else {
                                recyclerView.setVisibility(View.VISIBLE);
                                loadingStateLayout.showContent();
                            }
                        }
                    }

                    @Override
                    protected void onFailure(String resultCode, String errorMsg) {
                        // On failure the list is hidden and the error state offers a click that
                        // runs getUnitList again, each retry being a new request.
                        recyclerView.setVisibility(View.GONE);
                        loadingStateLayout.showState(R.drawable.net_error_icon,
                                R.string.net_connect_error, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        getUnitList();
                                    }
                                });
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are only logged here; nothing else acts on them.
        Logger.e("---> HomeListFragment "+requestCode + " " + resultCode);
    }
}
