/*
 * Checks the send-book screen reached from the me tab in two cases: sharing a book the user
 * collected, and the empty view when nothing is collected. The collection is set on the server
 * before the screen opens, so the screen loads it. shareFirstBook taps the first grid cell and
 * shares through the ShareDialog, then waits for the toast that points to the task.
 */
package com.kk.kkpicbook.ui.me;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.ui.widget.FullGridView;
import com.kk.kkpicbook.ui.widget.ShareDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.Host;

import static com.kk.kkpicbook.AppFlow.api;
import static com.kk.kkpicbook.ui.me.MeFlow.userId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendBookTest {

    @Test
    public void sharingACollectedBookIsReportedWithTheTaskResult() {
        MainActivity main = MeFlow.meTab();
        // Book 101 is collected on the server before the screen opens, so its grid has one cell.
        api().collectBook(101, true, userId()).blockingFirst();
        SendBookActivity send = MeFlow.open(main, R.id.tvSendBook);
        shareFirstBook(send);
        // A share sets the screen's result code to RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        // Once the share task's reward is taken, a share earns nothing more.
        api().receiveTaskReward(userId(), 3).blockingFirst();
        ((FullGridView) send.findViewById(R.id.gdBook)).getChildAt(0).performClick();
        MeFlow.shareToWechat(MeFlow.dialog(send, ShareDialog.class));
        // With the reward taken, the toast is the plain share success instead of the one pointing
        // to the task.
        assertTrue(Host.runUntil(() -> MeFlow.toastIs(R.string.share_success), 5000));
    }

    @Test
    public void withoutCollectedBooksTheEmptyViewGoesHome() {
        MainActivity main = MeFlow.meTab();
        SendBookActivity send = MeFlow.open(main, R.id.tvSendBook);
        // With nothing collected, the empty layout shows and the scroll view is gone.
        assertTrue(Host.runUntil(() -> send.findViewById(R.id.layoutEmpty).getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, send.findViewById(R.id.scroll_view).getVisibility());
        send.findViewById(R.id.tvGoHome).performClick();
        MeFlow.returnResult(main, send);
        assertTrue(main.findViewById(R.id.tab_book).isSelected());
    }

    /** Taps the first collected book and shares its card to WeChat. */
    static void shareFirstBook(SendBookActivity send) {
        FullGridView grid = send.findViewById(R.id.gdBook);
        assertTrue(Host.runUntil(() -> grid.getChildCount() > 0, 5000));
        grid.getChildAt(0).performClick();
        ShareDialog share = MeFlow.dialog(send, ShareDialog.class);
        // The dialog title is the string formatted with the first collected book's name.
        assertEquals(MeFlow.str(R.string.book_collect_share_dialog_title, "The Cat"),
                ((TextView) share.findViewById(R.id.tv_book_name)).getText().toString());
        MeFlow.shareToWechat(share);
        assertTrue(Host.runUntil(() -> MeFlow.toastIs(R.string.share_success_go_task), 5000));
    }
}
