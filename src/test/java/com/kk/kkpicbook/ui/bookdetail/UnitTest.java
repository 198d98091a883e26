/*
 * Walks the unit page against the app's API: locked books and unlocking them with coins, the
 * message for too few coins, and a completed unit's report shared for a reward. Each test signs in
 * through AppFlow.signIn, opens a unit by its home-list position with BookFlow.openUnit, and
 * asserts on texts and visibilities. masks and visible count the book rows that still show a lock
 * mask. Server state that other screens would produce is set up directly through AppFlow.api and
 * AppFlow.record.
 */
package com.kk.kkpicbook.ui.bookdetail;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.kk.kkpicbook.AppFlow;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.ui.widget.MedalDetailDialog;
import com.kk.kkpicbook.ui.widget.RewardDialog;
import com.kk.kkpicbook.ui.widget.ShareDialog2;
import com.kk.kkpicbook.util.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.host.Host;

import static com.kk.kkpicbook.AppFlow.api;
import static com.kk.kkpicbook.AppFlow.record;
import static com.kk.kkpicbook.ui.bookdetail.BookFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnitTest {

    @Test
    public void unitPageShowsBooksUnlocksAndOpensTheMedal() {
        UnitActivity unit = openUnit(AppFlow.signIn(), 0);
        // Unit 0 lays out three books, and two of them are masked, which matches the
        // two-books-to-unlock detail text.
        assertEquals(3, masks(unit).length);
        assertEquals(2, visible(masks(unit)));
        assertEquals("待解锁2本绘本", text(unit, R.id.tvDetail));
        assertEquals("25金币解锁", text(unit, R.id.tvBottomBtn));

        // flBottom carries the unlock price shown in tvBottomBtn, and clicking it spends the
        // coins.
        unit.findViewById(R.id.flBottom).performClick();
        assertToast("解锁成功");
        // Once unlocked, the detail text switches to the unit's book, listen and read counts; the
        // wait covers the server's reply.
        assertTrue(Host.runUntil(() -> "本单元3本，听0本，读0本".equals(text(unit, R.id.tvDetail)), 5000));
        // No mask is left after the unlock.
        assertEquals(0, visible(masks(unit)));
        assertEquals("/6", text(unit, R.id.tvTotalNumber));
        // The bottom bar goes away once nothing is left to unlock.
        assertEquals(View.GONE, unit.findViewById(R.id.llBottom).getVisibility());

        unit.findViewById(R.id.ivMedal).performClick();
        // The medal tap opens a MedalDetailDialog, which awaitDialog waits up to 8000 ms to see
        // showing.
        assertEquals("动物小达人", text(awaitDialog(MedalDetailDialog.class), R.id.tvName));

        ((RecyclerView) unit.findViewById(R.id.rvList)).getChildAt(2).findViewById(R.id.rlRoot).performClick();
        // The book row at child index 2 starts BookDetailActivity with the book's id as the
        // "bookid" extra, expected here to be 103.
        Intent book = shadowOf(unit).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(103, book.getIntExtra("bookid", 0));
    }

    @Test
    public void unitUnlockWithTooFewCoinsTellsTheShortfall() {
        MainActivity main = AppFlow.signIn();
        UnitActivity animals = openUnit(main, 0);
        animals.findViewById(R.id.flBottom).performClick();
        // Waiting for llBottom to disappear makes sure the first unlock has spent its coins before
        // the balance is read.
        assertTrue(Host.runUntil(() -> animals.findViewById(R.id.llBottom).getVisibility() == View.GONE, 5000));
        // Finishing the first unit page means the next openUnit's awaitNext returns the second
        // one.
        animals.finish();
        // The balance is read straight from the API; the expected shortfall is the 10-coin price
        // minus it, so a balance of 3 gives a shortfall of 7.
        int gold = api().getUserInfo(SettingsStore.getInstance().getUserId()).blockingFirst().getData().getGoldAmount();
        UnitActivity colors = openUnit(main, 1);
        assertEquals("10金币解锁", text(colors, R.id.tvBottomBtn));
        colors.findViewById(R.id.flBottom).performClick();
        assertToast("解锁失败，还差" + (10 - gold) + "金币");
        // After a refused unlock, the button's text changes to the not-enough-coins label.
        assertEquals("金币不足", text(colors, R.id.tvBottomBtn));
    }

    @Test
    public void completedUnitReportIsSharedForCoins() {
        MainActivity main = AppFlow.signIn();
        // Listened to and read along every book of the unit "Colors" (read-along itself is another screen's job).
        assertTrue(api().unlockUnit(105, SettingsStore.getInstance().getUserId()).blockingFirst().getData().isUnLock());
        // Books 104 and 105 each get the same pair of record calls, so the unit counts as fully
        // completed.
        for (int bookId : new int[]{104, 105}) {
            record(bookId, 0, 0);
            record(bookId, 1, 90);
        }
        UnitActivity unit = openUnit(main, 1);
        // Opening a completed unit pops a RewardDialog by itself, before any tap.
        assertEquals("恭喜获得绘报", text(awaitDialog(RewardDialog.class), R.id.tvTitle));
        assertEquals("太棒了，你已集齐所有星星！", text(unit, R.id.tvDetail));
        // The bottom button now leads to the reading report instead of an unlock.
        assertEquals("阅读报告", text(unit, R.id.tvBottomBtn));

        unit.findViewById(R.id.flBottom).performClick();
        UnitReportActivity report = (UnitReportActivity) Host.awaitNext(5000);
        // The report's name line waits on the server; the word count and coin label are checked
        // after it has filled in.
        assertTrue(Host.runUntil(() -> "完成了Colors".equals(text(report, R.id.tvUnitName)), 5000));
        assertEquals("学会了16个单词", text(report, R.id.tvUnitWord));
        assertEquals("+5", text(report, R.id.tvCoin));

        // Both storage permissions are granted before sharing, so the share path does not stop at
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        report.findViewById(R.id.llBottom).performClick();
        // The share dialog must be showing before its tvWechat option can be clicked.
        awaitDialog(ShareDialog2.class).findViewById(R.id.tvWechat).performClick();
        assertEquals("+5", text(awaitDialog(RewardDialog.class), R.id.tvRewardName));
        // After the share reward, the report's coin label goes to GONE.
        assertTrue(Host.runUntil(() -> report.findViewById(R.id.tvCoin).getVisibility() == View.GONE, 5000));
    }

    /**
     * Collects the vMask child of each laid-out book row in child order; rows not attached to the
     * RecyclerView are not seen.
     */
    private static View[] masks(UnitActivity unit) {
        RecyclerView books = unit.findViewById(R.id.rvList);
        View[] masks = new View[books.getChildCount()];
        for (int i = 0; i < masks.length; i++) {
            masks[i] = books.getChildAt(i).findViewById(R.id.vMask);
        }
        return masks;
    }

    /**
     * Counts only VISIBLE views; INVISIBLE and GONE both count as hidden.
     */
    private static int visible(View[] views) {
        int n = 0;
        for (View v : views) {
            n += v.getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return n;
    }
}
