/*
 * Puts the me-area tests into the state a fresh app start would have, signs a new user in and
 * brings up the me tab. It also offers steps that drive the screens and read what they show. meTab
 * calls newProcess before AppFlow.signIn, so every test starts signed out and with a cache dir
 * that exists. open, started and dialog each run the host's main looper for up to five seconds,
 * waiting for what a tap causes. returnResult must be called only after the opened screen has
 * finished, while toastIs, str and text read resources and views at once, without waiting.
 */
package com.kk.kkpicbook.ui.me;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.TextView;

import com.kk.kkpicbook.App;
import com.kk.kkpicbook.AppFlow;
import com.kk.kkpicbook.Constants;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.util.SettingsStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.host.Host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the me-area tests: a signed-in user on the me tab, opening screens, reading toasts. */
final class MeFlow {

    private MeFlow() {
    }

    /**
     * The app's static state outlives a test in the host's JVM, where a real start is a new
     * process: SettingsStore keeps the previous test's sign-in (the app's own logout drops it) and
     * Constants the first test's cache dir, deleted since (set again as its initialiser would).
     */
    static void newProcess() {
        // Must run before any sign-in, or the previous test's user would still be cached when this
        // test signs in.
        SettingsStore.getInstance().logout();
        // The cache dir is taken from the current application, so it names a directory of this
        // test rather than the first test's deleted one.
        Constants.CACHE_ROOT = App.getInstance().getExternalCacheDir().getPath();
        Constants.CAMERA_DIR = Constants.CACHE_ROOT + "/camera/";
        // mkdirs does nothing if the directory already exists, and its boolean result is not
        // checked.
        new File(Constants.CAMERA_DIR).mkdirs();
    }

    /** A new user signed in, the user cached, on the me tab. */
    static MainActivity meTab() {
        newProcess();
        MainActivity main = AppFlow.signIn();
        // Waits until both the nickname and a positive check_in value are stored, so the me tab
        // reads a cached user rather than an empty one; the test fails after five seconds.
        assertTrue(Host.runUntil(() -> SettingsStore.getInstance().getUser().getNickname() != null
                && SettingsStore.getInstance().getLong("check_in") > 0, 5000));
        main.findViewById(R.id.tab_me).performClick();
        return main;
    }

    /** Taps the view and returns the screen that the tap starts. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from, int viewId) {
        from.findViewById(viewId).performClick();
        // The cast is unchecked, so a wrong T fails only where the caller first uses the result.
        return (T) Host.awaitNext(5000);
    }

    /** The next intent that the app asked the system to start (pickers, choosers, uCrop). */
    static Intent started() {
        // The boolean this returns is ignored: if nothing is started within five seconds, the next
        // line returns null.
        Host.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000);
        // getNextStartedActivity removes the intent from the queue, so repeated calls return the
        // started intents one after another.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The host hands a finished screen's result back to the screen that started it. */
    static void returnResult(Activity caller, Activity finished) {
        // The screen must already have called finish, or its result code and result intent might
        // still change.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        // 300 ms of looper time lets the caller act on the result, such as switching to another
        // tab.
        Host.run(300);
    }

    /** The latest dialog of this type that the screen shows (the main screen's check-in dialogs come and go). */
    static <T extends Dialog> T dialog(Activity owner, Class<T> type) {
        List<T> found = new ArrayList<>();
        assertTrue(Host.runUntil(() -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (type.isInstance(shown) && shown.isShowing() && ownedBy(shown.getContext(), owner)) {
                    // Inserting at the front puts the last match in the shown list first, which is
                    // the one get(0) returns.
                    found.add(0, type.cast(shown));
                }
            }
            return !found.isEmpty();
        }, 5000));
        return found.get(0);
    }

    /**
     * Walks down the ContextWrapper chain, so a dialog built on a wrapper around the activity
     * still counts as its own; a chain that ends without meeting the owner gives false.
     */
    private static boolean ownedBy(Context context, Activity owner) {
        return context == owner || context instanceof ContextWrapper
                && ownedBy(((ContextWrapper) context).getBaseContext(), owner);
    }

    /** Taps a share dialog's WeChat button; a first share asks for storage, which the user grants. */
    static void shareToWechat(Dialog share) {
        share.findViewById(R.id.tvWechat).performClick();
        // Still showing means the tap stopped at the storage request instead of sharing, so the
        // permissions are granted and the button is tapped again.
        if (share.isShowing()) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            share.findViewById(R.id.tvWechat).performClick();
        }
        assertFalse(share.isShowing());
        Host.run(300);
    }

    /**
     * Reads the app's custom toast view through tvContent; gives false when no toast has been
     * shown.
     */
    static boolean toastIs(int resId) {
        return ShadowToast.getLatestToast() != null && str(resId).equals(((TextView) ShadowToast.getLatestToast()
                .getView().findViewById(R.id.tvContent)).getText().toString());
    }

    /**
     * Formats the resource string with the args, e.g. a string holding %d with 3 gives its text
     * with 3 in place.
     */
    static String str(int resId, Object... args) {
        return RuntimeEnvironment.getApplication().getString(resId, args);
    }

    static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    static long userId() {
        return SettingsStore.getInstance().getUserId();
    }
}
