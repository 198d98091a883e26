/*
 * Walks the real login screens to a signed-in main screen, then talks to the backend through the
 * app's own API client. openLogin starts the backend and app, and enterPhoneAndCode fills the form
 * with the SMS code the backend recorded. signIn chains these with a fresh phone number, so each
 * test gets a new user. record posts results as the signed-in user, so it belongs after signIn.
 */
package com.kk.kkpicbook;

import android.app.Activity;
import android.widget.EditText;

import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.ui.login.LoginActivity;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.ui.me.PersonalProfileActivity;
import com.kk.kkpicbook.ui.widget.TitleBar;
import com.kk.kkpicbook.util.SettingsStore;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import standin.host.Host;

import static org.junit.Assert.assertTrue;

/** Test helper: drives the app from its start as a user would. */
public final class AppFlow {

    /**
     * Starts from a base plus a clock-derived offset below 900000000, so separate runs rarely
     * reuse numbers; incrementAndGet gives every call a distinct value within a run, across
     * threads too.
     */
    private static final AtomicLong PHONES = new AtomicLong(13000000000L + System.nanoTime() % 900000000L);

    private AppFlow() {
    }

    /** A phone number that no other test has used in this run. */
    public static String newPhone() {
        return String.valueOf(PHONES.incrementAndGet());
    }

    /** Starts the app against the stand-in backend and returns the login screen it opens. */
    public static LoginActivity openLogin() {
        // The server and media are prepared before launchApp so they exist when the app starts.
        Host.server();
        Host.installMedia();
        Host.launchApp();
        // Waits up to 5000 for the next activity; if that activity is not the login screen, the
        // cast throws.
        return (LoginActivity) Host.awaitNext(5000);
    }

    /** Asks for an SMS code on the login screen and types the code the backend sent. */
    public static void enterPhoneAndCode(LoginActivity login, String phone) {
        ((EditText) login.findViewById(R.id.et_phone_num)).setText(phone);
        login.findViewById(R.id.text_get_vicode).performClick();
        // Polls the backend for up to 5000 until it holds a code for this exact phone, then types
        // that code.
        Host.runUntil(() -> Host.server().lastSmsCode(phone) != null, 5000);
        ((EditText) login.findViewById(R.id.et_vicode)).setText(Host.server().lastSmsCode(phone));
    }

    /** Phone login of a new user through the login screen; the profile is skipped. */
    public static MainActivity signIn() {
        LoginActivity login = openLogin();
        enterPhoneAndCode(login, newPhone());
        login.findViewById(R.id.tv_login).performClick();
        Activity next = Host.awaitNext(5000);
        // A new user may land on the profile screen first. Child 3 of its TitleBar is the right
        // text button, following the bar's construction order, and tapping it skips the profile.
        if (next instanceof PersonalProfileActivity) {
            ((TitleBar) next.findViewById(R.id.titleBar)).getChildAt(3).performClick();
            next = Host.awaitNext(5000);
        }
        // The cast throws if anything other than the main screen opened.
        return (MainActivity) next;
    }

    /** The app's own API client, for what the user did elsewhere in the app. */
    public static ApiService api() {
        // Builds the service from the app's RetrofitClient singleton, so requests use the app's
        // own client setup.
        return RetrofitClient.getInstance().createService(ApiService.class);
    }

    /** The signed-in user's listen (type 0) or read-along (type 1, with its score) record, told to the server. */
    public static void record(int bookId, int type, int score) {
        Map<String, Object> params = new HashMap<>();
        params.put("pictureBookId", bookId);
        params.put("type", type);
        params.put("repeatedFraction", score);
        // The user id comes from SettingsStore, so the record is filed for whoever signIn left
        // logged in.
        params.put("userId", SettingsStore.getInstance().getUserId());
        // blockingFirst waits for the response; the assertion fails the test when the server
        // reports no success.
        assertTrue(api().recordBookComplete(params).blockingFirst().isSuccess());
    }
}
