/*
 * Shows the user's coin balance, a seven-day check-in strip and a list of coin tasks, and lets the
 * user act on each task. onCreate builds the views, then fires the check-in and task-list
 * requests. Their callbacks fill SignDayAdapter and TaskAdapter, whose holders render each row.
 * Tapping a task's status badge either opens another screen or claims its reward; a successful
 * claim marks the task done locally and reloads the balance from the server into SettingsStore.
 * Results from the collect and present screens come back through onActivityResult, which reloads
 * the tasks or passes a home-page result back to the caller.
 */
package com.kk.kkpicbook.ui.me;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.entity.CheckInBean;
import com.kk.kkpicbook.entity.GetUserInfoBean;
import com.kk.kkpicbook.entity.TaskListBean;
import com.kk.kkpicbook.entity.TaskRewardBean;
import com.kk.kkpicbook.entity.UserBean;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.ToastUtils;
import com.kk.kkpicbook.library.widget.MultiShapeView;
import com.kk.kkpicbook.ui.main.CollectBookActivity;
import com.kk.kkpicbook.ui.widget.RewardDialog;
import com.kk.kkpicbook.ui.widget.TitleBar;
import com.kk.kkpicbook.util.ImageLoader;
import com.kk.kkpicbook.library.util.DensityUtils;
import com.kk.kkpicbook.util.SettingsStore;
import com.kk.kkpicbook.util.SoundPlayer;

import java.util.ArrayList;
import java.util.List;

public class CoinActivity extends BaseActivity {

    /**
     * Request codes passed to openActivityForResult and matched in onActivityResult; they must
     * stay distinct so the two screens' results can be told apart.
     */
    private static final int REQUEST_CODE_COLLECT = 9;
    private static final int REQUEST_CODE_PRESENT = 10;

    private TitleBar titleBar;
    private RecyclerView signRecyclerView;
    private RecyclerView taskRecyclerView;
    private SignDayAdapter signAdapter;
    private TaskAdapter taskAdapter;
    private TextView signDayView;
    private TextView coinNumberView;
    private TextView totalCoinView;
    private TextView usedCoinView;
    private SoundPlayer soundPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_coin);
        titleBar = findViewById(R.id.titleBar);
        titleBar.setTitleColor(Color.WHITE);
        titleBar.setTitle(R.string.me_coin);
        titleBar.setBackgroundColor(0xffffff);
        titleBar.setLeftButton(R.drawable.main_title_back_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "coin_back1");
                finish();
            }
        });
        // Uses the base class's statusBar builder to bind the title bar to the status-bar area
        // with dark status-bar text; the settings are applied by the final init().
        statusBar.titleBar(titleBar)
                .statusBarDarkFont(true, 0.2f)
                .navigationBarEnable(false)
                .init();
        soundPlayer = SoundPlayer.getInstance();
        // initViews must run before the two loads, because their callbacks write into signDayView,
        // signAdapter and taskAdapter, which it creates.
        initViews();
        loadSignData();
        loadTaskData();
    }

    private void initViews() {
        coinNumberView = findViewById(R.id.tvCoinNumber);
        totalCoinView = findViewById(R.id.tvTotalNumber);
        usedCoinView = findViewById(R.id.tvUsedNumber);
        // Fills the three counters from the cached user right away; if no user is cached they keep
        // their layout text until refreshCoinInfo runs after a claim.
        UserBean user = SettingsStore.getInstance().getUser();
        if (user != null) {
            coinNumberView.setText(getString(R.string.coin_now, user.getGoldAmount()));
            totalCoinView.setText(getString(R.string.coin_total, user.getGoldIncreaseTotal()));
            usedCoinView.setText(getString(R.string.coin_has_used, user.getGoldDecreaseTotal()));
        }

        signDayView = findViewById(R.id.sign_day);
        signRecyclerView = findViewById(R.id.sign_recycleview);
        // Seven columns give one row per week, matching the seven cells SignDayViewHolder draws
        // with positions 0 and 6 as the ends.
        GridLayoutManager signLayoutManager = new GridLayoutManager(this, 7);
        signRecyclerView.setLayoutManager(signLayoutManager);
        signAdapter = new SignDayAdapter();
        signRecyclerView.setAdapter(signAdapter);
        taskRecyclerView = findViewById(R.id.task_recycleview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        taskRecyclerView.setLayoutManager(linearLayoutManager);
        taskAdapter = new TaskAdapter();
        taskRecyclerView.setAdapter(taskAdapter);
    }

    private void loadSignData() {
        // Fetches check-in state for the stored user id; results arrive on the schedulers set by
        // applySchedulers, and bindToLifecycle ties the subscription to this activity. Failures
        // are ignored, leaving the strip empty and the day label unchanged.
        RetrofitClient.getInstance()
                .createService(ApiService.class)
                .checkIn(SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(new BaseObserver<CheckInBean>() {
                    @Override
                    protected void onSuccess(CheckInBean bean) {
                        signDayView.setText(getString(R.string.coin_has_sign_days, bean.getData().getConsecutiveLoginDays()));
                        signAdapter.setData(bean);
                    }

                    @Override
                    protected void onFailure(String errCode, String err) {

                    }
                });
    }

    private void loadTaskData() {
        // Also called after returning from the collect or present screens, so the list reflects
        // tasks finished there; a failure keeps the current rows.
        RetrofitClient.getInstance()
                .createService(ApiService.class)
                .getTaskList(SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(new BaseObserver<TaskListBean>() {
                    @Override
                    protected void onSuccess(TaskListBean bean) {
                        taskAdapter.setData(bean.getData());
                    }

                    @Override
                    protected void onFailure(String errCode, String err) {

                    }
                });
    }

    /**
     * Holds the reward for each check-in day plus the consecutive-day count, which decides which
     * cells appear checked and which one is enlarged.
     */
    class SignDayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private int itemWidth;
        private List<CheckInBean.DataBean.ConsecutiveRewardsBean> rewards = new ArrayList<>();
        private int checkedDays;

        public SignDayAdapter() {
            // Each cell is a seventh of the screen width after 44dp is removed, plus one pixel.
            // For example, on a 1080px screen where dp2px(44) is 132, (1080 - 132) / 7 = 135 with
            // integer division, so each cell is 136px wide.
            itemWidth = (getResources().getDisplayMetrics().widthPixels - DensityUtils.dp2px(44.0F)) / 7 + 1;
        }

        /**
         * A null bean is ignored and keeps the current data; otherwise the reward list and day
         * count are replaced together and the whole grid is redrawn.
         */
        public void setData(CheckInBean checkIn) {
            if (checkIn != null) {
                rewards = checkIn.getData().getConsecutiveRewards();
                checkedDays = checkIn.getData().getConsecutiveLoginDays();
                Logger.d("consecutiveLoginDays:" + checkedDays);
                notifyDataSetChanged();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SignDayViewHolder(LayoutInflater.from(CoinActivity.this).
                    inflate(R.layout.me_coin_sign_item, parent, false), itemWidth);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            SignDayViewHolder signHolder = (SignDayViewHolder) holder;
            signHolder.bindData(position, getItem(position), checkedDays);
        }

        /**
         * Out-of-range positions return null, which bindData treats as nothing to draw.
         */
        public CheckInBean.DataBean.ConsecutiveRewardsBean getItem(int position) {
            if (position >= 0 && position < rewards.size()) {
                return rewards.get(position);
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return rewards.size();
        }
    }

    /**
     * Renders one check-in day: the lines connecting it to its neighbours, checked or unchecked
     * styling, the coin or gift icon, and the reward amount.
     */
    class SignDayViewHolder extends RecyclerView.ViewHolder {
        private int itemWidth;

        private View leftLine;
        private View rightLine;
        private ImageView coin1View;
        private ImageView coin2View;
        private ImageView giftView;
        private TextView checkAddView;
        private TextView dayTextView;
        private LinearLayout dayLayout;

        public SignDayViewHolder(View itemView, int itemWidth) {
            super(itemView);
            leftLine = itemView.findViewById(R.id.left_line);
            rightLine = itemView.findViewById(R.id.right_line);
            coin1View = itemView.findViewById(R.id.coin1);
            coin2View = itemView.findViewById(R.id.coin2);
            giftView = itemView.findViewById(R.id.gift);
            checkAddView = itemView.findViewById(R.id.check_add);
            dayTextView = itemView.findViewById(R.id.dayText);
            dayLayout = itemView.findViewById(R.id.dayView);
            this.itemWidth = itemWidth;
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            // Forces the cell to the width computed by the adapter instead of the width from the
            // inflated layout.
            layoutParams.width = itemWidth;
            itemView.setLayoutParams(layoutParams);
        }

        public void bindData(int position, CheckInBean.DataBean.ConsecutiveRewardsBean item, int checkedDays) {
            if (item == null) {
                return;
            }
            // The first cell has no left line and the seventh has no right line, so the strip has
            // open ends.
            leftLine.setVisibility(position != 0 ? View.VISIBLE : View.INVISIBLE);
            rightLine.setVisibility(position != 6 ? View.VISIBLE : View.INVISIBLE);
            // Days are counted within a seven-day cycle. A cell is checked when checkedDays % 7
            // exceeds its position, and a count that is a multiple of 7, including 0, marks every
            // cell. For checkedDays = 10, 10 % 7 = 3, so cells 0 to 2 are checked.
            boolean checked = checkedDays % 7 > position || (checkedDays % 7 == 0 && position <= 6);
            leftLine.setBackgroundColor(getResources().getColor(checked ? R.color.color_545454 : R.color.color_f6f6f6));
            // The right line is dark only between two checked cells, using the previous day's
            // count. For checkedDays = 10, (10 - 1) % 7 = 2, so cells 0 and 1 get dark right
            // lines. For checkedDays = 0, Java's remainder gives -1, so no right line is dark.
            rightLine.setBackgroundColor(getResources().getColor((checkedDays - 1) % 7 > position ? R.color.color_545454 : R.color.color_f6f6f6));
            dayLayout.setBackground(getResources().getDrawable(checked ? R.drawable.me_coin_sign_day_bg : R.drawable.me_coin_unsign_day_bg));
            checkAddView.setTextColor(getResources().getColor(checked ? R.color.white : R.color.color_666666));

            // Selects the most recently checked day, which is drawn enlarged: cell checkedDays % 7
            // - 1, or cell 6 when the count is a multiple of 7. For example, 10 days enlarges cell
            // 2 and 14 days enlarges cell 6. Cells 0 and 1 use coin1; later cells use coin2.
            if (checkedDays % 7 - 1 == position ||
                    (checkedDays % 7 == 0 && position == 6)) {
                //最近签到的一天放大显示
                if (position < 2) {
                    coin1View.setVisibility(View.VISIBLE);
                    coin2View.setVisibility(View.GONE);
                    giftView.setVisibility(View.GONE);
                    checkAddView.setVisibility(View.VISIBLE);
                } else if (position < 6 || (checkedDays % 7 == 0 && position == 6)) {
                    coin1View.setVisibility(View.GONE);
                    coin2View.setVisibility(View.VISIBLE);
                    giftView.setVisibility(View.GONE);
                    checkAddView.setVisibility(View.VISIBLE);
                } else {
                    coin1View.setVisibility(View.GONE);
                    coin2View.setVisibility(View.GONE);
                    giftView.setVisibility(View.VISIBLE);
                    checkAddView.setVisibility(View.GONE);
                }
                // The enlarged cell is 45dp square. The other branch sets the size back to 32dp,
                // which recycled holders need because the same view may have been enlarged before.
                ViewGroup.LayoutParams layoutParams = dayLayout.getLayoutParams();
                layoutParams.width = DensityUtils.dp2px(45.0F);
                layoutParams.height = DensityUtils.dp2px(45.0F);
                dayLayout.setLayoutParams(layoutParams);
            } else {
                // Cells other than the current day hide both coins; only the seventh cell shows
                // the gift, and it hides the reward text in its place.
                coin1View.setVisibility(View.GONE);
                coin2View.setVisibility(View.GONE);
                giftView.setVisibility(position == 6 ? View.VISIBLE : View.GONE);
                checkAddView.setVisibility(position != 6 ? View.VISIBLE : View.GONE);

                ViewGroup.LayoutParams layoutParams = dayLayout.getLayoutParams();
                layoutParams.width = DensityUtils.dp2px(32.0F);
                layoutParams.height = DensityUtils.dp2px(32.0F);
                dayLayout.setLayoutParams(layoutParams);
            }
            // The reward amount and the 1-based day label are set on every bind; for example,
            // position 0 shows day 1.
            checkAddView.setText("+" + item.getRewardNum());
            dayTextView.setText(getString(R.string.coin_sign_day_txt, position + 1));
        }
    }

    /**
     * Keeps its own list of tasks. setData clears it first, so a reload replaces the rows rather
     * than appending, and a null list empties the view.
     */
    class TaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<TaskListBean.DataBean> items = new ArrayList<>();

        public void setData(List<TaskListBean.DataBean> data) {
            items.clear();
            if (data != null) {
                items.addAll(data);
            }
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TaskViewHolder(LayoutInflater.from(CoinActivity.this).
                    inflate(R.layout.me_coin_task_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TaskViewHolder taskHolder = (TaskViewHolder) holder;
            taskHolder.bind(getItem(position), position);
        }

        public TaskListBean.DataBean getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Draws one task row and handles taps on its status badge according to the task status.
     */
    class TaskViewHolder extends RecyclerView.ViewHolder {

        private final int todoTextColor = Color.parseColor("#F4C800");
        private final int doneTextColor = Color.parseColor("#333333");
        private final int completeTextColor = Color.parseColor("#999999");

        private MultiShapeView thumbView;
        private TextView titleView;
        private TextView descView;
        private TextView statusView;

        public TaskViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.thumb);
            titleView = itemView.findViewById(R.id.title);
            descView = itemView.findViewById(R.id.desc);
            statusView = itemView.findViewById(R.id.status);
        }

        public void bind(final TaskListBean.DataBean item, final int position) {
            ImageLoader.load(CoinActivity.this, thumbView, item.getIconUrl());
            titleView.setText(item.getTitle());
            descView.setText(item.getDesc());
            // The status text defaults to the reward amount, and status 2 overwrites it with the
            // completed text. Each case sets both background and text color because a recycled
            // holder keeps the previous row's styling.
            statusView.setText(getString(R.string.coin_task_add_coin, item.getRewardNum()));
            switch (item.getStatus()) {
                case 0: //未完成
                    statusView.setBackground(getResources().getDrawable(R.drawable.me_coin_task_status_todo));
                    statusView.setTextColor(todoTextColor);
                    break;
                case 1: //已完成未领取
                    statusView.setBackground(getResources().getDrawable(R.drawable.me_coin_task_status_done));
                    statusView.setTextColor(doneTextColor);
                    break;
                case 2: //已完成已领取
                    statusView.setBackground(getResources().getDrawable(R.drawable.me_coin_task_status_complete));
                    statusView.setText(R.string.coin_task_complete);
                    statusView.setTextColor(completeTextColor);
                    break;
            }
            // The listener captures this bind's item and position. It acts first, then logs an
            // analytics event chosen by row position, not by any task field; positions past 3 log
            // nothing. claimReward is asynchronous, so getStatus still reads the value from before
            // the tap: status 0 logs the plain event and any other status logs the _recive one.
            statusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTaskClick(item);

                    switch (position) {
                        case 0:
                            //阅读绘本
                            MtaStats.trackEvent(getActivityContext(), item.getStatus() == 0 ? "coin_bookreading" : "coin_bookreading_recive");
                            break;
                        case 1:
                            //录制个人声音
                            MtaStats.trackEvent(getActivityContext(), item.getStatus() == 0 ? "coin_bookrecord" : "coin_bookrecord_recive");
                            break;
                        case 2:
                            //分享绘本
                            MtaStats.trackEvent(getActivityContext(), item.getStatus() == 0 ? "coin_bookshare" : "coin_bookshare_recive");
                            break;
                        case 3:
                            MtaStats.trackEvent(getActivityContext(), item.getStatus() == 0 ? "coin_bookunit" : "coin_bookunit_recive");
                            break;
                    }
                }
            });
        }

        /**
         * Status 0 sends the user to the task's target screen and status 1 claims the reward;
         * status 2 and any other value do nothing.
         */
        private void onTaskClick(TaskListBean.DataBean task) {
            switch (task.getStatus()) {
                case 0:
                    jumpToRedirectSlot(task);
                    break;
                case 1:
                    claimReward(task);
                    break;
            }
        }

        /**
         * Claims the reward for the task's hist id. Only a response that is both successful and
         * achieved counts. In that case the task is set to status 2 in place, the list is redrawn,
         * a coin reward dialog shows the reward number, and refreshCoinInfo reloads the balance.
         * Any other response shows the server's error message.
         */
        private void claimReward(final TaskListBean.DataBean task) {
            RetrofitClient.getInstance()
                    .createService(ApiService.class)
                    .receiveTaskReward(SettingsStore.getInstance().getUserId(), task.getHistId())
                    .compose(RxTransformers.applySchedulers())
                    .compose(bindToLifecycle())
                    .subscribe(new BaseObserver<TaskRewardBean>() {
                        @Override
                        protected void onSuccess(TaskRewardBean bean) {
                            if (bean.isSuccess() && bean.getData().isIsAchieved()) {
                                task.setStatus(2);
                                taskAdapter.notifyDataSetChanged();
                                RewardDialog rewardDialog = new RewardDialog(CoinActivity.this, RewardDialog.TYPE_COIN, soundPlayer);
                                rewardDialog.setCoinCount(task.getRewardNum());
                                rewardDialog.show();
                                refreshCoinInfo();
                            } else {
                                ToastUtils.showToast(bean.getErrorMsg());
                            }
                        }

                        @Override
                        protected void onFailure(String errCode, String err) {
                            // Error codes 441 and 444 each get their own message; any other
                            // failure code is reported as a network error.
                            if ("441".equals(errCode)) {
                                ToastUtils.showToast(R.string.coin_task_reward_err_441);
                            } else if ("444".equals(errCode)) {
                                ToastUtils.showToast(R.string.coin_task_reward_err_444);
                            } else {
                                ToastUtils.showToast(R.string.net_connect_error);
                            }
                        }
                    });
        }

        /**
         * The redirect slot must not be null, since a switch on a null String throws
         * NullPointerException; unknown slots do nothing.
         */
        private void jumpToRedirectSlot(final TaskListBean.DataBean task) {
            switch (task.getRedirectSlot()) {
                case "HOME-PAGE":
                    // HOME-PAGE hands the slot back to the caller as the result and closes this
                    // screen through onBackPressed, which also logs coin_back2.
                    Intent intent = new Intent();
                    intent.putExtra("task_slot", task.getRedirectSlot());
                    setResult(RESULT_OK, intent);
                    onBackPressed();
                    break;
                case "COLLECT-PAGE":
                    // The two other slots open their screens for a result, which onActivityResult
                    // handles.
                    openActivityForResult(CollectBookActivity.class, REQUEST_CODE_COLLECT);
                    break;
                case "PRESENT-PAGE":
                    openActivityForResult(SendBookActivity.class, REQUEST_CODE_PRESENT);
                    break;
            }
        }
    }

    /**
     * Fetches the user from the server, saves it to SettingsStore and reads it back, then
     * refreshes the three counters with the same strings initViews uses. A null data field or a
     * failure leaves the counters as they are.
     */
    private void refreshCoinInfo() {
        RetrofitClient.getInstance()
                .createService(ApiService.class)
                .getUserInfo(SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(new BaseObserver<GetUserInfoBean>() {
                    @Override
                    protected void onSuccess(GetUserInfoBean bean) {
                        if (bean.getData() != null) {
                            SettingsStore.getInstance().saveUser(bean.getData());
                            UserBean user = SettingsStore.getInstance().getUser();
                            coinNumberView.setText(getString(R.string.coin_now, user.getGoldAmount()));
                            totalCoinView.setText(getString(R.string.coin_total, user.getGoldIncreaseTotal()));
                            usedCoinView.setText(getString(R.string.coin_has_used, user.getGoldDecreaseTotal()));
                        }
                    }

                    @Override
                    protected void onFailure(String errCode, String err) {

                    }
                });
    }

    /**
     * Only RESULT_OK results are handled; a cancelled return changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_COLLECT:
                    loadTaskData();
                    break;
                case REQUEST_CODE_PRESENT:
                    // When the present screen asks to go home, this screen returns the same
                    // HOME-PAGE result as a home-page task and finishes. Otherwise the tasks are
                    // reloaded, since one may have been completed there.
                    if (data != null && data.getBooleanExtra("go_home", false)) {
                        Intent intent = new Intent();
                        intent.putExtra("task_slot", "HOME-PAGE");
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        loadTaskData();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Logs a back event separate from the title-bar button, which uses coin_back1 and calls finish
     * directly. System back and the HOME-PAGE task path both arrive here.
     */
    @Override
    public void onBackPressed() {
        MtaStats.trackEvent(getActivityContext(), "coin_back2");
        super.onBackPressed();
    }
}
