/*
 * Exercises the FM player from a real sign-in: the play screen's controls and loop modes, the My
 * FM list, the screen-off lock screen, the home FM bar and the app widget. FMPlayManager is one
 * instance shared by every screen, so setUp clears the signed-in user and tearDown stops and
 * releases the player. Tests reach the player through signIn and openPlayer, which set every track
 * to last 10 s through ShadowMediaPlayer, then drive it with clicks, seek-bar drags and
 * Instrumentation lifecycle calls. Where the system would route an intent or move an activity
 * through its lifecycle, helpers such as deliverToPlayer and backToHome make that call themselves.
 */
package com.kk.kkpicbook.ui.fm;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kk.kkpicbook.AppFlow;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.service.FMPlayManager;
import com.kk.kkpicbook.service.PlayerCallback;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.ui.widget.LoadingStateLayout;
import com.kk.kkpicbook.ui.widget.TitleBar;
import com.kk.kkpicbook.util.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;

import androidx.test.platform.app.InstrumentationRegistry;
import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FM player, My FM, lock screen, home FM bar and widget, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class FMPlayerTest {

    /**
     * The track names in the order the FM pages play them; TRACK1 is the first page the player
     * opens on.
     */
    private static final String TRACK1 = "Twinkle Twinkle Little Star";
    private static final String TRACK2 = "Old MacDonald Had a Farm";
    private static final String TRACK3 = "The Wheels on the Bus";

    /**
     * app is the application whose broadcasts and started-activity queue the tests use.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * system makes the lifecycle and new-intent calls that the system would make on a device.
     */
    private final Instrumentation system = InstrumentationRegistry.getInstrumentation();
    /**
     * home is set by signIn and used by backToHome and by the home-bar assertions, so signIn must
     * run first.
     */
    private MainActivity home;

    @Before
    public void setUp() {
        // SettingsStore keeps the first test's preferences object for the whole JVM.
        SettingsStore.getInstance().logout();
        // The covers spin for 42 minutes: frames run only as the host's clock moves.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // Stopping and then releasing the shared player means no later test starts with a track
        // still playing or prepared from this one.
        FMPlayManager.getInstance().stop();
        FMPlayManager.getInstance().release();
    }

    /** Signs a new user in; the FM tracks of this test class play for 10 s each. */
    private void signIn() {
        home = AppFlow.signIn();
        // Waits only for layout_fm to exist, not to be visible; it stays hidden until the player
        // has been opened.
        Host.runUntil(() -> home.findViewById(R.id.layout_fm) != null, 5000);
        // MediaInfo(10000, 0) gives every source prepared from now on a 10000 ms duration and no
        // preparation delay, so a drag to 9900 lands 100 ms before a track's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** Home page → FM tile → the player, playing the first page. */
    private FMPlayActivity openPlayer() {
        signIn();
        return openPlayerFromHome();
    }

    private FMPlayActivity openPlayerFromHome() {
        // top_fm is the home page's FM tile; the player counts as open only once the shared player
        // reports that it is playing.
        home.findViewById(R.id.top_fm).performClick();
        FMPlayActivity fm = (FMPlayActivity) Host.awaitNext(5000);
        assertTrue(Host.runUntil(() -> FMPlayManager.getInstance().isPlaying(), 5000));
        return fm;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int image(View v) {
        // Compares drawables by the resource id they were created from, which the Robolectric
        // shadow records.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    private static boolean showsTrack(Activity a, String name) {
        // Both the name and the playing state must hold within 5000 ms, so a name shown while
        // playback is still stopped does not pass.
        return Host.runUntil(() -> name.equals(text(a, R.id.text_name)) && FMPlayManager.getInstance().isPlaying(), 5000);
    }

    private static String toast() {
        // Throws when no toast has been shown, so callers first check getLatestToast for null.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvContent)).getText().toString();
    }

    private static void clickAndAwaitToast(Activity a, int id, String expected) {
        // Resetting first makes sure the toast that is matched came from this click, not from an
        // earlier one with the same text.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        assertTrue(Host.runUntil(() -> ShadowToast.getLatestToast() != null && expected.equals(toast()), 5000));
    }

    /** A user drag of the player's seek bar to ms. */
    private static void drag(Activity a, int ms) {
        SeekBar bar = a.findViewById(R.id.play_seek);
        // Calls the listener directly with fromUser true, as a finger drag reports it; the bar's
        // own progress value is left as it was.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
    }

    /** The system's part when the screen on top of the home page closes: home resumes. */
    private void backToHome() {
        // Pausing and then resuming home runs its onResume again, as when the screen on top of it
        // closes; the 200 ms lets any work it posts run.
        system.callActivityOnPause(home);
        system.callActivityOnResume(home);
        Host.run(200);
    }

    /** The system's part of singleTask: the player intent that My FM started reaches the open player. */
    private void deliverToPlayer(FMPlayActivity fm) {
        // Takes the intent My FM started and fails unless it targets FMPlayActivity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FMPlayActivity.class.getName(), intent.getComponent().getClassName());
        // The intent goes to the existing player through onNewIntent instead of starting a second
        // player.
        system.callActivityOnNewIntent(fm, intent);
    }

    private MyFMActivity openMyFm(Activity fm, int rows) {
        ((TitleBar) fm.findViewById(R.id.titlebar)).getChildAt(3).performClick();
        // Child 3 of the player's title bar opens My FM.
        MyFMActivity my = (MyFMActivity) Host.awaitNext(5000);
        RecyclerView list = my.findViewById(R.id.recyclerview);
        // A positive rows value waits for exactly that many rows and the matching count text; 0
        // skips both checks for empty or refused lists.
        if (rows > 0) {
            assertTrue(Host.runUntil(() -> list.getAdapter() != null && list.getChildCount() == rows, 5000));
            assertEquals("共" + rows + "首", text(my, R.id.text_nums));
        }
        return my;
    }

    /** The message that My FM's state layout shows once the list request has answered. */
    private static String stateText(MyFMActivity my) {
        LoadingStateLayout state = my.findViewById(R.id.lslState);
        // Child 1 of the state layout is a group whose child 1 is the message view.
        TextView message = (TextView) ((ViewGroup) state.getChildAt(1)).getChildAt(1);
        // An empty message means the list request has not answered yet; the wait's result is
        // ignored, so the caller checks the returned text.
        Host.runUntil(() -> message.getText().length() > 0, 5000);
        return message.getText().toString();
    }

    private static String row(MyFMActivity my, int index) {
        RecyclerView list = my.findViewById(R.id.recyclerview);
        // index is a child index, so it refers to rows that are currently laid out.
        return ((TextView) list.getChildAt(index).findViewById(R.id.text_name)).getText().toString();
    }

    @Test
    public void playerPlaysPagesPausesSeeksAndCollects() {
        FMPlayActivity fm = openPlayer();
        assertEquals(TRACK1, text(fm, R.id.text_name));
        assertEquals("由用户小星星妈妈分享", text(fm, R.id.text_from));
        assertFalse(fm.findViewById(R.id.image_fm_last).isEnabled());
        View cover = fm.findViewById(R.id.image_content);
        float angle = cover.getRotation();
        Host.run(500);
        // The rotation changing during 500 ms shows the cover spinning; the 0.01 delta ignores
        // float noise.
        assertNotEquals(angle, cover.getRotation(), 0.01f);

        fm.findViewById(R.id.image_fm_play).performClick();
        // One click on the play button pauses, and its icon switches to the play drawable.
        assertTrue(FMPlayManager.getInstance().isPaused());
        assertEquals(R.drawable.fm_player_play, image(fm.findViewById(R.id.image_fm_play)));
        angle = cover.getRotation();
        Host.run(500);
        // While paused, the cover stays at the same angle.
        assertEquals(angle, cover.getRotation(), 0.01f);
        fm.findViewById(R.id.image_fm_play).performClick();
        // A second click resumes, and the icon goes back to the pause drawable.
        assertTrue(FMPlayManager.getInstance().isPlaying());
        assertEquals(R.drawable.fm_play_pause, image(fm.findViewById(R.id.image_fm_play)));

        drag(fm, 6000);
        // Dragging to 6000 of the 10000 ms sets both time labels at once, formatted as mm:ss.
        assertEquals("00:06", text(fm, R.id.music_duration_played));
        assertEquals("00:10", text(fm, R.id.music_duration));
        // The shared player reaches 6000 ms only after the seek has been applied, so this waits up
        // to 3000 ms.
        assertTrue(Host.runUntil(() -> FMPlayManager.getInstance().getCurrentPosition() >= 6000, 3000));

        fm.findViewById(R.id.image_fm_next).performClick();
        assertTrue(showsTrack(fm, TRACK2));
        // The next track's progress comes once each 300 ms, as the first one's did.
        int[] ticks = {0};
        // A proxy PlayerCallback counts onProgress calls and forwards every call to the activity,
        // so its views still update; the forwarding requires FMPlayActivity to implement
        // PlayerCallback.
        FMPlayManager.getInstance().setListener((PlayerCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PlayerCallback.class}, (proxy, method, args) -> {
                    ticks[0] += method.getName().equals("onProgress") ? 1 : 0;
                    return method.invoke(fm, args);
                }));
        // Exactly one tick in 300 ms of main-looper time shows the 300 ms progress period on the
        // new track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, ticks[0]);
        // The previous button is disabled only on the first page, so it is enabled on TRACK2.
        assertTrue(fm.findViewById(R.id.image_fm_last).isEnabled());
        fm.findViewById(R.id.image_fm_last).performClick();
        assertTrue(showsTrack(fm, TRACK1));

        // Collecting and then un-collecting toggles the icon between the collected and
        // not-collected drawables, each after its own toast.
        clickAndAwaitToast(fm, R.id.image_fm_collect, "收藏成功");
        assertEquals(R.drawable.fm_player_collect, image(fm.findViewById(R.id.image_fm_collect)));
        clickAndAwaitToast(fm, R.id.image_fm_collect, "取消收藏");
        assertEquals(R.drawable.fm_player_no_collect, image(fm.findViewById(R.id.image_fm_collect)));
    }

    @Test
    public void listLoopPlaysTheNextPageAndSingleLoopTheSameAgain() {
        FMPlayActivity fm = openPlayer();
        // A drag to 9900 of 10000 ms ends the track 100 ms later, and list loop, the mode the
        // player opens in, moves on to TRACK2.
        drag(fm, 9900);
        assertTrue(showsTrack(fm, TRACK2));

        // One tap on the repeat button switches to single loop, shown by the single-repeat icon.
        fm.findViewById(R.id.image_fm_repeat).performClick();
        assertEquals(R.drawable.fm_player_1_repeat, image(fm.findViewById(R.id.image_fm_repeat)));
        drag(fm, 9900);
        // In single loop, the same end restarts TRACK2: the position falls back below 5000 ms and
        // the name stays the same.
        assertTrue(Host.runUntil(() -> FMPlayManager.getInstance().getCurrentPosition() < 5000, 5000));
        assertTrue(showsTrack(fm, TRACK2));
    }

    @Test
    public void myFmPlaysTheChosenTrackInThePlayerAndWalksTheList() {
        FMPlayActivity fm = openPlayer();
        // Each pass collects the current track and then steps on; the null entry collects TRACK3
        // without moving on, so all three tracks end up collected.
        for (String next : new String[]{TRACK2, TRACK3, null}) {
            clickAndAwaitToast(fm, R.id.image_fm_collect, "收藏成功");
            if (next != null) {
                fm.findViewById(R.id.image_fm_next).performClick();
                assertTrue(showsTrack(fm, next));
            }
        }
        // My FM lists the three collected tracks, with TRACK2 at row 1.
        MyFMActivity my = openMyFm(fm, 3);
        assertEquals(TRACK2, row(my, 1));

        ((RecyclerView) my.findViewById(R.id.recyclerview)).getChildAt(1).performClick();
        // Choosing a row finishes My FM and starts the player's intent, which deliverToPlayer
        // routes to the open player.
        assertTrue(my.isFinishing());
        deliverToPlayer(fm);
        assertTrue(showsTrack(fm, TRACK2));
        // The sharer line changes along with the track, so the player reads the chosen track's own
        // details.
        assertEquals("由用户农场爸爸分享", text(fm, R.id.text_from));
        // Un-collecting TRACK2 here drops it from the list that My FM shows next.
        clickAndAwaitToast(fm, R.id.image_fm_collect, "取消收藏");

        // Next and previous now walk the collected tracks and wrap at both ends: TRACK2 goes to
        // TRACK3, then to TRACK1, and previous goes back to TRACK3.
        fm.findViewById(R.id.image_fm_next).performClick();
        assertTrue(showsTrack(fm, TRACK3));
        assertEquals(View.VISIBLE, fm.findViewById(R.id.image_content).getVisibility());
        fm.findViewById(R.id.image_fm_next).performClick();
        assertTrue(showsTrack(fm, TRACK1));
        fm.findViewById(R.id.image_fm_last).performClick();
        assertTrue(showsTrack(fm, TRACK3));

        // The track un-collected in My FM left the list; play all starts at its first row.
        my = openMyFm(fm, 2);
        // Two rows remain, TRACK1 and TRACK3, in that order.
        assertEquals(TRACK1, row(my, 0));
        assertEquals(TRACK3, row(my, 1));
        // Play all starts at row 0, so the player switches to TRACK1.
        my.findViewById(R.id.layout_play_all).performClick();
        deliverToPlayer(fm);
        assertTrue(showsTrack(fm, TRACK1));
    }

    @Test
    public void myFmShowsEmptyAndRefusedStates() {
        FMPlayActivity fm = openPlayer();
        MyFMActivity my = openMyFm(fm, 0);
        // A new user has no collected tracks, so the empty message shows and the play-all row is
        // hidden.
        assertEquals("还没有收藏的FM哦", stateText(my));
        assertEquals(View.GONE, my.findViewById(R.id.layout_play_all).getVisibility());

        // The server refuses a list asked for another user's id; tapping the state retries.
        long userId = SettingsStore.getInstance().getUserId();
        // Raising the stored id by one makes the list request use an id that is not the signed-in
        // user's.
        SettingsStore.getInstance().setUserId(userId + 1);
        MyFMActivity refused = openMyFm(fm, 0);
        // A refused request shows the network-failure message in the state layout and also a
        // failure toast.
        assertEquals("网络连接失败，请检查网络", stateText(refused));
        assertEquals("请求失败，请稍后重试", toast());
        // The id is restored before the state layout is tapped, so the retry answers with the
        // empty state.
        SettingsStore.getInstance().setUserId(userId);
        refused.findViewById(R.id.lslState).performClick();
        assertTrue(Host.runUntil(() -> "还没有收藏的FM哦".equals(stateText(refused)), 5000));
    }

    @Test
    public void screenOffShowsTheLockClockAndTheSwipeReturnsToTheLivePlayer() {
        FMPlayActivity fm = openPlayer();
        // Screen-off while FM is playing starts the lock screen.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Activity lock = Host.awaitNext(3000);
        assertTrue(lock instanceof FMPlayLockScreenActivity);
        // Pausing the player as the system would under the lock screen; the 400 ms lets the clock
        // fill in.
        system.callActivityOnPause(fm);
        Host.run(400);
        // The time reads as two digits, a colon and two digits, and the date contains the month
        // character.
        assertTrue(text(lock, R.id.lock_time).matches("\\d\\d:\\d\\d"));
        assertTrue(text(lock, R.id.lock_date).contains("月"));

        View decor = lock.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // A horizontal drag at y=300 from x=10 to the full width in steps of one eighth of the
        // width, all with the same event time.
        int width = decor.getWidth();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        for (int x = 10; x <= width; x += width / 8) {
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 300, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, width, 300, 0));
        // The system draws the window's frames (the host draws none): the content slides out.
        Bitmap frame = Bitmap.createBitmap(width, decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Each wait step draws the decor into a full-size bitmap so the slide-out keeps moving,
        // until the lock screen finishes.
        assertTrue(Host.runUntil(() -> {
            decor.draw(new Canvas(frame));
            return lock.isFinishing();
        }, 3000));
        // Once the system destroys the lock screen, its clock no longer ticks.
        system.callActivityOnPause(lock);
        system.callActivityOnStop(lock);
        system.callActivityOnDestroy(lock);
        ((TextView) lock.findViewById(R.id.lock_time)).setText("");
        Host.run(400);
        assertEquals("", text(lock, R.id.lock_time));

        // The player is still live after the lock screen: once resumed it is playing, and a drag
        // near the end still moves on to TRACK2.
        system.callActivityOnResume(fm);
        assertTrue(FMPlayManager.getInstance().isPlaying());
        drag(fm, 9900);
        // 9900 ms shows as 00:09 because the label uses whole seconds.
        assertEquals("00:09", text(fm, R.id.music_duration_played));
        assertTrue(showsTrack(fm, TRACK2));
    }

    @Test
    public void screenOffOpensNothingWhenFmIsPausedOrLeftWithBack() {
        FMPlayActivity fm = openPlayer();
        // Paused playback: screen-off starts no activity.
        fm.findViewById(R.id.image_fm_play).performClick();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.run(300);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Playback resumes and home then gets a back press; screen-off still starts no activity.
        fm.findViewById(R.id.image_fm_play).performClick();
        home.onBackPressed();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.run(300);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void homeBarShowsThePlayingTrackReopensThePlayerAndCloses() {
        signIn();
        // The home FM bar stays hidden until the player has been opened once.
        assertEquals(View.GONE, home.findViewById(R.id.layout_fm).getVisibility());
        FMPlayActivity fm = openPlayerFromHome();
        fm.findViewById(R.id.image_fm_next).performClick();
        assertTrue(showsTrack(fm, TRACK2));
        ((TitleBar) fm.findViewById(R.id.titlebar)).getChildAt(0).performClick();
        // Child 0 of the title bar finishes the player; home resumes through backToHome and then
        // shows the bar.
        assertTrue(fm.isFinishing());
        backToHome();
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_fm).getVisibility());
        View cover = home.findViewById(R.id.layout_home_fm);
        float angle = cover.getRotation();
        Host.run(500);
        // The home bar's cover spins while the track plays.
        assertNotEquals(angle, cover.getRotation(), 0.01f);

        home.findViewById(R.id.layout_home_fm).performClick();
        // Tapping the bar reopens the player on the track that is playing, with the pause icon
        // showing.
        FMPlayActivity again = (FMPlayActivity) Host.awaitNext(3000);
        assertEquals(TRACK2, text(again, R.id.text_name));
        assertEquals(R.drawable.fm_play_pause, image(again.findViewById(R.id.image_fm_play)));
        ((TitleBar) again.findViewById(R.id.titlebar)).getChildAt(0).performClick();
        // Home resumes again so the close button's state is checked from a fresh onResume.
        backToHome();

        home.findViewById(R.id.image_home_fm_close).performClick();
        // Closing hides the bar and stops playback.
        assertEquals(View.GONE, home.findViewById(R.id.layout_fm).getVisibility());
        assertFalse(FMPlayManager.getInstance().isPlaying());
        backToHome();
        // The bar stays hidden after a later resume of home.
        assertEquals(View.GONE, home.findViewById(R.id.layout_fm).getVisibility());
    }

    @Test
    public void aTrackEndingAfterThePlayerClosedEndsThePlay() {
        FMPlayActivity fm = openPlayer();
        // Both TRACK1 and TRACK2 are collected, so My FM opens with two rows.
        clickAndAwaitToast(fm, R.id.image_fm_collect, "收藏成功");
        fm.findViewById(R.id.image_fm_next).performClick();
        assertTrue(showsTrack(fm, TRACK2));
        clickAndAwaitToast(fm, R.id.image_fm_collect, "收藏成功");
        MyFMActivity my = openMyFm(fm, 2);
        ((RecyclerView) my.findViewById(R.id.recyclerview)).getChildAt(0).performClick();
        // Tracks prepared from here on last 1000 ms, so the TRACK1 chosen from My FM ends within a
        // second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        deliverToPlayer(fm);
        assertTrue(showsTrack(fm, TRACK1));

        // Back closes the player and the system destroys it: at the track's end nothing plays next.
        fm.onBackPressed();
        // The test makes the system's pause, stop and destroy calls on the player after back
        // closes it.
        system.callActivityOnPause(fm);
        system.callActivityOnStop(fm);
        system.callActivityOnDestroy(fm);
        backToHome();
        // Playback stops at the track's end; 1000 ms later TRACK1 is still the current track and
        // nothing plays.
        assertTrue(Host.runUntil(() -> !FMPlayManager.getInstance().isPlaying(), 5000));
        Host.run(1000);
        assertEquals(TRACK1, FMPlayManager.getInstance().getCurrentData().getFmName());
        assertFalse(FMPlayManager.getInstance().isPlaying());
        // With nothing playing, screen-off starts no lock screen.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.run(300);
        assertNull(shadowOf(app).getNextStartedActivity());
        backToHome();
        View cover = home.findViewById(R.id.layout_home_fm);
        float angle = cover.getRotation();
        Host.run(500);
        // The home bar's cover holds its angle because nothing plays.
        assertEquals(angle, cover.getRotation(), 0.01f);
    }

    @Test
    public void widgetShowsTheCurrentTrackAndPlayState() {
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
        // The app's receivers for the widget-update action are read with their meta-data; the
        // first one must be FMWidgetProvider, pointing at fm_widget_info.
        ActivityInfo receiver = app.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA)
                .get(0).activityInfo;
        assertEquals(FMWidgetProvider.class.getName(), receiver.name);
        assertEquals(R.xml.fm_widget_info, receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));

        FMPlayActivity fm = openPlayer();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget makes the provider lay it out while TRACK1 is playing, so it shows
        // that title and the pause icon.
        int id = widgets.createWidget(FMWidgetProvider.class, R.layout.fm_widget_layout);
        View widget = widgets.getViewFor(id);
        assertEquals(TRACK1, ((TextView) widget.findViewById(R.id.widget_title)).getText().toString());
        assertEquals(R.drawable.fm_play_pause, image(widget.findViewById(R.id.widget_play)));

        // Each later broadcast reaches a new provider instance, as the system delivers it.
        fm.findViewById(R.id.image_fm_play).performClick();
        // A fresh provider instance gets the update for the widget's id after the pause, and the
        // widget then shows the play icon.
        new FMWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        widget = widgets.getViewFor(id);
        assertEquals(R.drawable.fm_player_play, image(widget.findViewById(R.id.widget_play)));
    }
}
