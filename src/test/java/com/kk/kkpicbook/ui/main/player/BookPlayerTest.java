/*
 * Robolectric tests for the book audio player: they open it from the home tile, drive its buttons,
 * seek bar and list dialog, and check BookPlayManager, the process-wide singleton that plays the
 * audio. ShadowMediaPlayer's media info provider decides whether each audio source opens and gives
 * every book a 10000 ms length, so times and seeks are predictable. The manager and SettingsStore
 * outlive a single test, so each test logs out first and releases the manager afterwards. Playback
 * and UI updates are asynchronous, so the checks wait through Host.runUntil.
 */
package com.kk.kkpicbook.ui.main.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kk.kkpicbook.AppFlow;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.util.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import androidx.test.platform.app.InstrumentationRegistry;
import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The book audio player, opened from the home page's 听绘本 tile. */
@RunWith(RobolectricTestRunner.class)
public class BookPlayerTest {

    @Before
    public void freshStart() {
        // SettingsStore keeps the first test's preferences object for the whole JVM.
        SettingsStore.getInstance().logout();
    }

    @After
    public void tearDown() {
        // Releases the singleton so a book still playing does not carry into the next test.
        BookPlayManager.getInstance().release();
    }

    private static BookPlayManager manager() {
        return BookPlayManager.getInstance();
    }

    private static String playing() {
        return manager().getCurrentItem().getBookName();
    }

    private static boolean plays(String book) {
        // The && short-circuits, so getCurrentItem is read only while something plays.
        return Host.runUntil(() -> manager().isPlaying() && book.equals(playing()), 5000);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int image(Activity a, int id) {
        // The resource id recorded at inflation tells icon states apart.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The player's buttons in layout order: mode, previous, play, next, list. */
    private static void tap(Activity player, int button) {
        ((ViewGroup) player.findViewById(R.id.play_mode).getParent()).getChildAt(button).performClick();
    }

    /** A user drag of the seek bar to ms. */
    private static void drag(Activity player, int ms) {
        SeekBar bar = player.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // Replays the callbacks in the order a real drag sends them, with fromUser true, so the
        // player treats this as a user seek and not its own progress update.
        l.onStartTrackingTouch(bar);
        bar.setProgress(ms);
        l.onProgressChanged(bar, ms, true);
        l.onStopTrackingTouch(bar);
    }

    private static BookPlayerActivity open(MainActivity home) {
        // Waits for the tile. Every source is then made 10000 ms long with no prepare delay before
        // the tap, so the player's book has a known length.
        Host.runUntil(() -> home.findViewById(R.id.top_book_player) != null, 5000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        home.findViewById(R.id.top_book_player).performClick();
        return (BookPlayerActivity) Host.awaitNext(5000);
    }

    /** Home → player; the first-use instructions wait for 开始. */
    private static BookPlayerActivity openFirstTime(MainActivity home) {
        BookPlayerActivity player = open(home);
        Dialog intro = ShadowDialog.getLatestDialog();
        // The instructions must be showing, and nothing may play during 500 ms of looper time
        // before the start button is tapped.
        assertTrue(intro instanceof InstructionsDialog && intro.isShowing());
        Host.run(500);
        assertFalse(manager().isPlaying());
        intro.findViewById(R.id.start).performClick();
        assertFalse(intro.isShowing());
        assertTrue(plays("The Cat"));
        return player;
    }

    @Test
    public void playsTheListWithTimesSeekingModesAndTheListDialog() {
        BookPlayerActivity player = openFirstTime(AppFlow.signIn());
        assertEquals("Animals", text(player, R.id.title));
        // 10000 ms is shown as 00:10; the current time must reach 00:02 while the book plays.
        assertEquals("00:10", text(player, R.id.totalTime));
        assertTrue(Host.runUntil(() -> "00:02".equals(text(player, R.id.curTime)), 5000));

        // Button 2 toggles play and pause, and its icon shows what the next tap will do.
        tap(player, 2);
        assertFalse(manager().isPlaying());
        assertEquals(R.drawable.book_play_play_icon, image(player, R.id.play_btn));
        tap(player, 2);
        assertTrue(manager().isPlaying());
        assertEquals(R.drawable.book_play_pause_icon, image(player, R.id.play_btn));

        // A drag to 6000 ms must keep the book playing and show 00:06.
        drag(player, 6000);
        assertTrue(Host.runUntil(() -> manager().isPlaying() && "00:06".equals(text(player, R.id.curTime)), 3000));

        // Next from the first book gives the second. Previous from the first wraps to My Rainbow,
        // which is in the Colors list, so the title changes too.
        tap(player, 3);
        assertTrue(plays("The Dog"));
        tap(player, 1);
        assertTrue(plays("The Cat"));
        tap(player, 1);
        assertTrue(plays("My Rainbow"));
        assertEquals("Colors", text(player, R.id.title));

        int[] icons = {R.drawable.book_player_mode_single, R.drawable.book_player_mode_ramd, R.drawable.book_player_mode_circle};
        // Each tap moves through single, random and circle and stores the mode as mode % 3, so the
        // third tap stores 0 with the circle icon.
        for (int mode = 1; mode <= 3; mode++) {
            tap(player, 0);
            assertEquals(icons[mode - 1], image(player, R.id.play_mode));
            assertEquals(mode % 3, SettingsStore.getInstance().getInt("mode"));
        }

        tap(player, 4);
        Dialog list = ShadowDialog.getLatestDialog();
        assertTrue(list instanceof PlayerListDialog);
        RecyclerView rows = list.findViewById(R.id.rvList);
        // Once five rows are bound, the fifth row carries the playing mark for My Rainbow.
        Host.runUntil(() -> rows.getChildCount() == 5, 3000);
        assertEquals(View.VISIBLE, rows.getChildAt(4).findViewById(R.id.playing_icon).getVisibility());
        // Tapping the third row closes the dialog and plays that book.
        rows.getChildAt(2).performClick();
        assertFalse(list.isShowing());
        assertTrue(plays("Farm Friends"));
    }

    @Test
    public void theModeDecidesWhatFollowsTheEndOfABook() {
        BookPlayerActivity player = openFirstTime(AppFlow.signIn());
        // A seek to 9900 ms of a 10000 ms book lets it end; in the starting mode the next book
        // follows.
        drag(player, 9900);
        assertTrue(plays("The Dog"));

        // One mode tap selects single mode. A position under 5000 ms after the end shows the same
        // book started over instead of moving on.
        tap(player, 0);
        drag(player, 9900);
        assertTrue(Host.runUntil(() -> manager().getCurrentPosition() < 5000, 5000));
        assertTrue(plays("The Dog"));
    }

    @Test
    public void playsAgainInTheChosenModeAfterTheHomeScreenIsDestroyed() {
        MainActivity home = AppFlow.signIn();
        BookPlayerActivity player = openFirstTime(home);
        // Single mode is stored before the player closes.
        tap(player, 0);
        player.finish();
        // Reopened while the book plays, the bar spans the book's length.
        assertEquals(10000, ((SeekBar) open(home).findViewById(R.id.seekbar)).getMax());
        // The system destroys the home screen (e.g. on logout); a new one opens later.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(home);
        Dialog intro = ShadowDialog.getLatestDialog();

        // The new home screen's player must show no new dialog, resume the first book and keep the
        // single mode read from settings.
        home = Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        player = open(home);
        assertSame(intro, ShadowDialog.getLatestDialog());
        assertTrue(plays("The Cat"));
        assertEquals(R.drawable.book_player_mode_single, image(player, R.id.play_mode));
    }

    @Test
    public void playTriesTheBookAgainAfterItsAudioFailedToOpen() {
        BookPlayerActivity player = open(AppFlow.signIn());
        // Waits for the list so the start tap has a book to open.
        Host.runUntil(() -> manager().getPlayList().size() > 0, 5000);
        // A null media info makes the source fail to open, so the start tap leaves nothing
        // playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        ShadowDialog.getLatestDialog().findViewById(R.id.start).performClick();
        assertFalse(manager().isPlaying());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // With working media restored, play must retry the same book rather than stay failed.
        tap(player, 2);
        assertTrue(plays("The Cat"));
    }
}
