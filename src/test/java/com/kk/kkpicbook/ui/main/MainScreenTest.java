/*
 * Robolectric tests that drive the main screen through the AppFlow and MainFlow helpers and the
 * Host loop, checking views, dialogs and started intents. Each test signs in or enters as a guest.
 * It then pumps the looper with Host.run or Host.runUntil until the asynchronous server replies
 * reach the fragments, because a check made earlier would see empty views. Shared state lives in
 * the SettingsStore singleton (login phone, stored user, the check_in stamp) and in RxJava's
 * process-wide error handler. Dialog order is read through ShadowDialog.getLatestDialog, so each
 * dialog check depends on which dialog was shown last.
 */
package com.kk.kkpicbook.ui.main;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.kkpicbook.AppFlow;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ServerType;
import com.kk.kkpicbook.ui.fm.FMPlayActivity;
import com.kk.kkpicbook.ui.login.LoginActivity;
import com.kk.kkpicbook.ui.me.CoinActivity;
import com.kk.kkpicbook.ui.me.FeedbackActivity;
import com.kk.kkpicbook.ui.me.H5ViewActivity;
import com.kk.kkpicbook.ui.me.MedalActivity;
import com.kk.kkpicbook.ui.me.PersonalProfileActivity;
import com.kk.kkpicbook.ui.me.ReadReportActivity;
import com.kk.kkpicbook.ui.me.SendBookActivity;
import com.kk.kkpicbook.ui.me.SettingActivity;
import com.kk.kkpicbook.ui.me.WorksActivity;
import com.kk.kkpicbook.ui.widget.RewardDialog;
import com.kk.kkpicbook.ui.widget.SignDialog;
import com.kk.kkpicbook.util.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Reads the text of the TextView with this id under root; a wrong view type throws
     * ClassCastException and a missing id throws NullPointerException, and either fails the test.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Target class of an explicit intent; an intent with no component makes this throw, so an
     * implicit intent fails the calling check.
     */
    private static String opened(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * Returns the drawable resource id Robolectric recorded at inflation, so icons are compared by
     * resource and not by pixels.
     */
    private static int resOf(android.graphics.drawable.Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    /** Job 1: tabs switch the pages, a swipe does not, the user is loaded, Back sends the task back. */
    @Test
    public void tabsSwitchPagesAndBackMovesTaskToBack() {
        // Collects errors that RxJava would route to its global handler, so an error during
        // sign-in fails the emptiness check below instead of being lost.
        List<Throwable> crashes = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(crashes::add);
        MainActivity main;
        try {
            main = AppFlow.signIn();
            Host.run(1000);
        } finally {
            // Restored in finally even if sign-in throws, because the handler is process-wide and
            // would leak into later tests.
            RxJavaPlugins.reset();
        }
        // Comparing with an empty list prints the collected throwables in the failure message.
        assertEquals(Collections.emptyList(), crashes);
        ViewPager pager = main.findViewById(R.id.vpMain);
        // The book tab starts selected; a tab click must move both the pager and the selection, so
        // both the new tab and the old tab are checked.
        assertTrue(main.findViewById(R.id.tab_book).isSelected());
        main.findViewById(R.id.tab_me).performClick();
        assertEquals(MainActivity.TAB_ME, pager.getCurrentItem());
        main.findViewById(R.id.tab_class).performClick();
        assertEquals(MainActivity.TAB_CLASS, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.tab_class).isSelected());
        assertFalse(main.findViewById(R.id.tab_book).isSelected());

        // A fresh ACTION_DOWN at (100, 100); a false return shows the pager ignores touch, so
        // pages change only through the tabs.
        long t = SystemClock.uptimeMillis();
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0)));

        View me = MainFlow.page(main, MeFragment.class);
        // The balance arrives asynchronously after the user request, so this waits up to 8 s of
        // looper time.
        assertTrue(Host.runUntil(() -> "31".equals(text(me, R.id.tvCoinNumber)), 8000));
        // With no nickname set, the name is a fixed prefix followed by the login phone from index
        // 7 on; for an 11-digit phone that is its last four digits.
        assertEquals("用户" + SettingsStore.getInstance().getLoginPhone().substring(7), text(me, R.id.tvName));

        // Back must move the task to the background without finishing the activity.
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());

        // Turned: the user reply reaches the restored pages, not unshown new ones.
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the second screen's first requests settle, so the reply checked below comes after
        // the profile change.
        Host.run(1000);
        MainFlow.updateProfile("小红", 0, 20150101);
        // With the cached user cleared, the new name can only come from a fresh server reply.
        SettingsStore.getInstance().saveUser(null);
        MainActivity turned = shown.recreate().get();
        // The page is looked up in the recreated activity, so a reply that reaches only a fragment
        // from before the recreate leaves this view unchanged.
        View meAgain = MainFlow.page(turned, MeFragment.class);
        assertTrue(Host.runUntil(() -> "小红".equals(text(meAgain, R.id.tvName)), 8000));
    }

    /** Job 3 for a guest: the header buttons open login instead. */
    @Test
    public void guestIsSentToLogin() {
        // Granted first so the guest path does not stop at a runtime permission request for the
        // phone state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppFlow.openLogin().findViewById(R.id.tv_guest_login).performClick();
        // Host.awaitNext gives the next activity started within 5 s; the guest button must lead to
        // MainActivity.
        MainActivity main = (MainActivity) Host.awaitNext(5000);
        View home = MainFlow.page(main, HomeFragment.class);
        // Each of the three header controls must send a guest to LoginActivity instead of its own
        // page.
        for (int id : new int[]{R.id.llCoinLayer, R.id.top_fm, R.id.top_collect}) {
            assertEquals(LoginActivity.class.getName(), opened(MainFlow.tapStarts(home.findViewById(id))));
        }
    }

    /** Job 2: first login shows the medal, then the streak card; coins are refreshed after it. */
    @Test
    public void firstCheckInShowsMedalThenStreakAndRefreshesCoins() {
        MainActivity main = AppFlow.signIn();
        // Waiting on the dialog type avoids depending on exactly when the check-in reply arrives.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof RewardDialog, 5000));
        Dialog reward = ShadowDialog.getLatestDialog();
        assertEquals("初来乍到", text(reward.getWindow().getDecorView(), R.id.tvMedalName));
        assertEquals(View.GONE, reward.findViewById(R.id.ivMedalUpgrade).getVisibility());   // a plain medal, no upgrade
        // By the time the streak card shows, the medal dialog must already be dismissed, which
        // fixes the order as medal first, then streak.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof SignDialog, 5000));
        assertFalse(reward.isShowing());
        Dialog sign = ShadowDialog.getLatestDialog();
        View card = sign.getWindow().getDecorView();
        assertEquals("已连续签到1天", text(card, R.id.has_sign_days));
        assertEquals("+1", text(card, R.id.sign_coin_get_txt));
        // A one-day streak still lays out a seven-cell week grid.
        assertEquals(7, ((RecyclerView) card.findViewById(R.id.sign_grid)).getAdapter().getItemCount());
        // The card closes without a tap; the test only waits for it.
        assertTrue(Host.runUntil(() -> !sign.isShowing(), 5000));
        View home = MainFlow.page(main, HomeFragment.class);
        // The refreshed balance is checked on the home header only after the card is gone.
        assertTrue(Host.runUntil(() -> "31".equals(text(home, R.id.tvCoinNumber)), 5000));
    }

    /** Job 2's rule: a resume checks in again only when the last check-in is over an hour old. */
    @Test
    public void checkInRepeatsOnlyAfterAnHour() {
        MainActivity main = AppFlow.signIn();
        SettingsStore store = SettingsStore.getInstance();
        // The first check-in writes check_in, a millisecond time in SettingsStore; waiting for a
        // value above 0 confirms it ran.
        assertTrue(Host.runUntil(() -> store.getLong("check_in") > 0, 5000));
        long now = System.currentTimeMillis();
        // Back-dated 59 minutes, the stamp is inside the hour, so a resume must leave it
        // unchanged; at 61 minutes the resume must write a stamp at or after now.
        store.putLong("check_in", now - 59 * 60000L);
        MainFlow.comeBack(main);
        // A fixed 1.5 s gives a check-in that should not happen time to run before the stamp is
        // compared.
        Host.run(1500);
        assertEquals(now - 59 * 60000L, store.getLong("check_in"));
        store.putLong("check_in", now - 61 * 60000L);
        MainFlow.comeBack(main);
        assertTrue(Host.runUntil(() -> store.getLong("check_in") >= now, 5000));
    }

    /** Job 3: a risen balance is counted up with the coin sound (an unchanged one is not), the badge follows canReward, buttons open their pages. */
    @Test
    public void headerCountsCoinsUpAndOpensItsPages() {
        MainActivity main = AppFlow.signIn();
        View home = MainFlow.page(main, HomeFragment.class);
        // Waits for the balance and for the closed streak card, so the sign-in flow cannot disturb
        // the sound and badge checks that follow.
        assertTrue(Host.runUntil(() -> "31".equals(text(home, R.id.tvCoinNumber))
                && ShadowDialog.getLatestDialog() instanceof SignDialog && !ShadowDialog.getLatestDialog().isShowing(), 10000));
        Host.run(1500);
        // The reward badge starts hidden after sign-in.
        assertEquals(View.GONE, home.findViewById(R.id.reward_txt).getVisibility());
        // Cleared before the tab round trip, so the next check covers only a refresh that left the
        // balance unchanged.
        MainFlow.sounds().clearPlayed();
        // Leaving the book tab and coming back makes the header refresh.
        main.findViewById(R.id.tab_class).performClick();
        main.findViewById(R.id.tab_book).performClick();
        Host.run(1500);
        assertFalse(MainFlow.sounds().wasResourcePlayed(R.raw.coin));
        // After AppFlow.record(101, 0, 0), the next refresh must raise the balance from 31 to 33,
        // play the coin sound and show the badge.
        AppFlow.record(101, 0, 0);
        main.findViewById(R.id.tab_class).performClick();
        main.findViewById(R.id.tab_book).performClick();
        assertTrue(Host.runUntil(() -> "33".equals(text(home, R.id.tvCoinNumber)), 5000));
        assertTrue(MainFlow.sounds().wasResourcePlayed(R.raw.coin));
        assertEquals(View.VISIBLE, home.findViewById(R.id.reward_txt).getVisibility());

        // The portrait and the coin layer both lead to CoinActivity.
        assertEquals(CoinActivity.class.getName(), opened(MainFlow.tapStarts(home.findViewById(R.id.msvPortrait))));
        assertEquals(CoinActivity.class.getName(), opened(MainFlow.tapStarts(home.findViewById(R.id.llCoinLayer))));
        Intent fm = MainFlow.tapStarts(home.findViewById(R.id.top_fm));
        assertEquals(FMPlayActivity.class.getName(), opened(fm));
        // The defaults are the opposite of the expected values (false for isFirst, true for
        // isMine), so a missing extra fails either check.
        assertTrue(fm.getBooleanExtra("isFirst", false));
        assertFalse(fm.getBooleanExtra("isMine", true));
        assertEquals(CollectBookActivity.class.getName(), opened(MainFlow.tapStarts(home.findViewById(R.id.top_collect))));
        Intent guide = MainFlow.tapStarts(home.findViewById(R.id.guide));
        assertEquals(H5ViewActivity.class.getName(), opened(guide));
        // The guide URL is the test server's base URL followed by h5/guide.
        assertEquals(Host.server().baseUrl() + "h5/guide", guide.getStringExtra("web_url"));
    }

    /** Job 6: the me tab shows the user (profile unset, then set) and its rows open their pages. */
    @Test
    public void meTabShowsUserAndRowsOpenTheirPages() {
        MainActivity main = AppFlow.signIn();
        main.findViewById(R.id.tab_me).performClick();
        View me = MainFlow.page(main, MeFragment.class);
        // Waits for both counts; one medal comes from the first check-in.
        assertTrue(Host.runUntil(() -> "31".equals(text(me, R.id.tvCoinNumber)) && "1".equals(text(me, R.id.tvMedalNumber)), 8000));
        TextView name = me.findViewById(R.id.tvName);
        assertEquals("用户" + SettingsStore.getInstance().getLoginPhone().substring(7), name.getText().toString());
        // With no gender set, the gender icon is hidden and the name's end drawable is the red
        // edit icon.
        assertEquals(View.GONE, me.findViewById(R.id.ivGender).getVisibility());
        assertEquals(R.drawable.main_me_icon_edit_red, resOf(name.getCompoundDrawables()[2]));

        // LocalDate's ISO text with the dashes removed gives an eight-digit year-month-day number
        // for the day after the seventh birthday, so the age shown today is exactly 7.
        int birthday = Integer.parseInt(LocalDate.now().minusYears(7).minusDays(1).toString().replace("-", ""));
        MainFlow.updateProfile("小明", 1, birthday);
        // Switching away and back makes the me page reload the changed user.
        main.findViewById(R.id.tab_book).performClick();
        main.findViewById(R.id.tab_me).performClick();
        assertTrue(Host.runUntil(() -> "小明".equals(name.getText().toString()), 5000));
        assertEquals("7岁", text(me, R.id.tvAge));
        assertEquals(R.drawable.me_info_male, resOf(((ImageView) me.findViewById(R.id.ivGender)).getDrawable()));
        // Once a profile is set, the end drawable switches from the red edit icon to the plain
        // one.
        assertEquals(R.drawable.main_me_icon_edit, resOf(name.getCompoundDrawables()[2]));

        // Each row pairs a view id with the activity its tap must start.
        Object[][] rows = {
                {R.id.tvName, PersonalProfileActivity.class}, {R.id.ivSetting, SettingActivity.class},
                {R.id.llMedal, MedalActivity.class}, {R.id.llCoin, CoinActivity.class},
                {R.id.tvReadReport, ReadReportActivity.class}, {R.id.tvMyWorks, WorksActivity.class},
                {R.id.tvFeedback, FeedbackActivity.class}, {R.id.tvSendBook, SendBookActivity.class},
                {R.id.llListen, H5ViewActivity.class}};
        for (Object[] row : rows) {
            Intent intent = MainFlow.tapStarts(me.findViewById((Integer) row[0]));
            assertEquals(((Class<?>) row[1]).getName(), opened(intent));
        }
        // The listening row's URL comes from ServerType.URL_GO_TALKEE, not from the test server.
        assertEquals(ServerType.URL_GO_TALKEE.getUrl(), MainFlow.tapStarts(me.findViewById(R.id.llListen)).getStringExtra("web_url"));

        // A user not loaded yet (the store's empty user) on a new me page: no made-up values.
        SettingsStore.getInstance().saveUser(null);
        MeFragment unloaded = new MeFragment();
        // commitNow creates the fragment's view at once, so it can be read straight away without
        // running the looper.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, unloaded).commitNow();
        // With no stored user, the name and the balance stay empty and the gender icon stays
        // hidden.
        assertEquals("", text(unloaded.getView(), R.id.tvName));
        assertEquals(View.GONE, unloaded.getView().findViewById(R.id.ivGender).getVisibility());
        assertEquals("", text(unloaded.getView(), R.id.tvCoinNumber));
    }
}
