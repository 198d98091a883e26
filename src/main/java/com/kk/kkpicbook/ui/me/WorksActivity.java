/*
 * Lists the current user's works in a RecyclerView, with loading, empty and error states shown by
 * a LoadingStateLayout. Tapping an item opens WorksPlayActivity with its book id, history id and
 * repeat score. Long-pressing shows a one-item MenuDialog at the last touch point, and choosing it
 * deletes the work on the server and removes its row. Sharing fetches the repeat reward, loads
 * config and opens ShareDialog2; a successful share posts a REPEAT_SHARE. selectedWork carries the
 * chosen item through these asynchronous steps, and deleteDialog doubles as the progress indicator
 * for deletion and the reward fetch.
 */
package com.kk.kkpicbook.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.ConfigGsonBean;
import com.kk.kkpicbook.entity.MyWorkListBean;
import com.kk.kkpicbook.entity.RepeatRewardBean;
import com.kk.kkpicbook.entity.ShareResCommitBean;
import com.kk.kkpicbook.entity.WorkBean;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.ToastUtils;
import com.kk.kkpicbook.ui.me.adapter.WorkAdapter;
import com.kk.kkpicbook.ui.widget.LoadingDialog;
import com.kk.kkpicbook.ui.widget.LoadingStateLayout;
import com.kk.kkpicbook.ui.widget.MenuDialog;
import com.kk.kkpicbook.ui.widget.ShareDialog2;
import com.kk.kkpicbook.ui.widget.TitleBar;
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

/**
 * 我的创作
 */
public class WorksActivity extends BaseActivity {
    private TitleBar titleBar;
    private RecyclerView listView;
    private WorkAdapter worksAdapter;
    /**
     * Set on every long press or share and read later by callbacks, so they act on the most recent
     * selection.
     */
    private WorkBean selectedWork;
    private LoadingStateLayout loadingState;
    /**
     * Repeat-share reward from the latest reward response, stored before the share dialog opens.
     */
    private int rewardScore;
    /**
     * Window coordinates of the last ACTION_DOWN, recorded in dispatchTouchEvent and used to place
     * the long-press menu.
     */
    private int touchX;
    private int touchY;
    /**
     * Created once in bindViews with the "deleting" text. It is also shown while shareWork fetches
     * the reward.
     */
    private LoadingDialog deleteDialog;

    private SoundPlayer soundPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_work);
        titleBar = findViewById(R.id.titleBar);
        titleBar.setTitle(R.string.me_my_work);
        titleBar.setLeftButton(R.drawable.title_bar_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "userFeedback_back1");
                finish();
            }
        });
        statusBar.titleBar(titleBar).statusBarDarkFont(true, 0.2f).navigationBarEnable(false).init();
        soundPlayer = SoundPlayer.getInstance();
        bindViews();
        // Needs worksAdapter, which bindViews creates.
        setItemListener();
        // Needs loadingState from bindViews, since the first step shows the loading state.
        loadWorks();
    }

    private void bindViews() {
        listView = findViewById(R.id.rvList);
        worksAdapter = new WorkAdapter(this);
        listView.setAdapter(worksAdapter);
        // A default LinearLayoutManager lays the works out as a vertical list.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(linearLayoutManager);
        loadingState = findViewById(R.id.lslState);
        deleteDialog = new LoadingDialog(this, getString(R.string.work_delete_ing));
    }

    @Override
    protected void onResume() {
        super.onResume();
        KeyboardUtils.hideSoftInput(this, titleBar.getWindowToken());
    }

    private void setItemListener() {
        worksAdapter.setOnWorkClickListener(new WorkAdapter.OnWorkClickListener() {
            @Override
            public void onWorkLongClick(WorkBean work, final int position) {
                MtaStats.trackEvent(getActivityContext(), "myWork_leftSlide");
                selectedWork = work;
                final MenuDialog menuDialog = new MenuDialog(WorksActivity.this,
                        new String[]{"\u5220\u9664"}, touchX, touchY, true);
                menuDialog.show();
                menuDialog.setItemListener(new MenuDialog.MenuItemListener() {
                    @Override
                    public void onItemSelected(int which) {
                        MtaStats.trackEvent(getActivityContext(), "myWork_delete");
                        deleteWork(selectedWork.getHistId(), position);
                    }
                });
            }
            @Override
            public void onShare(WorkBean work) {
                MtaStats.trackEvent(getActivityContext(), "myWork_share");
                selectedWork = work;
                shareWork();
            }
            @Override
            public void onWorkClick(WorkBean work) {
                MtaStats.trackEvent(getActivityContext(), "myWork_play");
                Intent intent = new Intent(WorksActivity.this, WorksPlayActivity.class);
                intent.putExtra("bookid", work.getBookId());
                intent.putExtra("histId", work.getHistId());
                // The repeat score travels as "score", which the end page later puts into the
                // share link.
                intent.putExtra("score", work.getRepeatScore());
                startActivity(intent);
            }
        });
    }

    /**
     * Shows loading, then fetches the user's works. A null response, null data or empty list hides
     * the list and shows the empty state. Otherwise the list is shown and the adapter receives the
     * data. On failure the list is hidden and an error state appears, whose tap calls loadWorks
     * again, starting over from the loading state.
     */
    private void loadWorks() {
        loadingState.showLoading();
        RetrofitClient.getInstance().createService(ApiService.class).getMyWorks(SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.<MyWorkListBean>applySchedulers())
                .compose(this.<MyWorkListBean>bindToLifecycle())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void onSuccess(BaseBean bean) {
                        handleBean((MyWorkListBean)bean);
                    }

                    protected void handleBean(MyWorkListBean bean) {
                        if (bean == null || bean.getData() == null || bean.getData().isEmpty()) {
                            listView.setVisibility(View.GONE);
                            loadingState.showState(R.drawable.net_empty_icon, R.string.net_work_empty);
                        } else {
                            listView.setVisibility(View.VISIBLE);
                            loadingState.showContent();
                            worksAdapter.setWorks(bean.getData());
                        }
                    }
                    @Override
                    protected void onFailure(String errCode, String msg) {
                        listView.setVisibility(View.GONE);
                        loadingState.showState(R.drawable.net_error_icon, R.string.net_connect_error, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadWorks();
                            }
                        });
                    }
                });
    }

    /**
     * The dialog blocks input while the request runs and is dismissed on both outcomes. On success
     * the row at position is removed locally, with no reload. For example, deleting the third item
     * removes adapter position 2.
     */
    private void deleteWork(long histId, final int position) {
        deleteDialog.show();
        RetrofitClient.getInstance().createService(ApiService.class).deleteWork(histId, SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.<BaseBean>applySchedulers())
                .compose(this.<BaseBean>bindToLifecycle())
                .subscribe(new BaseObserver<BaseBean>() {
                    @Override
                    protected void onSuccess(BaseBean bean) {
                        deleteDialog.dismiss();
                        worksAdapter.removeWork(position);
                        ToastUtils.showToast(R.string.work_delete_suc);
                    }

                    @Override
                    protected void onFailure(String errCode, String msg) {
                        deleteDialog.dismiss();
                        ToastUtils.showToast(R.string.work_delete_failed);
                    }
                });
    }

    /**
     * Reuses deleteDialog as a progress indicator while the reward for selectedWork is fetched. On
     * success it stores the reward and loads config. It then builds the share link from the work's
     * book id, history id, name and repeat score and opens ShareDialog2. On failure it only
     * dismisses the dialog, so no share dialog appears.
     */
    private void shareWork() {
        deleteDialog.show();
        RetrofitClient.getInstance().createService(ApiService.class).getRepeatReward(selectedWork.getHistId())
                .compose(RxTransformers.<RepeatRewardBean>applySchedulers())
                .compose(this.<RepeatRewardBean>bindToLifecycle())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void onSuccess(BaseBean bean) {
                        handleBean((RepeatRewardBean)bean);
                    }

                    protected void handleBean(RepeatRewardBean bean) {
                        deleteDialog.dismiss();
                        rewardScore = bean.getData().getRepeatedSharedReward();
                        SettingsStore.getInstance().loadConfig(WorksActivity.this, new SettingsStore.ConfigCallback() {
                            @Override
                            public void onConfigLoaded(HashMap<String, ConfigGsonBean.DataBean.ConfigInfoListBean> configMap) {
                                String shareRedirectUrl = UrlBuilder.buildDetailUrl(configMap.get("shareRedirectUrl").getConfigValue(),
                                        selectedWork.getBookId(), selectedWork.getHistId(), selectedWork.getBookName(), selectedWork.getRepeatScore());
                                UMWeb shareObj = new UMWeb(shareRedirectUrl);
                                shareObj.setTitle(getString(R.string.work_share_title, SettingsStore.getInstance().getUser().getNickname(),
                                        selectedWork.getBookName()));
                                shareObj.setThumb(new UMImage(WorksActivity.this, selectedWork.getBookImageUrl()));
                                shareObj.setDescription(getString(R.string.work_share_desc,
                                        SettingsStore.getInstance().getUser().getRegistDays(),
                                        SettingsStore.getInstance().getUser().getBookRepeatedNumber()));
                                new ShareDialog2(WorksActivity.this, shareObj, shareListener).show();
                            }
                        });
                    }
                    @Override
                    protected void onFailure(String errCode, String msg) {
                        deleteDialog.dismiss();
                    }
                });
    }

    /**
     * Reports a repeat share of selectedWork's book for the current user. On success the toast
     * points to tasks when canReward is true. Unlike the end page, it does not refetch the reward.
     * Failures are silent.
     */
    private void reportShareReward() {
        RetrofitClient.getInstance().createService(ApiService.class)
                .shareBook(selectedWork.getBookId(), "REPEAT_SHARE", SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.<ShareResCommitBean>applySchedulers())
                .compose(this.<ShareResCommitBean>bindToLifecycle())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void onSuccess(BaseBean bean) {
                        handleBean((ShareResCommitBean) bean);
                    }

                    protected void handleBean(ShareResCommitBean res) {
                        ToastUtils.showToast(res.getData().isCanReward()
                                ? R.string.share_success_go_task : R.string.share_success);
                    }
                    @Override
                    protected void onFailure(String errCode, String msg) {
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the Umeng share SDK so shares finished in another app reach
        // shareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shareListener != null) {
            shareListener = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Records the press position before normal dispatch, so it is already stored when the
        // adapter's long-click callback opens the menu. super is always called, so touch handling
        // is unchanged.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = (int)ev.getX();
            touchY = (int)ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        MtaStats.trackEvent(getActivityContext(), "userFeedback_back2");
        super.onBackPressed();
    }

    /**
     * Only onResult reaches the server, via reportShareReward. Errors toast the throwable's text,
     * cancel shows a fixed message, and onStart does nothing.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            reportShareReward();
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
