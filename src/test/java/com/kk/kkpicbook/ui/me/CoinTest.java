/*
 * Robolectric tests for the coin page. They set server state through AppFlow.api calls, open
 * CoinActivity from the me tab and check the sign-in week, the four task rows and the reward flow.
 * Task rows are read through status, which scrolls first because RecyclerView binds only rows that
 * are laid out. The second test changes the server after the list has loaded to check how the page
 * handles a refused reward.
 */
package com.kk.kkpicbook.ui.me;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.library.util.DensityUtils;
import com.kk.kkpicbook.ui.main.CollectBookActivity;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.ui.widget.RewardDialog;
import com.kk.kkpicbook.entity.UserBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.Host;

import static com.kk.kkpicbook.AppFlow.api;
import static com.kk.kkpicbook.ui.me.MeFlow.str;
import static com.kk.kkpicbook.ui.me.MeFlow.text;
import static com.kk.kkpicbook.ui.me.MeFlow.userId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoinTest {

    @Test
    public void tasksLeadToTheirPagesAndADoneTaskPaysItsReward() {
        MainActivity main = MeFlow.meTab();
        // blockingFirst waits for the reply, so the server state is set before the page asks for
        // its tasks.
        api().collectBook(101, true, userId()).blockingFirst();
        CoinActivity coin = MeFlow.open(main, R.id.llCoin);
        RecyclerView sign = coin.findViewById(R.id.sign_recycleview);
        RecyclerView tasks = coin.findViewById(R.id.task_recycleview);
        // All seven day cells and four tasks must be bound before any row is read.
        assertTrue(Host.runUntil(() -> sign.getChildCount() == 7 && tasks.getAdapter().getItemCount() == 4, 5000));
        assertEquals(str(R.string.coin_has_sign_days, 1), text(coin, R.id.sign_day));
        // The first day cell is 45 dp wide and the others 32 dp, compared in pixels through
        // DensityUtils.
        assertEquals(DensityUtils.dp2px(45), sign.getChildAt(0).findViewById(R.id.dayView).getLayoutParams().width);
        assertEquals(DensityUtils.dp2px(32), sign.getChildAt(1).findViewById(R.id.dayView).getLayoutParams().width);

        // Task row 1 opens the collected books and row 2 opens the send-book page.
        status(tasks, 1).performClick();
        assertTrue(Host.awaitNext(5000) instanceof CollectBookActivity);
        status(tasks, 2).performClick();
        SendBookActivity send = (SendBookActivity) Host.awaitNext(5000);
        SendBookTest.shareFirstBook(send);
        send.onBackPressed();
        // Delivers SendBookActivity's result to the coin page, as the system does after Back.
        MeFlow.returnResult(coin, send);
        // Waits for row 2's status text to switch to #333333 after the share.
        assertTrue(Host.runUntil(() -> status(tasks, 2).getCurrentTextColor() == Color.parseColor("#333333"), 5000));
        status(tasks, 2).performClick();
        RewardDialog reward = MeFlow.dialog(coin, RewardDialog.class);
        // The claim shows a +5 reward dialog.
        assertEquals("+5", ((TextView) reward.findViewById(R.id.tvRewardName)).getText().toString());
        // The balance and totals are compared with the user fetched directly from the server after
        // the claim.
        UserBean user = api().getUserInfo(userId()).blockingFirst().getData();
        assertTrue(Host.runUntil(() -> text(coin, R.id.tvCoinNumber).equals(str(R.string.coin_now, user.getGoldAmount())), 5000));
        assertEquals(str(R.string.coin_total, user.getGoldIncreaseTotal()), text(coin, R.id.tvTotalNumber));
        assertEquals(str(R.string.coin_has_used, user.getGoldDecreaseTotal()), text(coin, R.id.tvUsedNumber));
        assertEquals(str(R.string.coin_task_complete), status(tasks, 2).getText().toString());

        // The result of row 0, handed back to the main screen, must select the book tab.
        status(tasks, 0).performClick();
        MeFlow.returnResult(main, coin);
        assertTrue(main.findViewById(R.id.tab_book).isSelected());
    }

    @Test
    public void rewardTakenElsewhereIsRefused() {
        MainActivity main = MeFlow.meTab();
        // The share is made on the server so the task's reward is ready before the page loads.
        api().shareBook(101, "LISTEN_SHARE", userId()).blockingFirst();
        CoinActivity coin = MeFlow.open(main, R.id.llCoin);
        RecyclerView tasks = coin.findViewById(R.id.task_recycleview);
        assertTrue(Host.runUntil(() -> tasks.getAdapter().getItemCount() == 4, 5000));
        // The reward is taken on another device while this list still shows it as ready.
        api().receiveTaskReward(userId(), 3).blockingFirst();
        status(tasks, 2).performClick();
        // The server refuses the claim, and the page shows the coin_task_reward_err_444 toast.
        assertTrue(Host.runUntil(() -> MeFlow.toastIs(R.string.coin_task_reward_err_444), 5000));
    }

    private static TextView status(RecyclerView tasks, int row) {
        // Scrolling and then 100 ms of looper time let the row be laid out and bound, so
        // findViewHolderForAdapterPosition returns a holder and not null.
        tasks.scrollToPosition(row);
        Host.run(100);
        return tasks.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.status);
    }
}
