/*
 * Holds helpers that the main-screen tests share: moving MainActivity through pause and resume,
 * finding a fragment's view, catching the intent a tap starts, reaching SoundPlayer's sound pool
 * shadow, and changing server data through the app's own ApiService. The API helpers block on the
 * first reply, so the change is already on the server when they return and a test can then refresh
 * a screen to see it.
 */
package com.kk.kkpicbook.ui.main;

import android.content.Intent;
import android.media.SoundPool;
import android.support.v4.app.Fragment;
import android.view.View;

import com.kk.kkpicbook.AppFlow;
import com.kk.kkpicbook.util.SettingsStore;
import com.kk.kkpicbook.util.SoundPlayer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

import standin.host.Host;

import static org.robolectric.Shadows.shadowOf;

/** Helpers for the main-screen tests. */
final class MainFlow {

    private MainFlow() {
    }

    /** The main screen comes back to the front (paused for another screen, then resumed). */
    static void comeBack(MainActivity main) {
        // Pause comes before resume so that the app's resume handling runs as if main were coming
        // back from another screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    }

    /** The view of the main screen's fragment of this type. */
    static View page(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps the view and returns the activity intent the app started for it. */
    static Intent tapStarts(View view) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Empties the queue of recorded starts, so the intent returned below is this tap's and not
        // one left over from earlier.
        while (app.getNextStartedActivity() != null) {
            // drop earlier starts
        }
        view.performClick();
        // The result of the wait is ignored: if nothing starts within 5000 ms, the method returns
        // null.
        Host.runUntil(() -> app.peekNextStartedActivity() != null, 5000);
        return app.getNextStartedActivity();
    }

    /** The host's record of the app's sound pool (SoundPlayer's). */
    static ShadowSoundPool sounds() {
        // Reads SoundPlayer's private soundPool field by reflection, so renaming that field breaks
        // this helper at run time.
        return shadowOf((SoundPool) ReflectionHelpers.getField(SoundPlayer.getInstance(), "soundPool"));
    }

    /** Collects a book as its detail page does, through the app's ApiService. */
    static void collect(int bookId) {
        // blockingFirst waits for the first reply and rethrows an error, so a refused collect
        // fails the test right here.
        AppFlow.api()
                .collectBook(bookId, true, SettingsStore.getInstance().getUserId()).blockingFirst();
    }

    /** Saves the profile as the profile screen does, through the app's ApiService. */
    static void updateProfile(String nickname, int gender, int birthday) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("nickname", nickname);
        params.put("gender", gender);
        params.put("birthday", birthday);
        // userId comes from the stored session, so a user must be signed in first or the update
        // goes out with 0.
        params.put("userId", SettingsStore.getInstance().getUserId());
        AppFlow.api().updateUserInfo(params).blockingFirst();
    }
}
