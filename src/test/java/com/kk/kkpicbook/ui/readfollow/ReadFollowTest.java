/*
 * Drives the read-along screen under Robolectric from a signed-in main screen. Each test reads the
 * pages of book 101 by playing each page's audio and recording from the host's microphone. It
 * checks the score text, stars, sounds and dialogs each page gets, then follows on to the complete
 * screen and to My Works. The shared steps come from ReadAlongFlow by static import. Each wait
 * hands runShown a condition and a limit in milliseconds and asserts that the condition came true.
 */
package com.kk.kkpicbook.ui.readfollow;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.kkpicbook.AppFlow;
import com.kk.kkpicbook.Constants;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.ui.bookdetail.BookReadFollowActivity;
import com.kk.kkpicbook.ui.bookdetail.BookReadFollowCompleteActivity;
import com.kk.kkpicbook.ui.bookdetail.ScoreExcellentDialog;
import com.kk.kkpicbook.ui.bookdetail.ScorePerfectDialog;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.ui.me.WorksActivity;
import com.kk.kkpicbook.ui.widget.MessageDialog;
import com.kk.kkpicbook.ui.widget.RewardDialog;
import com.kk.kkpicbook.ui.widget.TitleBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import androidx.test.platform.app.InstrumentationRegistry;

import standin.host.Host;

import static com.kk.kkpicbook.ui.readfollow.ReadAlongFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadFollowTest {

    @Test
    public void readAlongScoresEachPageThenOpensTheCompleteScreen() {
        BookReadFollowActivity follow = startReadAlong(AppFlow.signIn());
        View page = page(follow, 0);
        // the page audio plays, then recording starts by itself; the host's tone scores full marks
        assertTrue(runShown(follow, () -> "100".equals(text(page, R.id.mine_txt)), 30000));
        assertTrue(lastShown(ScorePerfectDialog.class).isShowing());
        assertEquals(3, stars(page));
        // A canonical WAV header is 44 bytes, so a length above 44 means the file holds samples
        // and not only a header.
        assertTrue(new File(Constants.WORK_DIR + "101/page1.wav").length() > 44);

        ImageView mineIcon = page.findViewById(R.id.mine_icon);
        page.findViewById(R.id.mine_btn).performClick();
        // The icon is asserted animated straight after the click, with no wait, so the click
        // itself switches it. It must then stop again by itself within 10000 ms.
        assertTrue(mineIcon.getDrawable() instanceof AnimationDrawable);
        assertTrue(runShown(follow, () -> !(mineIcon.getDrawable() instanceof AnimationDrawable), 10000));
        ImageView originalIcon = page.findViewById(R.id.ori_icon);
        page.findViewById(R.id.ori_btn).performClick();
        // Unlike the recording's icon, the original audio's animation is waited for, up to 6000
        // ms, so it begins only after a later step, and it must then end.
        assertTrue(runShown(follow, () -> originalIcon.getDrawable() instanceof AnimationDrawable, 6000));
        assertTrue(runShown(follow, () -> !(originalIcon.getDrawable() instanceof AnimationDrawable), 10000));

        follow.onBackPressed();
        assertTrue(lastShown(MessageDialog.class).isShowing());
        // tvLeft is the choice that keeps the reader open: after it the activity must not be
        // finishing.
        lastShown(MessageDialog.class).findViewById(R.id.tvLeft).performClick();
        assertFalse(follow.isFinishing());

        swipeLeft(follow.findViewById(R.id.viewpage));
        // After the swipe the remaining pages are read, and within 80000 ms the app must have
        // started another activity. Host.next() launches it, and the cast throws
        // ClassCastException if it is not the complete screen.
        assertTrue(runShown(follow, () -> startedNext(follow), 80000));
        BookReadFollowCompleteActivity complete = (BookReadFollowCompleteActivity) Host.next();

        // Read again before the later reward dialogs show: the closed screen shows none.
        awaitSubmitted(complete);
        // The count is taken after the submit reply. ShadowDialog keeps every dialog ever shown,
        // so the size only grows, and an equal size later means none appeared.
        int dialogs = ShadowDialog.getShownDialogs().size();
        clickText(complete, R.string.book_readfollow_again);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(complete);
        // idleFor moves the main looper's clock 7 seconds and runs everything posted in that span,
        // so a delayed reward dialog would show now and raise the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void completeScreenUploadsTheRecordingsSubmitsRewardsSharesAndReadsAgain() {
        BookReadFollowCompleteActivity complete = readWholeBook(AppFlow.signIn());
        // fighting holds score_4 for a score of 100, while the third test expects score_1 for 49,
        // so the text depends on the score.
        assertEquals(complete.getString(R.string.book_readfollow_score_4, 100), text(complete.getWindow().getDecorView(), R.id.fighting));
        clickText(complete, R.string.book_readfollow_repeat);   // before the submit reply: nothing to play yet
        assertFalse(complete.isFinishing());
        awaitSubmitted(complete);
        TextView reward = complete.findViewById(R.id.tvShareScore);
        // The reward label reads +5 followed by the coin unit string; it is checked only after the
        // submit reply.
        assertEquals("+5" + complete.getString(R.string.me_coin_u), reward.getText().toString());
        assertTrue(lastShown(RewardDialog.class) != null);

        // The share starts from the reward label's parent view, not from the label.
        share(complete, (View) reward.getParent());
        assertEquals(complete.getString(R.string.share_success_go_task), latestToast());
        assertTrue(runShown(complete, () -> !reward.isShown(), 10000));   // the share task is done

        clickText(complete, R.string.book_readfollow_again);
        Intent again = nextStarted(complete);
        assertEquals(BookReadFollowActivity.class.getName(), again.getComponent().getClassName());
        // getIntExtra defaults to 0 here, so a missing bookid extra fails the check.
        assertEquals(101, again.getIntExtra("bookid", 0));
    }

    @Test
    public void scoreBandsGiveTheirDialogsAndStarsThreeFailsSkipAndTheWorkKeepsTheAverage() {
        MainActivity main = AppFlow.signIn();
        // The source is set before the read-along starts, so the first page records it: 1.38 / 1.6
        // is 0.8625, shown as 86.
        ShadowAudioRecord.setSource(voiced(22080));   // 1.38 s of the 1.6 s that four words take: 86
        BookReadFollowActivity follow = startReadAlong(main);
        View first = page(follow, 0);
        assertTrue(runShown(follow, () -> "86".equals(text(first, R.id.mine_txt)), 30000));
        assertTrue(lastShown(ScoreExcellentDialog.class).isShowing());
        // 86 earns three stars, as 100 does, but with the excellent dialog in place of the perfect
        // one.
        assertEquals(3, stars(first));

        long scoreDialogs = scoreDialogsShown();
        // Changing the source now reaches only the next page's recording: 0.98 / 1.6 is 0.6125,
        // shown as 61.
        ShadowAudioRecord.setSource(voiced(15680));   // 0.98 s: 61, the "good" sound and no dialog
        // page(follow, 1) is tested for null first because the second page may not exist yet when
        // the condition is first checked.
        assertTrue(runShown(follow, () -> page(follow, 1) != null && "61".equals(text(page(follow, 1), R.id.mine_txt)), 30000));
        // Equal counts before and after mean neither the perfect nor the excellent dialog showed
        // for 61.
        assertEquals(scoreDialogs, scoreDialogsShown());
        assertTrue(sounds(follow).wasResourcePlayed(R.raw.good));
        assertEquals(2, stars(page(follow, 1)));

        // A source of 0 voiced samples leaves the third page nothing to score.
        ShadowAudioRecord.setSource(voiced(0));
        assertTrue(runShown(follow, () -> page(follow, 2) != null, 20000));
        View last = page(follow, 2);
        int[] fails = {0};
        boolean[] wasEnabled = {true};
        runShown(follow, () -> {
            boolean enabled = last.findViewById(R.id.playbtn).isEnabled();   // off for 1 s after each fail
            // A fail is counted at each change from enabled to disabled seen between checks. The
            // condition returns startedNext, so sampling goes on until the app starts the next
            // activity.
            fails[0] += wasEnabled[0] && !enabled ? 1 : 0;
            wasEnabled[0] = enabled;
            return startedNext(follow);
        }, 80000);
        // Exactly three fails are expected before the app moves on. mine_btn staying disabled
        // shows that no recording of that page can be played.
        assertEquals(3, fails[0]);
        assertTrue(sounds(follow).wasResourcePlayed(R.raw.try_again));
        assertFalse(last.findViewById(R.id.mine_btn).isEnabled());

        BookReadFollowCompleteActivity complete = (BookReadFollowCompleteActivity) Host.next();
        // 147 / 3 is exactly 49, so the integer average loses nothing here, and the failed page
        // counts as 0 rather than being left out.
        int average = (86 + 61 + 0) / 3;
        assertEquals(complete.getString(R.string.book_readfollow_score_1, average), text(complete.getWindow().getDecorView(), R.id.fighting));
        awaitSubmitted(complete);
        ((TitleBar) complete.findViewById(R.id.titlebar)).getChildAt(0).performClick();
        WorksActivity works = openMyWorks(main);
        RecyclerView list = works.findViewById(R.id.rvList);
        assertTrue(runShown(works, () -> list.getChildCount() == 1, 10000));
        TextView score = list.getChildAt(0).findViewById(R.id.tvScore);
        assertEquals(works.getString(R.string.work_score, average), score.getText().toString());
        // The grey 0xFFBBBBBB for 49 differs from the 0xFFFF5454 that WorksTest expects for a work
        // scoring 100.
        assertEquals(0xFFBBBBBB, score.getCurrentTextColor());
    }

    /**
     * Counts every perfect or excellent score dialog ever shown, dismissed ones included, so two
     * counts that match mean none appeared in between.
     */
    private static long scoreDialogsShown() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ScorePerfectDialog || d instanceof ScoreExcellentDialog).count();
    }
}
