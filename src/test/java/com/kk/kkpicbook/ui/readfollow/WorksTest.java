/*
 * Covers My Works after book 101 has been read and submitted. A work whose local recordings are
 * gone shows the download icon; one tap fetches them and a second tap plays them, and the row can
 * then be shared and deleted through the long-press menu. Further tests check that playback takes
 * the three page recordings in page order, that a listed work without its recordings zip does not
 * stay downloading, and that a new user sees the empty state. wav and deleteTree build the
 * expected sources and remove the work's folder.
 */
package com.kk.kkpicbook.ui.readfollow;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.kkpicbook.AppFlow;
import com.kk.kkpicbook.BookResourceCache;
import com.kk.kkpicbook.Constants;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.ui.bookdetail.BookReadFollowCompleteActivity;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.ui.me.WorkPlayCompleteActivity;
import com.kk.kkpicbook.ui.me.WorksActivity;
import com.kk.kkpicbook.ui.me.WorksPlayActivity;
import com.kk.kkpicbook.ui.widget.LoadingDialog;
import com.kk.kkpicbook.ui.widget.MenuDialog;
import com.kk.kkpicbook.ui.widget.TitleBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.host.Host;

import static com.kk.kkpicbook.ui.readfollow.ReadAlongFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorksTest {

    @Test
    public void myWorksListsDownloadsPlaysSharesAndDeletesTheWork() {
        MainActivity main = AppFlow.signIn();
        BookReadFollowCompleteActivity complete = readWholeBook(main);
        awaitSubmitted(complete);
        ((TitleBar) complete.findViewById(R.id.titlebar)).getChildAt(0).performClick();
        // Removing this folder is what makes the row show the download icon asserted below instead
        // of the play icon.
        deleteTree(new File(Constants.WORK_DIR + "101"));   // the system cleared the app's cache

        WorksActivity works = openMyWorks(main);
        RecyclerView list = works.findViewById(R.id.rvList);
        assertTrue(runShown(works, () -> list.getChildCount() == 1, 10000));
        View row = list.getChildAt(0);
        TextView score = row.findViewById(R.id.tvScore);
        assertEquals(works.getString(R.string.work_score, 100), score.getText().toString());
        assertEquals(0xFFFF5454, score.getCurrentTextColor());
        ImageView icon = row.findViewById(R.id.icon);
        assertEquals(R.drawable.me_work_icon_download, shadowOf(icon.getDrawable()).getCreatedFromResId());

        row.performClick();   // the uploaded recordings come back from the stand-in's OSS
        // The first tap downloads: within 20000 ms the icon must turn to play, and page3.wav must
        // again hold more than its 44-byte WAV header.
        assertTrue(runShown(works, () -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.me_work_icon_play, 20000));
        assertTrue(new File(Constants.WORK_DIR + "101/page3.wav").length() > 44);
        // With the files back, the same tap starts WorksPlayActivity and passes the work's score
        // of 100 as an extra.
        row.performClick();
        Intent play = nextStarted(works);
        assertEquals(WorksPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(100, play.getIntExtra("score", 0));

        share(works, row.findViewById(R.id.ivShare));
        assertEquals(works.getString(R.string.share_success_go_task), latestToast());

        // Clears the toasts recorded so far, so the toast checked after the delete cannot be the
        // earlier share toast.
        ShadowToast.reset();
        row.performLongClick();
        // Item 0 of the long-press menu deletes the work. A LoadingDialog must show while that
        // runs and be dismissed once the row is gone.
        shadowOf((ListView) lastShown(MenuDialog.class).findViewById(R.id.lvList)).performItemClick(0);
        LoadingDialog deleting = lastShown(LoadingDialog.class);
        assertTrue(deleting.isShowing());
        assertTrue(runShown(works, () -> list.getChildCount() == 0, 10000));
        assertEquals(works.getString(R.string.work_delete_suc), latestToast());
        assertFalse(deleting.isShowing());
    }

    @Test
    public void workPlaysTheRecordingsInOrderThenItsCompleteScreenSharesAndReplays() {
        BookReadFollowCompleteActivity complete = readWholeBook(AppFlow.signIn());
        awaitSubmitted(complete);
        List<DataSource> played = new ArrayList<>();
        // Replaces the media setup with a provider that records each data source prepared, each
        // still lasting 1000 ms, so the order of plays can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        clickText(complete, R.string.book_readfollow_repeat);
        Activity play = Host.next();
        assertTrue(runShown(play, () -> startedNext(play), 60000));
        // List equality also fails on extra or repeated plays, so each page recording must play
        // exactly once, in page order.
        assertEquals(Arrays.asList(wav("page1"), wav("page2"), wav("page3")), played);

        WorkPlayCompleteActivity done = (WorkPlayCompleteActivity) Host.next();
        TextView reward = done.findViewById(R.id.share_add_score);
        assertTrue(runShown(done, reward::isShown, 10000));
        assertEquals(100, done.getIntent().getIntExtra("score", 0));   // the score its share link carries
        share(done, (View) reward.getParent());
        assertEquals(done.getString(R.string.share_success_go_task), latestToast());
        assertTrue(runShown(done, () -> !reward.isShown(), 10000));   // the share task is done

        clickText(done, R.string.work_replay);
        Intent again = nextStarted(done);
        assertEquals(WorksPlayActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(100, again.getIntExtra("score", 0));
    }

    @Test
    public void aWorkWithoutItsRecordingsZipIsNotLeftDownloading() {
        MainActivity main = AppFlow.signIn();
        AppFlow.record(101, 1, 80);   // the server lists this work with no recordings' zip URL
        WorksActivity works = openMyWorks(main);
        RecyclerView list = works.findViewById(R.id.rvList);
        assertTrue(runShown(works, () -> list.getChildCount() == 1, 10000));
        View row = list.getChildAt(0);
        row.performClick();
        // The first tap must at least leave an image for page3 of book 101 in BookResourceCache
        // within 10000 ms.
        assertTrue(runShown(works, () -> !BookResourceCache.getInstance().findImgFile(101, "page3").isEmpty(), 10000));
        row.performClick();   // a second tap tries again and ends without a progress ring
        assertTrue(runShown(works, () -> !row.findViewById(R.id.download_progress).isShown(), 10000));
    }

    @Test
    public void myWorksOfANewUserShowsTheEmptyState() {
        WorksActivity works = openMyWorks(AppFlow.signIn());
        assertTrue(runShown(works, () -> showsText(works, R.string.net_work_empty), 10000));
    }

    /**
     * Uses the same path the recordings are saved under, so the sources compare equal only if the
     * player was handed those files.
     */
    private static DataSource wav(String page) {
        return DataSource.toDataSource(Constants.WORK_DIR + "101/" + page + ".wav");
    }

    /**
     * Deletes depth first because File.delete does not remove a non-empty directory. listFiles
     * gives null for a plain file or a missing path, which then only gets the final delete; a
     * false result from that delete is ignored.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
