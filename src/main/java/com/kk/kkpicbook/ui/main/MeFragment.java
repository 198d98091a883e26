/*
 * Shows the user's profile on the me tab and opens one screen per clickable row or icon. The views
 * are filled from the user saved in SettingsStore when the view is created. They are filled again
 * each time the tab becomes visible, once getUserInfo returns a non-null user. Medal, coin and
 * send-book screens are started for a result. onActivityResult uses that result either to switch
 * the hosting MainActivity to its book tab or to open another screen. The status bar helper is
 * built in onViewCreated, applied again in onResume and on becoming visible, and destroyed in
 * onDestroy.
 */
package com.kk.kkpicbook.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.kk.kkpicbook.api.ServerType;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.GetUserInfoBean;
import com.kk.kkpicbook.entity.UserBean;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.base.BaseFragment;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.immersion.StatusBarHelper;
import com.kk.kkpicbook.library.widget.MultiShapeView;
import com.kk.kkpicbook.ui.me.CoinActivity;
import com.kk.kkpicbook.ui.me.FeedbackActivity;
import com.kk.kkpicbook.ui.me.H5ViewActivity;
import com.kk.kkpicbook.ui.me.MedalActivity;
import com.kk.kkpicbook.ui.me.PersonalProfileActivity;
import com.kk.kkpicbook.ui.me.ReadReportActivity;
import com.kk.kkpicbook.ui.me.SendBookActivity;
import com.kk.kkpicbook.ui.me.SettingActivity;
import com.kk.kkpicbook.ui.me.WorksActivity;
import com.kk.kkpicbook.util.ImageLoader;
import com.kk.kkpicbook.util.KeyboardUtils;
import com.kk.kkpicbook.util.SettingsStore;

/**
 * 我的(tab页面之一)
 */
public class MeFragment extends BaseFragment {

    /**
     * Request codes matched in onActivityResult; the send-book code is also reused when the coin
     * screen's result opens the send-book screen.
     */
    private static final int REQUEST_SEND_BOOK = 9;
    private static final int REQUEST_COIN = 10;
    private static final int REQUEST_MEDAL = 11;

    /**
     * Created in onViewCreated only when an activity is attached, so every later use checks it for
     * null.
     */
    private StatusBarHelper statusBarHelper;

    private MultiShapeView portraitView;
    private ImageView genderIcon;
    private TextView nameView;
    private TextView ageView;
    private LinearLayout medalLayout;
    private TextView medalNumberView;
    private LinearLayout coinLayout;
    private TextView coinNumberView;
    private ImageView settingIcon;
    private TextView readReportView;
    private TextView myWorksView;
    private TextView feedbackView;
    private TextView sendBookView;
    private LinearLayout listenLayout;
    /**
     * Host saved in onAttach and cast to MainActivity in onActivityResult to switch tabs; null
     * until attachment.
     */
    private Activity activity;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_main_me, container, false);

        settingIcon = (ImageView) view.findViewById(R.id.ivSetting);
        portraitView = (MultiShapeView) view.findViewById(R.id.msvPortrait);
        genderIcon = (ImageView) view.findViewById(R.id.ivGender);
        nameView = (TextView) view.findViewById(R.id.tvName);
        ageView = (TextView) view.findViewById(R.id.tvAge);
        medalLayout = (LinearLayout) view.findViewById(R.id.llMedal);
        medalNumberView = (TextView) view.findViewById(R.id.tvMedalNumber);
        coinLayout = (LinearLayout) view.findViewById(R.id.llCoin);
        coinNumberView = (TextView) view.findViewById(R.id.tvCoinNumber);
        readReportView = (TextView) view.findViewById(R.id.tvReadReport);
        myWorksView = (TextView) view.findViewById(R.id.tvMyWorks);
        feedbackView = (TextView) view.findViewById(R.id.tvFeedback);
        sendBookView = (TextView) view.findViewById(R.id.tvSendBook);
        listenLayout = (LinearLayout) view.findViewById(R.id.llListen);

        // Started with request code 100, which onActivityResult does not match. The me tab is
        // refreshed when MainActivity resumes and refetches the user, since its fetchUserInfo
        // calls showUserInfo here.
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivity(), "me_profile");
                Intent intent = new Intent(getActivity(), PersonalProfileActivity.class);
                startActivityForResult(intent, 100);
            }
        });

        // Settings is started without a result, so returning from it changes nothing on this tab.
        settingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivity(), "me_setting");
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent);
            }
        });

        //勋章数
        medalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivity(), "me_medal");
                Intent intent = new Intent(getActivity(), MedalActivity.class);
                startActivityForResult(intent, REQUEST_MEDAL);
            }
        });

        //金币数量
        coinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivity(), "me_coin");
                Intent intent = new Intent(getActivity(), CoinActivity.class);
                startActivityForResult(intent, REQUEST_COIN);
            }
        });

        //阅读报告
        readReportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivity(), "me_readingReport");
                Intent intent = new Intent(getActivity(), ReadReportActivity.class);
                startActivity(intent);
            }
        });

        //我的作品
        myWorksView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivity(), "me_myWork");
                Intent intent = new Intent(getActivity(), WorksActivity.class);
                startActivity(intent);
            }
        });

        //意见反馈
        feedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivity(), "me_userFeedback");
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                startActivity(intent);
            }
        });

        //绘本分享
        sendBookView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivity(), "me_bookshare");
                Intent intent = new Intent(getActivity(), SendBookActivity.class);
                startActivityForResult(intent, REQUEST_SEND_BOOK);
            }
        });

        //收听课程
        listenLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivity(), "me_advertisement");
                Intent intent = new Intent(getActivity(), H5ViewActivity.class);
                intent.putExtra("web_url", ServerType.URL_GO_TALKEE.getUrl());
                intent.putExtra("web_name", getString(R.string.me_lesson));
                startActivity(intent);
            }
        });

        // Draws the locally saved user at once, before any network reply; showUserInfo returns
        // early if that user has no id yet.
        showUserInfo(SettingsStore.getInstance().getUser());
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            // Needs both the activity and this fragment. When getActivity is null the helper stays
            // null and every later status bar call is skipped.
            statusBarHelper = StatusBarHelper.with(getActivity(), this);
            statusBarHelper.statusBarDarkFont(true, 0.2f)
                    .fitsSystemWindows(false)
                    .init();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The pager adapter calls this as the page becomes or stops being current, and it can come
        // before onViewCreated, hence the null check. 0x00FFFFFF has alpha 0, so the status bar
        // colour is fully transparent. Each time the tab becomes visible the user is fetched
        // again.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && statusBarHelper != null) {
            statusBarHelper.statusBarColor(0x00FFFFFF).init();
        }
        if (isVisibleToUser) {
            fetchUserInfo();
        }
    }

    /**
     * 获取用户信息
     */
    public void fetchUserInfo() {
        // Same request as MainActivity.fetchUserInfo but bound to this fragment's lifecycle. It
        // redraws from SettingsStore.getUser after saving, so the views show what the store holds
        // rather than the raw reply.
        Logger.e("----> MainActivity getUserInfo() ----");
        RetrofitClient.getInstance().createService(ApiService.class).
                getUserInfo(SettingsStore.getInstance().getUserId()).
                compose(RxTransformers.<BaseBean>applySchedulers()).
                compose(this.<BaseBean>bindToLifecycle()).
                subscribe(new BaseObserver<BaseBean>() {
                    @Override
                    protected void onSuccess(BaseBean baseBean) {
                        handleBean((GetUserInfoBean) baseBean);
                    }

                    @Override
                    protected void onFailure(String errCode, String errMsg) {

                    }

                    protected void handleBean(GetUserInfoBean bean) {
                        if (bean.getData() != null) {
                            SettingsStore.getInstance().saveUser(bean.getData());
                            showUserInfo(SettingsStore.getInstance().getUser());
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (statusBarHelper != null) {
            statusBarHelper.statusBarDarkFont(true, 0.2f)
                    .fitsSystemWindows(false)
                    .init();
        }
    }


    /**
     * 更新用户信息
     */
    public synchronized void showUserInfo(UserBean bean) {
        // Synchronized on the fragment; it is called from this fragment's fetch, from
        // MainActivity's fetch and from onCreateView.
        Logger.d(getClass().getSimpleName() + " >> " + "updateInfo");
        // Returns when no user is loaded yet (the store's empty user has no id) or the fragment is
        // detached, leaving the views unchanged.
        if (bean == null || bean.getUserId() == 0 || getContext() == null)
            return;

        // The portrait URL goes through KeyboardUtils.getSizedImageUrl with 80, and
        // main_home_portrait_default is passed as the default image.
        ImageLoader.loadRgb565(getContext(), portraitView,
                KeyboardUtils.getSizedImageUrl(bean.getPortrait(), 80),
                R.drawable.main_home_portrait_default);
        portraitView.setBackgroundResource(R.drawable.common_portrait_round_bg);

        // String.valueOf turns a null nickname into the text "null" instead of throwing.
        nameView.setText(String.valueOf(bean.getNickname()));
        // An age of 0 or less leaves ageView's text untouched.
        if (bean.getAge() > 0) {
            ageView.setText(getString(R.string.me_age, bean.getAge())); // 显示年龄
        }

        // Medals and coins share the coin_number format string.
        medalNumberView.setText(getString(R.string.coin_number, bean.getMedalAcquiredNum())); //勋章个数
        coinNumberView.setText(getString(R.string.coin_number, bean.getGoldAmount())); //金币个数

        // Gender 0 shows the female icon, 1 the male icon, and any other value hides the icon; the
        // edit drawable below reads that hidden state.
        if (bean.getGender() == 0) {
            genderIcon.setVisibility(View.VISIBLE);
            genderIcon.setImageResource(R.drawable.me_info_female);
        } else if (bean.getGender() == 1) {
            genderIcon.setVisibility(View.VISIBLE);
            genderIcon.setImageResource(R.drawable.me_info_male);
        } else {
            genderIcon.setVisibility(View.GONE);
        }

        // Example: gender 1 with age 0 gives a visible gender icon but still the red edit
        // drawable, because either missing value is enough.
        if (genderIcon.getVisibility() == View.GONE || bean.getAge() <= 0) { //没设置性别或年龄,显示红色编辑按钮
            nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.main_me_icon_edit_red, 0);
        } else {
            nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.main_me_icon_edit, 0);
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; cancelled results and request codes without a case
        // do nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                // Send-book and medal results both return the user to the book tab; the cast
                // expects this fragment to live in MainActivity.
                case REQUEST_SEND_BOOK:
                case REQUEST_MEDAL:
                    if (activity == null) return;
                    ((MainActivity) activity).selectTab(MainActivity.TAB_BOOK);
                    break;

                // The coin screen names the next page in the "task_slot" extra. "HOME-PAGE"
                // switches to the book tab and "COLLECT-PAGE" opens the collected-books screen.
                // "PRESENT-PAGE" opens send-book for a result, whose RESULT_OK then also lands on
                // the book tab. Other values do nothing.
                case REQUEST_COIN:
                    if (null == data) return;
                    String slot = data.getStringExtra("task_slot");
                    switch (slot) {

                        case "HOME-PAGE":
                            if (activity == null) return;
                            ((MainActivity) activity).selectTab(MainActivity.TAB_BOOK);
                            break;

                        //收藏(书籍)
                        case "COLLECT-PAGE":
                            Intent intent = new Intent(attachedContext, CollectBookActivity.class);
                            startActivity(intent);
                            break;

                        //赠送绘本
                        case "PRESENT-PAGE":
                            Intent sendIntent = new Intent(attachedContext, SendBookActivity.class);
                            startActivityForResult(sendIntent, REQUEST_SEND_BOOK);
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the helper built in onViewCreated; it is null when no activity was attached
        // there.
        if (statusBarHelper != null)
            statusBarHelper.destroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so onActivityResult can reach MainActivity.selectTab.
        this.activity = activity;
    }
}
