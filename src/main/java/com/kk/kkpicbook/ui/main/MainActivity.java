/*
 * Hosts the three bottom tabs (book, class, me) in a ViewPagerImpl and keeps the tab views'
 * selected state in step with the pager page. onCreate first sends a "logout" intent to
 * LoginActivity. Otherwise it loads SettingsStore config, builds the pager and the three
 * fragments, selects the book tab and requests the user profile. Each onResume sends a check-in
 * once an hour has passed since the last stored success, and every resume after the first fetches
 * the profile again. Both network results go to the fragments held in fields, which
 * MainPagerAdapter swaps for the fragments the pager actually shows.
 */
package com.kk.kkpicbook.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.CheckInBean;
import com.kk.kkpicbook.entity.GetUserInfoBean;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.widget.ViewPagerImpl;
import com.kk.kkpicbook.service.FMPlayManager;
import com.kk.kkpicbook.ui.login.LoginActivity;
import com.kk.kkpicbook.ui.main.player.BookPlayManager;
import com.kk.kkpicbook.ui.main.player.BookPlayerActivity;
import com.kk.kkpicbook.util.SettingsStore;

/**
 * 主activity
 */
public class MainActivity extends BaseActivity {

    /**
     * Tab indexes are also pager positions: getItem maps 0, 1 and 2 to the home, class and me
     * fragments, so these values must keep that order.
     */
    public static final int TAB_BOOK = 0;
    public static final int TAB_CLASS = 1;
    public static final int TAB_ME = 2;

    private ViewPagerImpl viewPager;

    private ViewGroup bookTab;
    private ViewGroup classTab;
    private ViewGroup meTab;

    private HomeFragment homeFragment;
    private ClassFragment classFragment;
    private MeFragment meFragment;

    private MainPagerAdapter pagerAdapter;

    /**
     * False until the first onResume. That first resume skips fetchUserInfo because onCreate has
     * just requested it, and every later resume refetches.
     */
    private boolean resumed;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An activity that is already running gets a logout request here instead of in onCreate;
        // when the extra is set it opens login and finishes.
        handleLogoutIntent(intent);
    }
 

    /**
     * Returns true only when the intent has a "logout" extra set to true, after starting
     * LoginActivity and finishing this activity; callers must stop their own setup on true. A null
     * intent or a missing extra gives false.
     */
    private boolean handleLogoutIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra("logout", false)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusBar.fitsSystemWindows(false).init();
        // Return before any view lookup or request, since the activity is already finishing;
        // initViews has not run, so the tab fields stay null.
        if (handleLogoutIntent(getIntent())) {
            return;
        }

        SettingsStore.getInstance().loadConfig(this, null);

        initViews();
        initTabListeners();
        // Marks the book tab selected and shows page 0, so the bottom bar matches the pager at
        // launch.
        selectTab(TAB_BOOK);

        fetchUserInfo();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initViews() {
        viewPager= (ViewPagerImpl) findViewById(R.id.vpMain);
        bookTab = (ViewGroup) findViewById(R.id.tab_book);
        classTab = (ViewGroup) findViewById(R.id.tab_class);
        meTab = (ViewGroup) findViewById(R.id.tab_me);
        // After a recreation these new instances are replaced by the adapter's instantiateItem.
        // Callbacks that use homeFragment and meFragment get whatever the fields hold at that
        // moment.
        homeFragment = new HomeFragment();
        classFragment = new ClassFragment();
        meFragment = new MeFragment();
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 with only 3 pages keeps every page's view alive once created, so switching
        // tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(3);
    }


    private void initTabListeners() {
        bookTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "bottomBar_index");
                selectTab(TAB_BOOK);
            }
        });
        classTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "bottomBar_course");
                // Guests are sent to login and the selected tab and page stay as they were; the
                // book tab has no such check.
                if (SettingsStore.getInstance().isGuest()) {
                    LoginActivity.startLogin(MainActivity.this);
                    return;
                }
                selectTab(TAB_CLASS);
            }
        });
        meTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "bottomBar_me");
                if (SettingsStore.getInstance().isGuest()) {
                    LoginActivity.startLogin(MainActivity.this);
                    return;
                }
                selectTab(TAB_ME);
            }
        });
    }


    /**
     * For 0, 1 or 2, exactly one tab view ends up selected and the pager moves to that page.
     * MeFragment also calls this after activity results to return to the book tab.
     */
    public void selectTab(int tabIndex) {
        bookTab.setSelected(tabIndex == TAB_BOOK);
        classTab.setSelected(tabIndex == TAB_CLASS);
        meTab.setSelected(tabIndex == TAB_ME);
        if (viewPager != null) {
            viewPager.setCurrentItem(tabIndex);
        }
    }

    @Override
    protected void onResume() {
        // 3600000L is 60 × 60 × 1000 ms. The stored "check_in" time is written only after a
        // successful check-in, so a failed request is tried again on the next resume.
        super.onResume();
        // 距上次签到超过一小时
        if (System.currentTimeMillis() - SettingsStore.getInstance().getLong("check_in") > 3600000L)
            checkIn();

        if (!resumed) {
            resumed = true;
        } else {
            //获取用户信息
            fetchUserInfo();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Back only moves the task to the background, so the book player is released here when the
        // activity is actually destroyed.
        BookPlayManager.getInstance().release();
    }

    /**
     * Public and taking a View, the signature Android uses for an android:onClick layout
     * attribute; opens the book player screen.
     */
    public void onBookPlayer(View v) {
        startActivity(new Intent(this, BookPlayerActivity.class));
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the activity: the task goes to the background with this activity
        // kept, and only the FM player is released here.
        moveTaskToBack(true);
        FMPlayManager.getInstance().release();
    }

    /**
     * 签到
     */
    private void checkIn() {
        // Sends the stored user id to the check-in endpoint; applySchedulers sets the threads and
        // bindToLifecycle ties the stream to this activity's lifecycle.
        RetrofitClient.getInstance().createService(ApiService.class).
                checkIn(SettingsStore.getInstance().getUserId()).
                compose(RxTransformers.<BaseBean>applySchedulers()).
                compose(this.<BaseBean>bindToLifecycle()).
                subscribe(new BaseObserver<BaseBean>() {
                    @Override
                    protected void onSuccess(BaseBean baseBean) {
                        // The cast expects the check-in response to be a CheckInBean. Saving the
                        // time only here makes the hourly gate in onResume count from the last
                        // success.
                        handleBean((CheckInBean) baseBean);
                    }

                    @Override
                    protected void onFailure(String errCode, String errMsg) {

                    }

                    protected void handleBean(CheckInBean bean) {
                        SettingsStore.getInstance().putLong("check_in", System.currentTimeMillis());
                        // Uses whichever home fragment the field holds when the reply arrives,
                        // possibly the restored instance set by instantiateItem.
                        homeFragment.showCheckInResult(bean);
                    }
                });
    }

    /**
     * 获取用户信息
     */
    public void fetchUserInfo() {
        // On non-null data it saves the user to SettingsStore and then pushes it to both the home
        // and me fragments. A null payload leaves the stored user and both screens unchanged.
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

                    protected void handleBean(GetUserInfoBean userInfoBean) {
                        if (userInfoBean.getData() != null) {
                            SettingsStore.getInstance().saveUser(userInfoBean.getData());
                            homeFragment.updateInfo(userInfoBean.getData());
                            meFragment.showUserInfo(userInfoBean.getData());
                        }
                    }
                });
    }

    /**
     * Serves the three fragments held by the activity. FragmentPagerAdapter calls getItem only for
     * pages its FragmentManager has not already restored, and any position outside 0 to 2 reaches
     * the default branch and returns homeFragment.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                default:
                case 0:
                    return homeFragment;

                case 1:
                    return classFragment;

                case 2:
                    return meFragment;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreation the pager hands back the fragments it restored, not the new ones.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Overwriting the fields makes later updates such as showUserInfo and
            // showCheckInResult reach the fragments on screen instead of the unattached ones built
            // in initViews.
            if (fragment instanceof HomeFragment) {
                homeFragment = (HomeFragment) fragment;
            } else if (fragment instanceof ClassFragment) {
                classFragment = (ClassFragment) fragment;
            } else if (fragment instanceof MeFragment) {
                meFragment = (MeFragment) fragment;
            }
            return fragment;
        }
    }

}
