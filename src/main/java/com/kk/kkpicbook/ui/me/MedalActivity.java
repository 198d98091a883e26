/*
 * Shows the user's medals screen: a header with portrait, nickname and acquired medal count from
 * the stored user, plus a three-column medal grid loaded from the server. Tapping a medal requests
 * its details, copies them onto that MedalBean and shows them in one reused detail dialog. The
 * dialog's action sets RESULT_OK and leaves through onBackPressed. Requests are tied to the
 * activity lifecycle, and failures are silently ignored.
 */
package com.kk.kkpicbook.ui.me;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.GetMedalInfoBean;
import com.kk.kkpicbook.entity.MedalBean;
import com.kk.kkpicbook.entity.MineMedalsBean;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.widget.MultiShapeView;
import com.kk.kkpicbook.ui.me.adapter.MedalAdapter;
import com.kk.kkpicbook.ui.widget.MedalDetailDialog;
import com.kk.kkpicbook.ui.widget.TitleBar;
import com.kk.kkpicbook.util.ImageLoader;
import com.kk.kkpicbook.util.KeyboardUtils;
import com.kk.kkpicbook.util.SettingsStore;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>我的勋章
 *
 */

public class MedalActivity extends BaseActivity{

    private TitleBar titleBar;

    //头像
    private MultiShapeView portraitView;
    //姓名
    private TextView nameView;
    //获得勋章的数量
    private TextView medalCountView;
    //勋章
    private RecyclerView medalList;

    private MedalAdapter adapter;

    //勋章点击详情
    private MedalDetailDialog medalDialog;

    /**
     * The adapter receives this list at construction and is later filled through setData.
     */
    private List<MedalBean> medals = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medal);

        titleBar = (TitleBar) findViewById(R.id.titleBar);
        // White title and back icon on a transparent bar.
        titleBar.setTitleColor(Color.WHITE);
        titleBar.setTitle(R.string.me_medal);
        titleBar.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
        titleBar.setLeftButton(R.drawable.main_title_back_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button calls finish() directly rather than onBackPressed, so it logs only
                // "medal_back1", never "medal_back2".
                MtaStats.trackEvent(getActivityContext(), "medal_back1");
                finish();
            }
        });
        statusBar.titleBar(titleBar).statusBarDarkFont(true,0.2f).keyboardEnable(false).init();

        initViews();

        initExtra();

        loadMedals();
    }

    private void initViews(){
        portraitView = (MultiShapeView) findViewById(R.id.msvPortrait);
        portraitView.setImageResource(R.drawable.main_home_portrait_default);
        nameView = (TextView) findViewById(R.id.tvName);
        medalCountView = (TextView) findViewById(R.id.tvHasNumber);
        medalList = (RecyclerView) findViewById(R.id.rvList);
        adapter = new MedalAdapter(this,medals);
        // Section rows span all 3 columns and medals take 1 each. For example, a section followed
        // by five medals gives one full-width row, then rows of 3 and 2.
        GridLayoutManager manager = new GridLayoutManager(this,3);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if(adapter.isSectionAt(position)){
                    return 3;
                }
                return 1;
            }
        });
        medalList.setLayoutManager(manager);
        medalList.setAdapter(adapter);
        // With a fixed size, the RecyclerView is not re-measured when the adapter's contents
        // change.
        medalList.setHasFixedSize(true);

        adapter.setOnMedalClickListener(new MedalAdapter.OnMedalClickListener() {
            @Override
            public void onMedalClick(MedalBean bean) {
                MtaStats.trackEvent(getActivityContext(), "medal_detail");
                loadMedalDetail(bean);
            }
        });

        // The header uses the locally stored user, so the count shown is the stored acquired
        // number, not one derived from the loaded list.
        ImageLoader.loadRgb565(this,portraitView, KeyboardUtils.getSizedImageUrl(SettingsStore.getInstance().getUser().getPortrait(),90), R.drawable.main_home_portrait_default);
        portraitView.setBackgroundResource(R.drawable.common_portrait_round_bg);
        nameView.setText(String.valueOf(SettingsStore.getInstance().getUser().getNickname()));
        medalCountView.setText(getString(R.string.me_medal_has, SettingsStore.getInstance().getUser().getMedalAcquiredNum()));
    }

    //加载用户的勋章列表
    private void loadMedals(){
        // A failed load leaves the grid empty with no message, because onFailure is empty.
        RetrofitClient.getInstance().createService(ApiService.class).getMineMedals(SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.<MineMedalsBean>applySchedulers()).compose(this.<MineMedalsBean>bindToLifecycle())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void onSuccess(BaseBean bean) {
                        handleBean((MineMedalsBean)bean);
                    }

                    @Override
                    protected void onFailure(String code, String message) {

                    }

                    protected void handleBean(MineMedalsBean bean){
                        adapter.setData(bean);
                    }
                });
    }

    //加载勋章的详情
    private void loadMedalDetail(final MedalBean medal){
        // The MedalBean is final so the observer can fill it in once the detail arrives.
        RetrofitClient.getInstance().createService(ApiService.class).getMedalInfo(medal.getMedalId(),SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.<GetMedalInfoBean>applySchedulers()).compose(this.<GetMedalInfoBean>bindToLifecycle())
                .subscribe(new BaseObserver() {

                    @Override
                    protected void onSuccess(BaseBean bean) {
                        handleBean((GetMedalInfoBean)bean);
                    }

                    @Override
                    protected void onFailure(String code, String message) {

                    }

                    protected void handleBean(GetMedalInfoBean bean){
                        // A response arriving after the activity began finishing is dropped, so no
                        // dialog opens on a closing screen.
                        if(isFinishing())
                            return;

                        // Detail fields are written onto the same bean the adapter passed to the
                        // click listener, and that bean is then shown.
                        medal.setConditionUnitId(bean.getData().getConditionUnitId());
                        medal.setConditionUnitName(bean.getData().getConditionUnitName());
                        medal.setDetailIconUrl(bean.getData().getDetailIconUrl());
                        medal.setUnlockDate(bean.getData().getUnlockDate());
                        medal.setUnlockRate(bean.getData().getUnlockRate());
                        medal.setStatus(bean.getData().getStatus());

                        showMedalDialog(medal);
                    }
                });
    }

    //弹出勋章详情
    private synchronized void showMedalDialog(MedalBean medal){
        if(isFinishing())
            return;
        // One dialog instance is reused. It is built on the first call; later calls refill it with
        // setMedal, which shows it again. A result that arrives while it is showing is ignored.
        if(medalDialog==null) {
            medalDialog = new MedalDetailDialog(this, medal);
            medalDialog.setActionListener(new MedalDetailDialog.MedalDetailListener() {
                @Override
                public void onActionClick() {
                    // RESULT_OK lets the caller know the action was chosen; going through
                    // onBackPressed also logs "medal_back2".
                    MedalActivity.this.setResult(RESULT_OK);
                    MedalActivity.this.onBackPressed();
                }
            });
            medalDialog.show();
        } else if(!medalDialog.isShowing()){
            medalDialog.setMedal(medal);
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before destruction so its window does not outlive the activity.
        if (medalDialog != null) {
            medalDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Logged for the system back key and for the dialog action, but not for the title bar's
        // back button.
        MtaStats.trackEvent(getActivityContext(), "medal_back2");
        super.onBackPressed();
    }

    private void initExtra(){
    }
}
