/*
 * Shows one unit of picture books. The unit comes from intent extras, its detail is fetched from
 * the API on every resume, and its books fill a two-column grid. A header with medal, progress bar
 * and detail text is bound in one of three states: locked, basic or senior. The bottom button
 * first posts an unlock request whose success reloads the detail; in the senior state the same
 * button is rebound to open the unit report. Tapping the medal fetches medal info into the shared
 * medal object and shows a dialog, and every request is bound to the activity lifecycle.
 */
package com.kk.kkpicbook.ui.bookdetail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.util.ImageLoader;
import com.kk.kkpicbook.util.KeyboardUtils;
import com.kk.kkpicbook.util.SettingsStore;
import com.kk.kkpicbook.util.SoundPlayer;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.BookBean;
import com.kk.kkpicbook.entity.GetMedalInfoBean;
import com.kk.kkpicbook.entity.MedalBean;
import com.kk.kkpicbook.entity.UnitBean;
import com.kk.kkpicbook.entity.UnitDetailBean;
import com.kk.kkpicbook.entity.UnitUnlockBean;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.ToastUtils;
import com.kk.kkpicbook.library.widget.RoundedProgressBar;
import com.kk.kkpicbook.ui.widget.LoadingDialog;
import com.kk.kkpicbook.ui.widget.LoadingStateLayout;
import com.kk.kkpicbook.ui.widget.MedalDetailDialog;
import com.kk.kkpicbook.ui.widget.RewardDialog;
import com.kk.kkpicbook.ui.widget.TitleBar;

public class UnitActivity extends BaseActivity {
    private TitleBar titleBar;
    private LoadingStateLayout loadingState;
    private RecyclerView bookList;
    private BookListAdapter adapter;
    /**
     * The unit to load. It is taken from unitBean when present, otherwise from the "unit_id"
     * extra, with 1 as its default.
     */
    private int unitId;
    private String unitName = "";
    private RoundedProgressBar progressBar;
    private ImageView medalImage, medalHighImage;
    private TextView detailText, hasNumberText, totalNumberText;
    private LinearLayout numberLayout;
    private LoadingDialog loadingDialog;
    private LinearLayout bottomLayout;
    private FrameLayout bottomButton;
    private TextView bottomButtonText;
    /**
     * Latest detail reply. The medal animation's end callback reads this field rather than its own
     * argument, so it binds whichever reply is newest when it fires.
     */
    private UnitDetailBean unitDetail;
    /**
     * Built once from the first detail reply, holding only id and name, and filled in place by
     * loadMedalInfo. It stays null until that first reply, so a medal tap before then does
     * nothing.
     */
    private MedalBean medal;
    private MedalDetailDialog medalDialog;
    /**
     * Null when the caller passed only the "unit_id" and "unit_name" extras. When it is set, it
     * drives the header before the first network reply and is marked unlocked after a successful
     * unlock.
     */
    private UnitBean unitBean;
    private SoundPlayer soundPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_list);
        // A serialized UnitBean takes precedence, and the separate id and name extras are the
        // fallback.
        if (getIntent() != null) {
            unitBean = (UnitBean) getIntent().getSerializableExtra("unit");
            if (unitBean == null) {
                unitId = getIntent().getIntExtra("unit_id", 1);
                unitName = getIntent().getStringExtra("unit_name");
            } else {
                unitId = unitBean.getUnitId();
                unitName = unitBean.getUnitName();
            }
        }
        titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setTitle(unitName);
        titleBar.setLeftButton(R.drawable.title_bar_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "unit_back1");
                finish();
            }
        });
        statusBar.titleBar(titleBar).statusBarDarkFont(true, 0.2f).navigationBarEnable(false).init();
        soundPlayer = SoundPlayer.getInstance();
        loadingDialog = new LoadingDialog(this, getString(R.string.net_loading));
        initViews();
    }

    private void initViews() {
        bookList = (RecyclerView) findViewById(R.id.rvList);
        adapter = new BookListAdapter(this);
        adapter.setOnBookClickListener(new BookListAdapter.OnBookClickListener() {
            @Override
            public void onBookClick(BookBean book) {
                MtaStats.trackEvent(getActivityContext(), "unit_book");
                Intent intent = new Intent(UnitActivity.this, BookDetailActivity.class);
                intent.putExtra("bookid", book.getBookId());
                intent.putExtra("book_name", book.getName());
                intent.putExtra("book_image", book.getImageUrl());
                startActivity(intent);
                // The result is set to OK whenever a book is opened from here, as it is after a
                // successful unlock.
                setResult(RESULT_OK);
            }
        });
        bookList.setAdapter(adapter);
        bookList.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        bookList.setLayoutManager(layoutManager);
        loadingState = (LoadingStateLayout) findViewById(R.id.lslState);
        progressBar = (RoundedProgressBar) findViewById(R.id.rpbProgress);
        medalImage = (ImageView) findViewById(R.id.ivMedal);
        medalHighImage = (ImageView) findViewById(R.id.ivMedalHigh);
        detailText = (TextView) findViewById(R.id.tvDetail);
        numberLayout = (LinearLayout) findViewById(R.id.llNumber);
        hasNumberText = (TextView) findViewById(R.id.tvHasNumber);
        totalNumberText = (TextView) findViewById(R.id.tvTotalNumber);
        bottomLayout = (LinearLayout) findViewById(R.id.llBottom);
        bottomButton = (FrameLayout) findViewById(R.id.flBottom);
        bottomButtonText = (TextView) findViewById(R.id.tvBottomBtn);
        // The default action is unlocking. bindUnitDetail replaces this listener with the report
        // action once the unit reaches the senior state.
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MtaStats.trackEvent(getActivityContext(), "unit_unlock");
                unlockUnit();
            }
        });
        medalImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MtaStats.trackEvent(getActivityContext(), "unit_medalDetail");
                loadMedalInfo();
            }
        });
        // Shows the locked or unlocked header right away from the passed UnitBean, before
        // loadUnitDetail's reply arrives. Without a UnitBean the header waits for that reply.
        if(unitBean!=null){
            titleBar.setTitle(unitBean.getUnitName());
            if(unitBean.isLocked()) {
                showLockedState(unitBean.getBookAmount(),unitBean.getGoldAmount());
            }else{
                bottomLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MtaStats.trackEvent(getActivityContext(), "unit_back2");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The unlock reply is dropped at destroy, so its dialog is closed here.
        loadingDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on each resume, so progress made in a book opened from this screen shows up on
        // return.
        loadUnitDetail();
    }

    /**
     * Sends an unlock request for this unit and the stored user id. The loading dialog is made
     * non-cancelable, so it stays up until success, failure or onDestroy dismisses it.
     */
    private void unlockUnit() {
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        RetrofitClient.getInstance().createService(ApiService.class)
                .unlockUnit(unitId, SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void onSuccess(BaseBean bean) {
                        handleBean((UnitUnlockBean) bean);
                    }

                    protected void handleBean(UnitUnlockBean bean) {
                        loadingDialog.dismiss();
                        // On success the unlocked state is applied locally and through a fresh
                        // detail load, and the bottom bar is hidden because there is nothing left
                        // to unlock.
                        if (bean.getData().isUnLock()) {
                            if(unitBean != null){
                                unitBean.setLocked(false);
                            }
                            loadUnitDetail();
                            bottomLayout.setVisibility(View.GONE);
                            ToastUtils.showToast(R.string.book_list_unlock_toast,Toast.LENGTH_SHORT);
                            setResult(RESULT_OK);
                        } else {
                            ToastUtils.showToast(getString(R.string.book_list_unlock_failed, bean.getData().getGoldOwe()),Toast.LENGTH_SHORT);
                            bottomButton.setBackgroundResource(R.drawable.book_list_btn_disable);
                            bottomButtonText.setText(R.string.book_list_coin_lack);
                        }
                    }

                    @Override
                    protected void onFailure(String code, String message) {
                        ToastUtils.showToast(R.string.net_connect_error,Toast.LENGTH_SHORT);
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Fetches the unit detail. The reply shows the content and fills the adapter first, creates
     * the medal once, and then binds the header. A failure hides the list and shows an error state
     * whose click calls this method again, with no retry limit.
     */
    private void loadUnitDetail() {
        RetrofitClient.getInstance().createService(ApiService.class)
                .getUnitDetail(unitId, SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void onSuccess(BaseBean bean) {
                        handleBean((UnitDetailBean) bean);
                    }

                    protected void handleBean(UnitDetailBean bean) {
                        loadingState.showContent();
                        bookList.setVisibility(View.VISIBLE);
                        unitDetail = bean;
                        adapter.setData(bean);
                        if (medal == null) {
                            medal = new MedalBean();
                            medal.setMedalId(bean.getData().getMedalId());
                            medal.setName(bean.getData().getMedalName());
                        }
                        // Branches in order: an empty book list shows the server error state; a
                        // non-empty locked list shows the locked header with the locked-book count
                        // and the reply's gold amount; otherwise the progress header is bound by
                        // bindUnitDetail.
                        if (adapter.isEmpty()) {
                            loadingState.showState(R.drawable.net_empty_icon,R.string.net_server_error);
                        } else if(bean.getData().getLockedList()!=null && bean.getData().getLockedList().size()>0){
                            ImageLoader.loadWithPlaceholderAndError(UnitActivity.this,medalImage,bean.getData().getMedalIconUrl(),R.drawable.main_home_medal_default,R.drawable.main_home_medal_default);
                            showLockedState(bean.getData().getLockedList().size(), bean.getData().getGoldAmount());
                        } else {
                            bindUnitDetail(bean);
                        }
                    }

                    @Override
                    protected void onFailure(String code, String message) {
                        bookList.setVisibility(View.GONE);
                        loadingState.showState(R.drawable.net_error_icon,R.string.net_connect_error, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadUnitDetail();
                            }
                        });
                    }
                });
    }

    /**
     * 加载里程碑信息
     */
    private void loadMedalInfo() {
        // Needs the medal id taken from the first detail reply, so a tap before that reply is
        // ignored.
        if (medal == null) {
            return;
        }
        RetrofitClient.getInstance().createService(ApiService.class)
                .getMedalInfo(medal.getMedalId(), SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void onSuccess(BaseBean bean) {
                        handleBean((GetMedalInfoBean) bean);
                    }

                    protected void handleBean(GetMedalInfoBean bean) {
                        if (isFinishing()) {
                            return;
                        }
                        // The fields are copied onto the shared medal object, so the dialog and
                        // later taps see the latest info. The isFinishing guard above skips all of
                        // this once the activity is finishing.
                        medal.setConditionUnitId(bean.getData().getConditionUnitId());
                        medal.setConditionUnitName(bean.getData().getConditionUnitName());
                        medal.setDetailIconUrl(bean.getData().getDetailIconUrl());
                        medal.setUnlockDate(bean.getData().getUnlockDate());
                        medal.setUnlockRate(bean.getData().getUnlockRate());
                        medal.setStatus(bean.getData().getStatus());
                        showMedalDialog(medal);
                    }

                    @Override
                    protected void onFailure(String code, String message) {
                        ToastUtils.showToast(R.string.net_connect_error, Toast.LENGTH_SHORT);
                    }
                });
    }

    private synchronized void showMedalDialog(MedalBean medal) {
        if (isFinishing())
            return;
        // The first call creates and shows the dialog. Later calls pass the new medal to it while
        // it is hidden, and setMedal shows it again.
        if (medalDialog == null) {
            medalDialog = new MedalDetailDialog(this, medal, unitId);
            medalDialog.show();
        } else if (!medalDialog.isShowing()) {
            medalDialog.setMedal(medal);
        }
    }

    /**
     * Binds the locked header. It hides the senior overlay, darkens the detail text from character
     * index 3 to the end, and picks the button look by comparing the user's stored gold with
     * coinNumber. For example, 80 gold against a cost of 100 gives the disabled look and coin-lack
     * text, while 100 gold gives the selector and shows the cost. Only the look and text change;
     * the click still calls unlockUnit.
     */
    private void showLockedState(int bookNumber, int coinNumber) {
        medalHighImage.setVisibility(View.INVISIBLE);
        String detail = getString(R.string.book_list_lock_number, bookNumber);
        SpannableString spanStr = new SpannableString(detail);
        spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#151515")), 3, detail.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        detailText.setText(spanStr);
        if (SettingsStore.getInstance().getUser().getGoldAmount() < coinNumber) {
            bottomButton.setBackgroundResource(R.drawable.book_list_btn_disable);
            bottomButtonText.setText(R.string.book_list_coin_lack);
        } else {
            bottomButton.setBackgroundResource(R.drawable.book_list_btn_selector);
            bottomButtonText.setText(getString(R.string.book_list_unlock, coinNumber));
        }
    }

    private void bindUnitDetail(final UnitDetailBean bean) {
        if (bean == null || bean.getData() == null) {
            return;
        }
        // When the reply asks for a report, the medal spins 500 ms around the Y axis from 0 to
        // -360 degrees. Only when the spin ends is the icon rebound from unitDetail and the reward
        // dialog shown; otherwise the icon is bound at once.
        if (bean.getData().isNeedReported()) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(medalImage, "rotationY", 0f, -360f);
            anim.setDuration(500);
            anim.start();
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (isFinishing()) {
                        return;
                    }
                    bindMedalIcon(unitDetail);
                    new RewardDialog(UnitActivity.this, RewardDialog.TYPE_REPORT, soundPlayer).show();
                }
            });
        } else {
            bindMedalIcon(bean);
        }
        int listenCount = bean.getData().getListenedCount();
        int readCount = bean.getData().getRepeatedCount();
        int bookCount = bean.getData().getTotalCount();
        // Basic level applies while any book is not yet listened to or repeated, or when the unit
        // has no books. The negation means the senior branch always has a bookCount of at least 1,
        // which keeps its division by totalScore away from zero.
        if (listenCount < bookCount || readCount < bookCount || bookCount <= 0) {// 基础等级
            // Each book counts twice, once for listening and once for repeating. For example, 5
            // books with 3 listened and 2 repeated give (3+2)*100/10 = 50, and the header shows 5
            // of 10. A bookCount of 0 yields 0 instead of dividing by zero.
            int progress = bookCount == 0 ? 0 : (listenCount + readCount) * 100 / (bookCount + bookCount);
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.book_list_progress_basic));
            progressBar.setProgress(progress);
            numberLayout.setVisibility(View.VISIBLE);
            hasNumberText.setText(String.valueOf(listenCount + readCount));
            totalNumberText.setText(getString(R.string.book_list_total, bookCount * 2));
            String detail = getString(R.string.book_list_unlock_detail, bookCount, listenCount, readCount);
            SpannableString spanStr = new SpannableString(detail);
            // The span offsets are computed from the digit counts, so each number stays dark
            // whatever its length. For example, a bookCount of 5 and a listenCount of 3 give spans
            // [3,4), [7,8) and one from 10 to the end.
            spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#151515")), 3, 3 + String.valueOf(bookCount).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#151515")), 6 + String.valueOf(bookCount).length(), 6 + String.valueOf(bookCount).length() + String.valueOf(listenCount).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#151515")), 9 + String.valueOf(bookCount).length() + String.valueOf(listenCount).length(), detail.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            detailText.setText(spanStr);
            bottomLayout.setVisibility(View.GONE);
        } else {//提升到高级
            // Senior score: star counts from KeyboardUtils.getStarCount are summed over the
            // unlocked books and set against bookCount*3. For example, 4 books with 3, 2, 3 and 1
            // stars give 9 of 12, so progress is 75. A null unlocked list gives a score of 0.
            int totalScore = bookCount * 3;
            int unitScore = 0;
            if (bean.getData().getUnLockedList() != null) {
                for (BookBean book : bean.getData().getUnLockedList()) {
                    unitScore = unitScore + KeyboardUtils.getStarCount(book.getScore());
                }
            }
            int progress = unitScore * 100 / totalScore;
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.book_list_progress_senior));
            progressBar.setProgress(progress);
            numberLayout.setVisibility(View.VISIBLE);
            hasNumberText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.book_list_progress_star, 0, 0, 0);
            hasNumberText.setText(String.valueOf(unitScore));
            totalNumberText.setText(getString(R.string.book_list_total, totalScore));
            // A score at or above the total shows the all-stars text; anything lower shows the
            // to-senior text.
            if (unitScore >= totalScore) {
                detailText.setText(R.string.book_list_all_stars);
            } else {
                detailText.setText(R.string.book_list_to_senior);
            }

            bottomLayout.setVisibility(View.VISIBLE);
            bottomButton.setEnabled(true);
            // Replaces the unlock listener set in initViews, so from here on the bottom button
            // opens the report for this unit.
            bottomButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MtaStats.trackEvent(getActivityContext(), "unit_unitReadingReport");
                    Intent intent = new Intent(UnitActivity.this, UnitReportActivity.class);
                    intent.putExtra("unit_id", unitId);
                    startActivity(intent);
                }
            });
            bottomButtonText.setText(R.string.book_list_to_report);
            bottomButtonText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.book_list_icon_report, 0, 0, 0);
        }
    }

    /**
     * The icon is always loaded from the reply's URL, with the default medal as both placeholder
     * and error image. The overlay follows the level: 2 shows the disabled senior image, 3 the
     * senior image, and any other value hides it.
     */
    private void bindMedalIcon(UnitDetailBean bean) {
        if (bean == null || bean.getData() == null) {
            return;
        }
        ImageLoader.loadWithPlaceholderAndError(this, medalImage, bean.getData().getMedalIconUrl(), R.drawable.main_home_medal_default, R.drawable.main_home_medal_default);
        if (bean.getData().getMedalIconLevel() == 2) {
            medalHighImage.setVisibility(View.VISIBLE);
            medalHighImage.setImageResource(R.drawable.main_home_medal_senior_disable);
        } else if (bean.getData().getMedalIconLevel() == 3) {
            medalHighImage.setVisibility(View.VISIBLE);
            medalHighImage.setImageResource(R.drawable.main_home_medal_senior);
        } else {
            medalHighImage.setVisibility(View.INVISIBLE);
        }
    }
}
