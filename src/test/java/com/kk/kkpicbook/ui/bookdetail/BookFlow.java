/*
 * Drives a signed-in app under Robolectric the way a user would: it finds the home list's unit
 * rows, taps into a book or a unit page, downloads and listens, and reads back views, toasts and
 * dialogs. Each navigation helper clicks, takes the activity that click started from Host, then
 * waits for a visible sign that the screen's data has arrived, so callers get a screen that is
 * ready to assert on. unitRows is the base that openBook and openUnit build on. Along the book
 * path the calls chain in order: openBook, then listen, then listenToEnd. Every wait fails the
 * calling test through assertTrue once its deadline passes.
 */
package com.kk.kkpicbook.ui.bookdetail;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.ui.main.adapter.HomePagerAdapter;
import com.kk.kkpicbook.ui.widget.TitleBar;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers of this area: the user's way from the home list to books and units. */
final class BookFlow {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private BookFlow() {
    }

    /** The unit rows of the home list's first level. */
    static RecyclerView unitRows(MainActivity main) {
        // The pager's adapter must be a HomePagerAdapter, and fragment 0 must already have a view,
        // or the next line throws.
        ViewPager pager = main.findViewById(R.id.vpBooks);
        RecyclerView rows = ((HomePagerAdapter) pager.getAdapter()).getFragment(0).getView().findViewById(R.id.rvList);
        // Needs at least two laid-out rows, not just one, and fails the test after 5000 ms.
        assertTrue(Host.runUntil(() -> rows.getChildCount() > 1, 5000));
        return rows;
    }

    /** Taps a book on the home list and waits for its detail. */
    static BookDetailActivity openBook(MainActivity main, int unit, int book) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so unit
        // must be a position that is already on screen; each unit row holds its own book grid.
        RecyclerView grid = unitRows(main).findViewHolderForAdapterPosition(unit).itemView.findViewById(R.id.book_grid);
        // book is a zero-based position, so the grid needs more than book children before that
        // holder can exist; for example, book 2 needs three cells.
        assertTrue(Host.runUntil(() -> grid.getChildCount() > book, 5000));
        grid.findViewHolderForAdapterPosition(book).itemView.findViewById(R.id.rlRoot).performClick();
        // The detail screen comes from the start queue, not from the click's return value.
        BookDetailActivity detail = (BookDetailActivity) Host.awaitNext(5000);
        // A non-empty word count is taken as the sign that the detail request has answered.
        assertTrue(Host.runUntil(() -> text(detail, R.id.words_count).length() > 0, 5000));
        return detail;
    }

    /** Taps a unit's title on the home list and waits for the unit page's books. */
    static UnitActivity openUnit(MainActivity main, int unit) {
        // The click goes to the row's title view, not to its book grid.
        unitRows(main).findViewHolderForAdapterPosition(unit).itemView.findViewById(R.id.tvTitle).performClick();
        UnitActivity page = (UnitActivity) Host.awaitNext(5000);
        RecyclerView books = page.findViewById(R.id.rvList);
        // One laid-out book row is enough to count the unit's list as loaded.
        assertTrue(Host.runUntil(() -> books.getChildCount() > 0, 5000));
        return page;
    }

    /** Gets the book's zips if they are not there yet, then opens the listen screen. */
    static BookPlayActivity listen(BookDetailActivity detail) {
        // read_play_layout is visible only when the book can be played, so the download is clicked
        // only when it is not yet shown.
        View row = detail.findViewById(R.id.read_play_layout);
        if (row.getVisibility() != View.VISIBLE) {
            detail.findViewById(R.id.download_layout).performClick();
            // The download gets 10000 ms, twice the other waits.
            assertTrue(Host.runUntil(() -> row.getVisibility() == View.VISIBLE, 10000));
        }
        // The listen button has no id, so it is found by its text; tapText fails unless exactly
        // one view matches.
        tapText(detail, "听绘本");
        return (BookPlayActivity) Host.awaitNext(5000);
    }

    /** Lets the listen screen play to its end and opens the listen-complete screen it starts. */
    static BookPlayCompleteActivity listenToEnd(BookPlayActivity play) {
        // The start is peeked, not consumed, so Host.next can still return it; frames are drawn
        // meanwhile so drawn-only motion keeps going for up to 15000 ms.
        assertTrue(framesUntil(play, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000));
        return (BookPlayCompleteActivity) Host.next();
    }

    /**
     * Runs the main looper until the condition holds, drawing the window each step as a screen
     * would (the host draws nothing, and a ViewPager's smooth scroll only moves while drawn).
     */
    static boolean framesUntil(Activity a, BooleanSupplier condition, long ms) {
        // An 8x8 bitmap is enough because only the drawing pass matters and its pixels are never
        // read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The deadline is wall-clock time, so ms bounds real elapsed time however far Host moves
        // its own clock.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass draws one frame, then lets the main looper run 60 ms.
            a.getWindow().getDecorView().draw(canvas);
            Host.run(60);
        }
        // The condition is checked once more after the loop, so one that was met on the last pass
        // still returns true.
        return condition.getAsBoolean();
    }

    /** A finger's tap: reaches the click listener only while the view is enabled. */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at (1,1) with the same down time make a single tap; unlike performClick,
        // dispatching through the view lets a disabled view swallow it.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // UP is stamped 50 ms after DOWN, well short of a long press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // A view posts its click when it handles ACTION_UP, so running 100 ms lets that posted
        // click happen before the caller asserts.
        Host.run(100);
    }

    /** Taps the view that shows this text (buttons without an id). */
    static void tapText(Activity a, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one match is required, so text that appears twice fails here instead of tapping
        // the wrong view.
        assertEquals(1, found.size());
        found.get(0).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The title bar's right button (child 2 of TitleBar). */
    static View titleRight(Activity a, int titleBarId) {
        return ((TitleBar) a.findViewById(titleBarId)).getChildAt(2);
    }

    /** The text of the app's latest toast (ToastUtils puts it in a custom view). */
    static String toast() {
        // Returns an empty string when no toast has been shown yet, so waits can compare text
        // without a null check.
        return ShadowToast.getLatestToast() == null ? ""
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvContent)).getText().toString();
    }

    /** Waits up to 5 s for the toast, then checks that it is the latest one. */
    static void assertToast(String text) {
        // The wait's own result is ignored; the assertEquals after it fails with both texts shown.
        Host.runUntil(() -> text.equals(toast()), 5000);
        assertEquals(text, toast());
    }

    @SuppressWarnings("unchecked")
    static <T extends Dialog> T awaitDialog(Class<T> type) {
        // Both the type and isShowing must hold, so an earlier dialog of the same type that has
        // since been dismissed does not count.
        assertTrue(Host.runUntil(() -> type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing(), 8000));
        // The unchecked cast is covered by the isInstance check inside the wait.
        return (T) ShadowDialog.getLatestDialog();
    }
}
