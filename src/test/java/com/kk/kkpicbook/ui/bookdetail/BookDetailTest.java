/*
 * Robolectric tests that sign in through the real screens, open books from the main screen with
 * BookFlow helpers, and check the detail, download, play and completion screens against the
 * backend's book data. Each test signs in a new user, so unlocks, coins, collections and records
 * start empty. Waits go through Host.runUntil and framesUntil, which return false on timeout; the
 * assertions turn that into a failure.
 */
package com.kk.kkpicbook.ui.bookdetail;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.kkpicbook.AppFlow;
import com.kk.kkpicbook.BookResourceCache;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ServerType;
import com.kk.kkpicbook.ui.login.LoginActivity;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.ui.me.H5ViewActivity;
import com.kk.kkpicbook.ui.widget.RewardDialog;
import com.kk.kkpicbook.ui.widget.ShareDialog2;
import com.kk.kkpicbook.ui.widget.TitleBar;
import com.kk.kkpicbook.util.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.host.Host;

import static com.kk.kkpicbook.AppFlow.api;
import static com.kk.kkpicbook.AppFlow.record;
import static com.kk.kkpicbook.ui.bookdetail.BookFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {

    /**
     * Each call takes the next recorded start from Robolectric's queue, so calls must follow the
     * order in which activities were started.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void bookDetailShowsUnlocksAndCollects() {
        BookDetailActivity detail = openBook(AppFlow.signIn(), 0, 1);
        assertEquals("The Dog", titleOf(detail));
        assertEquals("共9个单词", text(detail, R.id.words_count));
        // The thumb counts as loaded once its drawable differs in size from the default cover.
        assertTrue(Host.runUntil(() -> loaded(detail.findViewById(R.id.thumb), R.drawable.app_cover_default), 5000));
        assertEquals("10金币解锁", text(detail, R.id.unlock_layout));

        detail.findViewById(R.id.copyright).performClick();
        Intent web = nextStarted();
        assertEquals(H5ViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("web_url").endsWith("h5/copyright?bookId=102"));

        // The button offered a 10-coin unlock. After success the unlock row hides and the download
        // row takes its place.
        detail.findViewById(R.id.unlock_layout).performClick();
        assertToast("解锁成功");
        assertEquals(View.GONE, detail.findViewById(R.id.unlock_layout).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.download_layout).getVisibility());

        // The right title button toggles the collection: the first tap collects and the second
        // removes.
        titleRight(detail, R.id.titlebar).performClick();
        assertToast("收藏成功");
        titleRight(detail, R.id.titlebar).performClick();
        assertToast("已取消收藏");
    }

    @Test
    public void lockedBookRefusesCollectingAndTellsMissingCoins() {
        MainActivity main = AppFlow.signIn();
        BookDetailActivity dog = openBook(main, 0, 1);
        // A locked book refuses collecting with a toast.
        titleRight(dog, R.id.titlebar).performClick();
        assertToast("解锁后才能收藏哦");
        // Unlocking two books spends coins; the remaining gold is then read straight from the
        // server.
        unlock(dog).finish();
        unlock(openBook(main, 0, 2)).finish();
        int gold = api().getUserInfo(SettingsStore.getInstance().getUserId()).blockingFirst().getData().getGoldAmount();
        BookDetailActivity rainbow = openBook(main, 1, 1);
        rainbow.findViewById(R.id.unlock_layout).performClick();
        // The shortfall is 10 minus the current gold: with 4 coins left, the toast says 6 are
        // missing.
        assertToast("解锁失败，还差" + (10 - gold) + "金币");
        assertEquals(View.VISIBLE, rainbow.findViewById(R.id.unlock_layout).getVisibility());
    }

    @Test
    public void downloadsBookZipsAndShowsTheRowAgain() {
        MainActivity main = AppFlow.signIn();
        // The downloaded book is looked up below as id 101.
        BookDetailActivity detail = openBook(main, 0, 0);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.download_txt).getVisibility());
        detail.findViewById(R.id.download_layout).performClick();
        // The arrow-progress view shows while the download runs.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.download_arrow_progress).getVisibility());
        assertTrue(Host.runUntil(() -> detail.findViewById(R.id.read_play_layout).getVisibility() == View.VISIBLE, 10000));
        assertTrue(BookResourceCache.getInstance().findImgFile(101, "page3").endsWith("page3.png"));
        assertTrue(BookResourceCache.getInstance().findAudioFile(101, "page3").endsWith("page3.wav"));
        detail.finish();

        // Reopening finds the cached files, so the read/play row shows at once and the download
        // row stays hidden.
        BookDetailActivity again = openBook(main, 0, 0);
        assertEquals(View.VISIBLE, again.findViewById(R.id.read_play_layout).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.download_layout).getVisibility());
    }

    @Test
    public void failedDownloadShowsThePromptAndRetryWorks() throws Exception {
        // Book id 103 must be unlocked before its download row appears.
        BookDetailActivity detail = unlock(openBook(AppFlow.signIn(), 0, 2));
        // A file where the book's image folder belongs: the image zip cannot be written.
        File blocker = new File(BookResourceCache.getInstance().getImgDir(103));
        // The parent folder is created when missing, so createNewFile can place the blocking file.
        assertTrue(blocker.getParentFile().isDirectory() || blocker.getParentFile().mkdirs());
        assertTrue(blocker.createNewFile());
        View download = detail.findViewById(R.id.download_layout);
        download.performClick();
        // After the failure, the download icon and text are back, the read/play row stays hidden,
        // and the button is enabled again for a retry.
        assertTrue(Host.runUntil(() -> detail.findViewById(R.id.download_icon).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.download_txt).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.read_play_layout).getVisibility());
        assertTrue(download.isEnabled());

        // Removing the blocker lets the retry write the image zip.
        assertTrue(blocker.delete());
        tap(download);
        assertTrue(Host.runUntil(() -> detail.findViewById(R.id.read_play_layout).getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void listensPageByPageToTheCompleteScreen() {
        // The play screen's title shows current page / page count.
        BookPlayActivity play = listen(openBook(AppFlow.signIn(), 1, 0));
        assertEquals("1 / 2", titleOf(play));
        assertEquals("The apple is red.", pageText(play));
        assertTrue(Host.runUntil(() -> loaded(currentPage(play).findViewById(R.id.thumb), R.drawable.main_home_item_cover), 5000));
        // Pages advance on their own after the audio; this steps frames for up to 8000 until page
        // 2 shows.
        assertTrue(framesUntil(play, () -> "2 / 2".equals(titleOf(play)), 8000));
        assertEquals("The sky is blue.", pageText(play));
        // listenToEnd returns the completion screen and leaves the play screen finishing.
        BookPlayCompleteActivity complete = listenToEnd(play);
        assertTrue(play.isFinishing());
        assertNotNull(complete);
    }

    @Test
    public void translationAndPauseHoldThePage() {
        BookPlayActivity play = listen(openBook(AppFlow.signIn(), 1, 0));
        View page = currentPage(play);
        // Tapping the word area swaps the English line for its translation and back.
        page.findViewById(R.id.wordlayout).performClick();
        assertEquals("苹果是红色的。", ((TextView) page.findViewById(R.id.word)).getText().toString());
        // The condition never holds, so this just lets 3000 of frames pass; the title staying on
        // page 1 shows the translation holds the page.
        framesUntil(play, () -> false, 3000);
        assertEquals("1 / 2", titleOf(play));
        page.findViewById(R.id.wordlayout).performClick();
        assertEquals("The apple is red.", ((TextView) page.findViewById(R.id.word)).getText().toString());
        // After switching back, playback resumes and the pager must settle on index 1, the second
        // page.
        assertTrue(settlesOn(play, 1));

        // The right title button pauses; 4000 of frames then start no activity, so the end was not
        // reached, and a second tap resumes.
        titleRight(play, R.id.titlebar).performClick();
        framesUntil(play, () -> false, 4000);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        titleRight(play, R.id.titlebar).performClick();
        assertNotNull(listenToEnd(play));
    }

    @Test
    public void listenCompleteRewardsAndShares() {
        BookPlayCompleteActivity complete = listenToEnd(listen(openBook(AppFlow.signIn(), 1, 0)));
        // Reaching the end shows the reward dialog.
        RewardDialog reward = awaitDialog(RewardDialog.class);
        assertEquals("恭喜获得奖励", text(reward, R.id.tvTitle));
        // The share label gains its bonus once the completion screen's data arrives.
        assertTrue(Host.runUntil(() -> "分享+5金币".equals(text(complete, R.id.share_add_score)), 5000));

        // Sharing needs the storage permissions granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        complete.findViewById(R.id.share_add_score).performClick();
        awaitDialog(ShareDialog2.class).findViewById(R.id.tvWechat).performClick();
        assertToast("分享成功，去任务中心领取奖励吧");
        // After one share the label drops the bonus.
        assertTrue(Host.runUntil(() -> "分享".equals(text(complete, R.id.share_add_score)), 5000));

        // The gift-course link opens the web page activity with the URL from ServerType.
        tapText(complete, "外教课");
        Intent gift = nextStarted();
        assertEquals(H5ViewActivity.class.getName(), gift.getComponent().getClassName());
        assertEquals(ServerType.URL_GO_TALKEE.getUrl(), gift.getStringExtra("web_url"));
        // Listen again starts a new play screen and finishes the completion screen.
        tapText(complete, "再听一遍");
        assertEquals(BookPlayActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(complete.isFinishing());
    }

    @Test
    public void listeningToTheUnitsLastBookShowsTheMedalReward() {
        MainActivity main = AppFlow.signIn();
        // Unit 105 is unlocked and records for books 104 and 105 are filed through the API first,
        // so that listening to book (1, 0) triggers the medal.
        assertTrue(api().unlockUnit(105, SettingsStore.getInstance().getUserId()).blockingFirst().getData().isUnLock());
        record(105, 0, 0);
        record(104, 1, 90);
        record(105, 1, 90);
        listenToEnd(listen(openBook(main, 1, 0)));
        assertEquals("恭喜获得奖励", text(awaitDialog(RewardDialog.class), R.id.tvTitle));
        // The medal dialog comes after the reward dialog, so this waits up to 8000 for the latest
        // dialog to carry the medal name.
        assertTrue(Host.runUntil(() -> "色彩小画家".equals(text(ShadowDialog.getLatestDialog(), R.id.tvMedalName)), 8000));
    }

    @Test
    public void guestsAreSentToLogin() {
        LoginActivity login = AppFlow.openLogin();
        // Guest login needs the phone-state permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        login.findViewById(R.id.tv_guest_login).performClick();
        MainActivity main = (MainActivity) Host.awaitNext(5000);
        BookDetailActivity detail = openBook(main, 1, 0);
        // A guest tapping collect is sent to login; listening still works, but read-along on the
        // completion screen also sends the guest to login.
        titleRight(detail, R.id.titlebar).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        BookPlayCompleteActivity complete = listenToEnd(listen(detail));
        tapText(complete, "跟读");
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private static BookDetailActivity unlock(BookDetailActivity detail) {
        View unlock = detail.findViewById(R.id.unlock_layout);
        unlock.performClick();
        // The row hides only after the server confirms the unlock, so waiting for it keeps later
        // steps from racing the request.
        assertTrue(Host.runUntil(() -> unlock.getVisibility() == View.GONE, 5000));
        return detail;
    }

    /** Waits until the pager has settled on the page (the app then plays it) and the audio has begun. */
    private static boolean settlesOn(BookPlayActivity play, int page) {
        ViewPager pager = play.findViewById(R.id.viewpage);
        // A one-element array lets the anonymous listener set a flag that the lambda reads.
        boolean[] idle = new boolean[1];
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Recomputed on every state change, so it holds only while the latest change is
                // idle on the target page.
                idle[0] = state == ViewPager.SCROLL_STATE_IDLE && pager.getCurrentItem() == page;
            }
        });
        // Steps frames for up to 5000 until the pager settles, then runs the host 100 more so
        // playback of the page has begun.
        boolean settled = framesUntil(play, () -> idle[0], 5000);
        Host.run(100);
        return settled;
    }

    private static String titleOf(Activity a) {
        // Child 1 of TitleBar is the title TextView, following the bar's construction order.
        return ((TextView) ((TitleBar) a.findViewById(R.id.titlebar)).getChildAt(1)).getText().toString();
    }

    /** The image view shows a picture other than its placeholder (told apart by size). */
    private static boolean loaded(View image, int placeholder) {
        Drawable d = ((ImageView) image).getDrawable();
        Drawable p = image.getContext().getResources().getDrawable(placeholder);
        // A null drawable is not loaded, and a real picture of exactly the placeholder's size also
        // reads as not loaded.
        return d != null && (d.getIntrinsicWidth() != p.getIntrinsicWidth() || d.getIntrinsicHeight() != p.getIntrinsicHeight());
    }

    private static View currentPage(BookPlayActivity play) {
        ViewPager pager = play.findViewById(R.id.viewpage);
        // Reads the activity's pageAdapter field directly and takes the page item at the pager's
        // current index.
        return play.pageAdapter.getPageItem(pager.getCurrentItem()).getView();
    }

    private static String pageText(BookPlayActivity play) {
        return ((TextView) currentPage(play).findViewById(R.id.word)).getText().toString();
    }
}
