/*
 * Builds the home screen: a header with the portrait, coin counter, FM and collection shortcuts
 * and a mini FM player, above a tab strip bound to a ViewPager of level pages. onCreateView wires
 * the views and click listeners, and onResume keeps the mini player and its spinning cover in step
 * with FMPlayManager. setUserVisibleHint re-tints the status bar and either seeds the coin
 * baseline or calls fetchUserInfo. fetchUserInfo hands the server user to updateInfo, which
 * refreshes portrait, coins and reward badge and saves the user to SettingsStore. Check-in results
 * show RewardDialog and then SignDialog, and closing SignDialog fetches the user again, so the
 * coin counter can animate upward from lastGoldAmount.
 */
package com.kk.kkpicbook.ui.main;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.App;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.CheckInBean;
import com.kk.kkpicbook.entity.ConfigGsonBean;
import com.kk.kkpicbook.entity.GetUserInfoBean;
import com.kk.kkpicbook.entity.UserBean;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.base.BaseFragment;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.ResourceUtils;
import com.kk.kkpicbook.library.util.immersion.StatusBarHelper;
import com.kk.kkpicbook.library.widget.AnimTextView;
import com.kk.kkpicbook.library.widget.MultiShapeView;
import com.kk.kkpicbook.service.FMPlayManager;
import com.kk.kkpicbook.ui.fm.FMPlayActivity;
import com.kk.kkpicbook.ui.login.LoginActivity;
import com.kk.kkpicbook.ui.main.adapter.HomePagerAdapter;
import com.kk.kkpicbook.ui.me.CoinActivity;
import com.kk.kkpicbook.ui.me.H5ViewActivity;
import com.kk.kkpicbook.ui.me.SendBookActivity;
import com.kk.kkpicbook.ui.widget.RewardDialog;
import com.kk.kkpicbook.ui.widget.SignDialog;
import com.kk.kkpicbook.util.ImageLoader;
import com.kk.kkpicbook.util.KeyboardUtils;
import com.kk.kkpicbook.util.SettingsStore;
import com.kk.kkpicbook.util.SoundPlayer;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import java.util.HashMap;

/**
 * 首页主Fragment
 */
public class HomeFragment extends BaseFragment {
    /**
     * CoinActivity returns a "task_slot" string for this request, and onActivityResult uses it to
     * pick the next page.
     */
    private static final int REQUEST_CODE_COIN = 10;
    private MultiShapeView portraitView;
    private LinearLayout coinLayer;
    private AnimTextView coinNumberText;
    private ViewGroup topFmLayout;
    private ViewGroup topCollectLayout;
    private TextView rewardText;
    private ImageView fmCloseButton;
    private RelativeLayout fmCoverLayout;
    private MultiShapeView fmCoverImage;
    private RelativeLayout fmLayout;
    /**
     * Spins the FM cover. It is created here and again in onResume, set to null in onResume when
     * no FM data is loaded, and cancelled in onDestroy.
     */
    private ObjectAnimator rotateAnimator;
    /**
     * Scales white's alpha for the status bar tint in setUserVisibleHint. At its default of 0f the
     * tint is fully transparent (255 × 0 = 0).
     */
    private float alphaFraction;

    private LinearLayout appBarLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private HomePagerAdapter pagerAdapter;
    private SoundPlayer coinSoundPlayer;
    private StatusBarHelper statusBarHelper;
    /**
     * Last coin total shown. The value 0 means there is no baseline yet: updateInfo then shows the
     * number without animation, and setUserVisibleHint seeds it instead of fetching.
     */
    private long lastGoldAmount;

    private static final int REQUEST_CODE_SEND_BOOK = 9;

    /**
     * Holds the latest value passed to setUserVisibleHint.
     */
    private boolean userVisible = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_home, container, false);
        /**头像*/
        portraitView = rootView.findViewById(R.id.msvPortrait);
        /**金币容器*/
        coinLayer = rootView.findViewById(R.id.llCoinLayer);
        /**金币数值*/
        coinNumberText = rootView.findViewById(R.id.tvCoinNumber);


        topFmLayout = rootView.findViewById(R.id.top_fm);
        topCollectLayout = rootView.findViewById(R.id.top_collect);
        rewardText = rootView.findViewById(R.id.reward_txt);
        fmCloseButton = rootView.findViewById(R.id.image_home_fm_close);
        fmCoverLayout = rootView.findViewById(R.id.layout_home_fm);
        fmCoverImage = rootView.findViewById(R.id.image_fm_home);
        fmLayout = rootView.findViewById(R.id.layout_fm);
        // One full turn every 25 seconds. The linear interpolator keeps the speed even across
        // loops, and 100 repeats make 101 runs, about 42 minutes of spinning.
        rotateAnimator = ObjectAnimator.ofFloat(fmCoverLayout,"rotation",0f,360f);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(100);
        rotateAnimator.setDuration(25 * 1000L);


        /*导航按钮容器*/
        appBarLayout = rootView.findViewById(R.id.appbar);
        /*tab导航容器*/
        tabLayout = rootView.findViewById(R.id.tabLayout);
        /*内容列表容器*/
        viewPager = rootView.findViewById(R.id.vpBooks);


        /*打开金币页面*/
        View.OnClickListener coinClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is tracked before the guest check, so guest taps are counted too.
                // Guests are sent to login instead of CoinActivity.
                MtaStats.trackEvent(getActivity(), "index_coin");
                if (SettingsStore.getInstance().isGuest()){
                    LoginActivity.startLogin(attachedContext);
                    return;
                }
                Intent coinInfo = new Intent(getActivity(), CoinActivity.class);
                // Started for a result, so onActivityResult can follow the slot that CoinActivity
                // returns.
                startActivityForResult(coinInfo, REQUEST_CODE_COIN);
            }
        };
        // The coin counter and the portrait share one listener.
        coinLayer.setOnClickListener(coinClickListener);
        portraitView.setOnClickListener(coinClickListener);
        topFmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivity(), "index_FM");
                if (SettingsStore.getInstance().isGuest()){
                    LoginActivity.startLogin(attachedContext);
                    return;
                }
                // Clears the static FMPlayActivity.isListReady flag before launching it with
                // "isFirst" true and "isMine" false.
                FMPlayActivity.isListReady = false;
                Intent intent = new Intent(attachedContext, FMPlayActivity.class);
                intent.putExtra("isFirst", true);
                intent.putExtra("isMine", false);
                startActivity(intent);
            }
        });
        topCollectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivity(), "index_mybook");
                if (SettingsStore.getInstance().isGuest()){
                    LoginActivity.startLogin(attachedContext);
                    return;
                }
                startActivity(new Intent(attachedContext, CollectBookActivity.class));
            }
        });
        fmCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the mini player first, then stops playback and releases the shared player.
                fmLayout.setVisibility(View.GONE);
                FMPlayManager.getInstance().stop();
                FMPlayManager.getInstance().release();
            }
        });
        fmCoverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is started from the application context, which is not an Activity,
                // so FLAG_ACTIVITY_NEW_TASK is required.
                Intent intent = new Intent(App.getInstance(),FMPlayActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("isPlaying",true);
                App.getInstance().startActivity(intent);
            }
        });


        /*标签分页适配器*/
        pagerAdapter = new HomePagerAdapter(getChildFragmentManager());
        /*初始化viewpager与tabLayout*/
        tabLayout.setupWithViewPager(viewPager);
        /*设置viewpager显示的adapter*/
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to three pages on each side of the current one alive, so switching tabs nearby
        // does not destroy their views.
        viewPager.setOffscreenPageLimit(3);
        /*设置每个标签属性*/
        int tabCount = pagerAdapter.getCount();
        // Runs after the adapter is set, because tabs exist only once setupWithViewPager has
        // filled them from the adapter.
        for (int i = 0; i < tabCount; i++) {
            final TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                final View customView = inflater.inflate(R.layout.main_tablayout_item, null, false);
                final TextView title = customView.findViewById(android.R.id.text1);
                final int position = i;
                // TabLayout writes the page title into android.R.id.text1 of a custom view. When
                // it does, this watcher fills tab_desc from the string resource named
                // "home_grade_level_desc_" plus the position, e.g. home_grade_level_desc_2 for the
                // third tab.
                title.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        ((TextView)tab.getCustomView().findViewById(R.id.tab_desc)).setText(ResourceUtils.getStringId("home_grade_level_desc_" + position));
                    }
                });
                // The watcher is attached before setCustomView, so the title TabLayout sets during
                // this call already triggers it.
                tab.setCustomView(customView);
            }
        }

        /*tab切换监听器，设置tab颜色变化*/
        TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Logger.d("tabSelectedListener onTabSelected " + tab);
                // The event name uses a 1-based position: the first tab logs "index_level1".
                MtaStats.trackEvent(getActivity(), "index_level" + (tab.getPosition() + 1));
                // Selected style is 15/13 sp black text with the indicator shown. onTabUnselected
                // below reverts to 14/12 sp grey and hides the indicator.
                if (tab.getCustomView() != null) {
                    final TextView title = tab.getCustomView().findViewById(android.R.id.text1);
                    title.setTextSize(15);
                    title.setTextColor(getResources().getColor(R.color.color_000000));
                    TextView desc = tab.getCustomView().findViewById(R.id.tab_desc);
                    desc.setTextColor(getResources().getColor(R.color.color_000000));
                    desc.setTextSize(13);
                    tab.getCustomView().findViewById(R.id.tab_indicator).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Logger.d("tabSelectedListener onTabUnselected " + tab);
                if (tab.getCustomView() != null) {
                    final TextView title = tab.getCustomView().findViewById(android.R.id.text1);
                    title.setTextSize(14);
                    title.setTextColor(getResources().getColor(R.color.color_666666));
                    TextView desc = tab.getCustomView().findViewById(R.id.tab_desc);
                    desc.setTextColor(getResources().getColor(R.color.color_666666));
                    desc.setTextSize(12);
                    tab.getCustomView().findViewById(R.id.tab_indicator).setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };
        // Adding the listener does not fire it for the tab that is already selected, so the next
        // line calls onTabSelected directly to style tab 0.
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        /*默认选中第一个标签*/
        tabSelectedListener.onTabSelected(tabLayout.getTabAt(0));


        /*默认头像信息*/
        portraitView.setImageResource(R.drawable.main_home_portrait_default);
        // The same sound player is passed to the reward and sign dialogs, and updateInfo plays
        // clip 0 on it.
        coinSoundPlayer = SoundPlayer.getInstance();
        /*填充默认金币信息*/
        if (SettingsStore.getInstance().getUser() != null) {
            // Shows the stored coin total without animation until fetchUserInfo returns fresher
            // data.
            coinNumberText.showNumber(String.valueOf(SettingsStore.getInstance().getUser().getGoldAmount()), false);
        }

        /*阅读引导*/
        rootView.findViewById(R.id.guide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivity(),"index_readingguide");
                // Config is loaded on each tap, and the cast requires the host activity to be an
                // RxAppCompatActivity. If there is no "readingGuideUrl" entry, the tap does
                // nothing.
                SettingsStore.getInstance().loadConfig((RxAppCompatActivity) attachedContext, new SettingsStore.ConfigCallback() {
                    @Override
                    public void onConfigLoaded(HashMap<String, ConfigGsonBean.DataBean.ConfigInfoListBean> configMap) {
                        ConfigGsonBean.DataBean.ConfigInfoListBean infoListBean = configMap.get("readingGuideUrl");
                        if (infoListBean != null) {
                            Intent intent = new Intent(attachedContext, H5ViewActivity.class);
                            intent.putExtra("web_url", infoListBean.getConfigValue());
                            intent.putExtra("web_share_key", "course_share");
                            intent.putExtra("web_name", attachedContext.getString(R.string.home_guide_txt));
                            startActivity(intent);
                        }
                    }
                });
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            // Dark status bar icons are set only when an activity is attached. The same setup is
            // applied again in onResume.
            statusBarHelper = StatusBarHelper.with(getActivity(), this);
            statusBarHelper.statusBarDarkFont(true, 0.2f).keyboardEnable(false).init();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        if (isVisibleToUser && statusBarHelper != null) {
            // White with its alpha scaled: alphaFraction 0.5 gives alpha (int)(255 × 0.5) = 127.
            // This is skipped before onViewCreated, while statusBarHelper is still null.
            int alphaColor = Color.WHITE;
            int r = Color.red(alphaColor);
            int g = Color.green(alphaColor);
            int b = Color.blue(alphaColor);
            alphaColor = Color.argb((int) (Color.alpha(alphaColor) * alphaFraction), r, g, b);
            statusBarHelper.statusBarColor(alphaColor).init();
        }

        if (isVisibleToUser) {
            // The first visible call with no baseline reads the stored user without a network
            // call. Later visible calls refetch, and updateInfo then compares the new total
            // against that baseline.
            if (lastGoldAmount == 0) {
                lastGoldAmount = SettingsStore.getInstance().getUser().getGoldAmount();
            } else if (isVisibleToUser) {
                fetchUserInfo();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (statusBarHelper != null) {
            statusBarHelper.statusBarDarkFont(true, 0.2f).keyboardEnable(false).init();
        }
        // check whether fm playing
        if (FMPlayManager.getInstance().getCurrentData() != null) {
            fmLayout.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(FMPlayManager.getInstance().getCurrentData().getFmCoverUrl())) {
                fmCoverImage.setImageResource(R.drawable.fm_pic_default);
            } else {
                ImageLoader.load(getActivity(), fmCoverImage,
                        FMPlayManager.getInstance().getCurrentData().getFmCoverUrl());
            }
            // Recreated here because the else branch below sets it to null when the FM data is
            // cleared.
            if(rotateAnimator == null) {
                rotateAnimator = ObjectAnimator.ofFloat(fmCoverLayout,"rotation",0f,360f);
                rotateAnimator.setInterpolator(new LinearInterpolator());
                rotateAnimator.setRepeatCount(100);
                rotateAnimator.setDuration(25 * 1000L);
            }
            if (FMPlayManager.getInstance().isPlaying()) {
                rotateAnimator.start();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                rotateAnimator.pause();
            }
        } else {
            fmLayout.setVisibility(View.GONE);
            if(rotateAnimator != null) {
                // Ends and discards the animator, so the next onResume with FM data builds a fresh
                // one.
                rotateAnimator.setFloatValues(0f);
                rotateAnimator.end();
                rotateAnimator = null;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (statusBarHelper != null) {
            statusBarHelper.destroy();
        }
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results that carry data are handled. Of the slots, only "PRESENT-PAGE" and
        // "COLLECT-PAGE" open another screen.
        if (resultCode == Activity.RESULT_OK && data != null){
            switch (requestCode){
                case REQUEST_CODE_COIN:
                    String slot = data.getStringExtra("task_slot");
                    switch (slot){
                        case "PRESENT-PAGE":
                            // The result of REQUEST_CODE_SEND_BOOK is deliberately ignored below.
                            startActivityForResult(new Intent(attachedContext, SendBookActivity.class), REQUEST_CODE_SEND_BOOK);
                            break;
                        case "COLLECT-PAGE":
                            startActivity(new Intent(attachedContext, CollectBookActivity.class));
                            break;
                        case "HOME-PAGE":
                            break;
                    }
                    break;
                case REQUEST_CODE_SEND_BOOK:
                    break;
            }
        }
    }

    /**
     * 更新用户信息
     *
     * @param user 用户对象
     */
    public synchronized void updateInfo(UserBean user) {
        // Synchronized on the fragment, so concurrent callers update the coin baseline one at a
        // time.
        Logger.d(getClass().getSimpleName() + " >> updateInfo");
        // Portrait and coin text change only while attached, but lastGoldAmount, the reward badge
        // and the stored user are updated either way.
        if (getContext() != null) {
            if (portraitView != null) {
                /*用户头像url*/
                String pictureUrl = user.getPortrait();
                // Loads the portrait in RGB565 through the sized URL from
                // KeyboardUtils.getSizedImageUrl(url, 60), with the default portrait drawable
                // passed along.
                ImageLoader.loadRgb565(getContext(), portraitView,
                        KeyboardUtils.getSizedImageUrl(pictureUrl, 60), R.drawable.main_home_portrait_default);
                portraitView.setBackgroundResource(R.drawable.common_portrait_round_bg);
            }
            Logger.d("oldCoin:" + lastGoldAmount + " <-->" + user.getGoldAmount());
            // Animates only when there is a baseline and the total rose. For example, 120 → 150
            // animates and plays sound 0, while 150 → 120 or 0 → 150 just shows the new number.
            if (lastGoldAmount != 0 && lastGoldAmount < user.getGoldAmount()) {
                //有增加
                coinNumberText.animateNumber(String.valueOf(lastGoldAmount), String.valueOf(user.getGoldAmount()));
                coinSoundPlayer.play(0);
            } else {
                coinNumberText.showNumber(String.valueOf(user.getGoldAmount()), false);
            }
        }
        // Stored after the comparison, so the next call compares against this total.
        lastGoldAmount=user.getGoldAmount();
        if (rewardText != null) rewardText.setVisibility(user.isCanReward()?View.VISIBLE:View.GONE);
        // Saved so later reads in onCreateView and setUserVisibleHint see the newest total.
        SettingsStore.getInstance().saveUser(user);
    }

    public void showCheckInResult(final CheckInBean bean) {
        // Does nothing for a null bean or null data, or when detached.
        if(bean==null || bean.getData()==null || getActivity()==null){
            return;
        }
        // A first login shows the medal RewardDialog and then SignDialog once it closes. Otherwise
        // SignDialog appears only when goldReward is above 0.
        if (bean.getData().isFirstLogin()) {
            RewardDialog rewardDialog = new RewardDialog(getActivity(), coinSoundPlayer);
            rewardDialog.setMedalImageUrl(bean.getData().getFirstLoginMedalUrl());
            rewardDialog.setMedalName(bean.getData().getFirstLoginMedalName());
            rewardDialog.show();
            // The dismiss listener is set after show(), but it still runs when the dialog is later
            // closed.
            rewardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showCheckInDialog(bean);
                }
            });
        } else {
            if(bean.getData().getGoldReward()>0) {
                showCheckInDialog(bean);
            }
        }
    }

    private void showCheckInDialog(final CheckInBean bean){
        final SignDialog dialog = new SignDialog(getActivity(), bean, coinSoundPlayer);
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Refetching after the dialog closes lets updateInfo animate the counter from the
                // old total to the rewarded one.
                fetchUserInfo();
            }
        });
    }

    public void fetchUserInfo() {
        Logger.e("----> HomeFragment getUserInfo()");
        // bindToLifecycle ties the request to this fragment's lifecycle. On success the BaseBean
        // is cast to GetUserInfoBean and passed to updateInfo, while failures leave the display
        // unchanged.
        RetrofitClient.getInstance().createService(ApiService.class)
                .getUserInfo(SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void onSuccess(BaseBean baseBean) {
                        handleUserInfo((GetUserInfoBean) baseBean);
                    }

                    protected void handleUserInfo(GetUserInfoBean bean) {
                        updateInfo(bean.getData());
                    }

                    @Override
                    protected void onFailure(String resultCode, String errorMsg) {

                    }
                });
    }
}
