/*
 * Drives the read-along as a user would, from the main screen's first book through its detail
 * screen and download, into BookReadFollowActivity and on to the complete screen and My works.
 * Waits go through runShown, which draws the window on every looper step so that animations and
 * pager scrolls move on. Permission prompts are answered with allowLastRequest. Screens the app
 * starts are either awaited from the host or left queued, read back with nextStarted. The other
 * helpers read pages, stars, sounds, toasts and dialogs, while voiced and swipeLeft stand in for
 * the microphone and a finger.
 */
package com.kk.kkpicbook.ui.readfollow;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.entity.BookDetailBean;
import com.kk.kkpicbook.ui.bookdetail.BookDetailActivity;
import com.kk.kkpicbook.ui.bookdetail.BookReadFollowActivity;
import com.kk.kkpicbook.ui.bookdetail.BookReadFollowCompleteActivity;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.ui.me.WorksActivity;
import com.kk.kkpicbook.ui.widget.ShareDialog2;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.host.Host;

import static org.robolectric.Shadows.shadowOf;

/** Steps of the read-along and My works flows, as a user takes them from the main screen. */
final class ReadAlongFlow {

    private ReadAlongFlow() {
    }

    /** Opens the first book of the home list (free), downloads it and starts the read-along, allowing its permissions. */
    static BookReadFollowActivity startReadAlong(MainActivity main) {
        // Allows up to 16 s for the home list to load and lay out its first cell.
        runShown(main, () -> firstBookCell(main) != null, 16000);
        firstBookCell(main).performClick();
        BookDetailActivity detail = (BookDetailActivity) Host.awaitNext(10000);
        runShown(detail, () -> detail.findViewById(R.id.download_layout).isShown(), 10000);
        detail.findViewById(R.id.download_layout).performClick();
        View readPlay = detail.findViewById(R.id.read_play_layout);
        // Up to 20 s for the play layout to show after the download tap; its second child starts
        // the read-along.
        runShown(detail, readPlay::isShown, 20000);
        ((ViewGroup) readPlay).getChildAt(1).performClick();
        BookReadFollowActivity follow = (BookReadFollowActivity) Host.awaitNext(10000);
        // Each call answers whichever request is latest at that moment, so the second call sees
        // the request made after the first was answered.
        allowLastRequest(follow);   // storage
        allowLastRequest(follow);   // microphone
        return follow;
    }

    /** Reads the whole book along; returns the complete screen it opens. */
    static BookReadFollowCompleteActivity readWholeBook(MainActivity main) {
        BookReadFollowActivity follow = startReadAlong(main);
        // Waits up to 80 s for the read-along to ask for another screen, then takes the host's
        // next screen as the complete screen.
        runShown(follow, () -> startedNext(follow), 80000);
        return (BookReadFollowCompleteActivity) Host.next();
    }

    /** Waits until the complete screen has uploaded the recordings and submitted the result (its share reward shows). */
    static void awaitSubmitted(BookReadFollowCompleteActivity complete) {
        View reward = complete.findViewById(R.id.tvShareScore);
        runShown(complete, reward::isShown, 30000);
    }

    static WorksActivity openMyWorks(MainActivity main) {
        main.findViewById(R.id.tab_me).performClick();
        runShown(main, () -> main.findViewById(R.id.tvMyWorks).isShown(), 10000);
        main.findViewById(R.id.tvMyWorks).performClick();
        return (WorksActivity) Host.awaitNext(10000);
    }

    private static View firstBookCell(Activity main) {
        RecyclerView grid = main.findViewById(R.id.book_grid);
        // Null while the grid is missing or has no children, so runShown can keep polling it.
        return grid != null && grid.getChildCount() > 0 ? grid.getChildAt(0).findViewById(R.id.rlRoot) : null;
    }

    /** Answers the app's last permission request as a user who allows it. */
    private static void allowLastRequest(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Removes the queued permission screen, so later checks of started screens do not see it.
        shadowOf(activity.getApplication()).getNextStartedActivity();   // the system's permission screen
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Calls the activity's callback directly with every permission granted, as the system does
        // once the user allows.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * The activity the app asked to start next, not launched: a test ends on it, so nothing it
     * would start runs on into the next test.
     */
    static Intent nextStarted(Activity activity) {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    static boolean startedNext(Activity activity) {
        return shadowOf(activity.getApplication()).peekNextStartedActivity() != null;
    }

    /**
     * Runs the main looper like Host.runUntil while the screen shows the activity: each step draws
     * its window, as the display would, so pager scrolls and view animations move on.
     */
    static boolean runShown(Activity activity, BooleanSupplier condition, long ms) {
        View decor = activity.getWindow().getDecorView();
        // An 8x8 bitmap is enough, because the drawing only has to run the views' draw code.
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        return Host.runUntil(() -> {
            decor.draw(canvas);
            return condition.getAsBoolean();
        }, ms);
    }

    /** The read-along page showing the material at index, or null while it is not shown. */
    static View page(BookReadFollowActivity follow, int index) {
        BookDetailBean detail = (BookDetailBean) follow.getIntent().getSerializableExtra("book_detail");
        String words = detail.getData().getMaterialList().get(index).getMessageEn();
        ViewGroup pager = follow.findViewById(R.id.viewpage);
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView word = pager.getChildAt(i).findViewById(R.id.word);
            if (word != null && words.equals(word.getText().toString())) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /** The host's record of the read-along's sound pool (its adapter's SoundPlayer). */
    static ShadowSoundPool sounds(BookReadFollowActivity follow) {
        // Reads private fields by name: pageAdapter, then soundPlayer, then soundPool, so renaming
        // any of them breaks this.
        Object player = ReflectionHelpers.getField(ReflectionHelpers.getField(follow, "pageAdapter"), "soundPlayer");
        return shadowOf((SoundPool) ReflectionHelpers.getField(player, "soundPool"));
    }

    /** Lit stars of a read-along page. */
    static int stars(View page) {
        int lit = 0;
        for (int id : new int[]{R.id.star1, R.id.star2, R.id.star3}) {
            Drawable star = ((ImageView) page.findViewById(id)).getDrawable();
            // A star counts as lit when its drawable was made from book_readfollow_res_n, so the
            // count runs from 0 to 3.
            lit += shadowOf(star).getCreatedFromResId() == R.drawable.book_readfollow_res_n ? 1 : 0;
        }
        return lit;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A microphone hearing a 440 Hz tone for the first samples of each recording, then silence. */
    static ShadowAudioRecord.AudioRecordSource voiced(final int samples) {
        return new ShadowAudioRecord.AudioRecordSource() {
            private int read;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++, read++) {
                    // A 440 Hz sine of amplitude 8000 at 16000 samples per second. read keeps
                    // counting across calls to this source, so samples 4000 gives a quarter second
                    // of tone and then zeros.
                    data[offset + i] = read < samples ? (short) (8000 * Math.sin(read * 2 * Math.PI * 440 / 16000)) : 0;
                }
                // Always fills and reports the whole requested size, as a blocking read would.
                return size;
            }
        };
    }

    /** A finger swiping the pager on to the next page. */
    static void swipeLeft(View pager) {
        // Down at 90% of the width, five moves of 15% each, and up at 15% within 60 ms: a quick
        // drag left past the middle, so the pager moves on to the next page.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float w = pager.getWidth();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - 0.15f * i), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, w * 0.15f, y, 0));
    }

    /** Taps share, then WeChat in the share sheet (storage was allowed earlier); waits for the toast. */
    static void share(Activity activity, View shareButton) {
        // Granting here keeps the WeChat tap from stopping at a storage request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Clears earlier toasts, so the wait below ends only on a toast made by this share.
        ShadowToast.reset();
        shareButton.performClick();
        runShown(activity, () -> lastShown(ShareDialog2.class) != null && lastShown(ShareDialog2.class).isShowing(), 10000);
        lastShown(ShareDialog2.class).findViewById(R.id.tvWechat).performClick();
        runShown(activity, () -> ShadowToast.getLatestToast() != null, 10000);
    }

    /**
     * The last dialog of the type shown so far, or null (the main screen behind may show dialogs of
     * its own at any time, so the latest dialog of all is not always the one looked for).
     */
    static <T extends Dialog> T lastShown(Class<T> type) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the end, so the most recently shown match wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (type.isInstance(shown.get(i))) {
                return type.cast(shown.get(i));
            }
        }
        return null;
    }

    /** Text of the app's latest toast (its custom view). */
    static String latestToast() {
        // Throws if no toast has been shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvContent)).getText().toString();
    }

    /** Taps the view of the activity that shows the string. */
    static void clickText(Activity activity, int stringRes) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(stringRes), View.FIND_VIEWS_WITH_TEXT);
        // Throws if no view shows the text; when several do, the first one found is tapped.
        found.get(0).performClick();
    }

    static boolean showsText(Activity activity, int stringRes) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(stringRes), View.FIND_VIEWS_WITH_TEXT);
        // Only the first view that shows the text is checked for visibility.
        return !found.isEmpty() && found.get(0).isShown();
    }
}
