/*
 * Runs the app's account flows under Robolectric against the server and media that Host provides,
 * and acts on real views the way a user would. After each action a test waits on Host, either for
 * the next activity to start or for a toast or a server record to appear, and then checks the
 * session held in SettingsStore. SettingsStore and ServerType keep their values across tests, so
 * logOut runs both before and after every test. The shared helpers hold the multi-step sequences
 * that several tests need, such as answering the permission prompt and following a logout intent
 * through to the login screen.
 */
package com.kk.kkpicbook.ui.login;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.kk.kkpicbook.AppFlow;
import com.kk.kkpicbook.ChannelManager;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ServerType;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.ui.me.H5ViewActivity;
import com.kk.kkpicbook.ui.me.PersonalProfileActivity;
import com.kk.kkpicbook.ui.me.ServerSelectDialog;
import com.kk.kkpicbook.ui.me.SettingActivity;
import com.kk.kkpicbook.util.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.host.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: start routing, SMS code, phone and guest login, terms, server switch, logout, signed requests. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Guest login asks for this one permission only, and guestLogin checks that the request holds
     * exactly this single entry.
     */
    private static final String PHONE_STATE = Manifest.permission.READ_PHONE_STATE;

    @Before
    @After
    public void logOut() {
        // SettingsStore and ServerType are JVM-wide statics: what one test stores outlives it.
        store().logout();
        // Clearing the type here undoes a server picked by a test, such as DEBUG in the
        // server-switch test, so later tests do not start with it.
        ServerType.setType("");
    }

    private static SettingsStore store() {
        return SettingsStore.getInstance();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String text(int id) {
        return app().getString(id);
    }

    /**
     * Reads the tvContent view of the app's own toast layout rather than a plain toast message;
     * returns null when no toast has been shown yet.
     */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tvContent)).getText().toString();
    }

    /**
     * Fails with both the expected type and the activity that actually arrived, which makes a
     * wrong route easy to read; type.cast saves callers a cast.
     */
    private static <T extends Activity> T next(Class<T> type) {
        Activity next = Host.awaitNext(5000);
        assertTrue("expected " + type.getSimpleName() + " but got " + next, type.isInstance(next));
        return type.cast(next);
    }

    /**
     * Every launch in these tests goes through here so the server and media are set up first; the
     * returned activity is the one the launch opens, which the first test treats as the splash.
     */
    private static Activity launchApp() {
        Host.server();
        Host.installMedia();
        return Host.launchApp();
    }

    /** Taps guest login and answers the system's READ_PHONE_STATE prompt. */
    private static void guestLogin(LoginActivity login, boolean grant) {
        login.findViewById(R.id.tv_guest_login).performClick();
        // Robolectric records the permission request and shows no prompt, so the test reads the
        // request code back and supplies the answer itself.
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        assertArrayEquals(new String[]{PHONE_STATE}, request.requestedPermissions);
        // Requesting permissions also records a start of the platform's request activity; taking
        // that intent here keeps it from being read later as the next screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app()).getNextStartedActivity().getAction());
        if (grant) {
            // The grant goes into the shadow as well, so that a later permission check by the app
            // agrees with the result passed below.
            shadowOf(app()).grantPermissions(PHONE_STATE);
        }
        // Delivers the answer the way the system would, with one result for each requested
        // permission and the same request code.
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /**
     * Always takes the grant path, so callers get a MainActivity with a guest user stored.
     */
    private static MainActivity guestMain() {
        guestLogin(AppFlow.openLogin(), true);
        return next(MainActivity.class);
    }

    /**
     * Follows the logout intent to MainActivity, which finishes in its onCreate (so the system
     * never starts or resumes it), on to the login screen.
     */
    private static LoginActivity landOnLogin() {
        // The logout start can come after a network reply, so this polls for up to 5000 ms instead
        // of reading the intent at once.
        assertTrue(Host.runUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 5000));
        Intent logout = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), logout.getComponent().getClassName());
        // Robolectric does not launch started activities by itself, so the test builds
        // MainActivity from the logout intent and runs only onCreate, which must finish the
        // activity for the flow to go on to login.
        assertTrue(Robolectric.buildActivity(MainActivity.class, logout).create().get().isFinishing());
        LoginActivity login = next(LoginActivity.class);
        // Logout must have cleared the whole stored session: the user id is back to 0 and the
        // token is empty.
        assertEquals(0, store().getUserId());
        assertEquals("", store().getToken());
        return login;
    }

    // Job 1
    @Test
    public void startOpensLoginWithoutUserAndMainAfterTokenRefresh() {
        // Back on the splash within its delay: nothing opens after the app was left.
        Activity left = launchApp();
        // The splash is left and destroyed before its delay runs out; idling two seconds gives any
        // pending delayed start time to fire.
        left.onBackPressed();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(left);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A null here shows that the pending start was dropped together with the destroyed
        // activity.
        assertNull(shadowOf(app()).peekNextStartedActivity());

        // A fresh launch with no stored user must go to login and finish the splash.
        Activity splash = launchApp();
        LoginActivity login = next(LoginActivity.class);
        assertTrue(splash.isFinishing());
        for (int id : new int[]{R.id.et_phone_num, R.id.text_get_vicode, R.id.tv_guest_login}) {
            assertTrue(login.findViewById(id).isShown());
        }

        // signIn stores a user and a token, and Host.run(500) lets its remaining work settle
        // before the old token is captured.
        AppFlow.signIn();
        Host.run(500);
        String token = store().getToken();
        launchApp();
        next(MainActivity.class);
        assertFalse(store().getToken().isEmpty());
        // A token that is non-empty and different shows that the relaunch refreshed it before
        // opening main, rather than reusing the stored one.
        assertNotEquals(token, store().getToken());
    }

    @Test
    public void refusedTokenRefreshLogsOutToLogin() {
        // A stored user with a token the server never issued: the start-up refresh is refused and
        // must end in the same logout path that settings uses.
        store().setUserId(7);
        store().setToken("token-the-server-never-issued");
        launchApp();
        landOnLogin();
    }

    // Job 2
    @Test
    public void smsCodeNeedsElevenDigitsAndCountsDownSixtySeconds() {
        LoginActivity login = AppFlow.openLogin();
        EditText phone = login.findViewById(R.id.et_phone_num);
        TextView getCode = login.findViewById(R.id.text_get_vicode);
        String number = AppFlow.newPhone();
        // Dropping the first digit leaves the number one digit short, which keeps the button
        // disabled; the full number enables it.
        phone.setText(number.substring(1));
        assertFalse(getCode.isEnabled());
        phone.setText(number);
        assertTrue(getCode.isEnabled());

        getCode.performClick();
        assertTrue(Host.runUntil(() -> text(R.string.send_success).equals(toast()), 5000));
        // The countdown shows 60 followed by the string's suffix as soon as the send succeeds.
        assertEquals("60" + text(R.string.identufying_refresh_time), getCode.getText().toString());
        // After 59 seconds about one second is left, so the button must still be disabled and
        // counting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(getCode.isEnabled());
        assertTrue(getCode.getText().toString().endsWith(text(R.string.identufying_refresh_time)));
        // Two more seconds takes it past the 60-second mark, which restores the send_code text and
        // enables the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(text(R.string.send_code), getCode.getText().toString());
        assertTrue(getCode.isEnabled());

        // The stand-in counts the minute in real time, so a second code right away is refused.
        getCode.performClick();
        // The refusal comes from the server and not from the button, so it arrives as a toast
        // after the reply.
        assertTrue(Host.runUntil(() -> text(R.string.login_sms_cd1).equals(toast()), 5000));

        // After a countdown the button follows the number again; a tap still checks it.
        phone.setText(number.substring(1));
        assertFalse(getCode.isEnabled());
        getCode.performClick();
        // No wait is needed here: the number is rejected before any request is sent, so the toast
        // is already showing.
        assertEquals(text(R.string.please_input_phonenum), toast());

        // Codes for two numbers sent before either answer: one countdown runs, and it ends.
        int toasts = ShadowToast.shownToastCount();
        phone.setText(AppFlow.newPhone());
        getCode.performClick();
        phone.setText(AppFlow.newPhone());
        getCode.performClick();
        assertTrue(Host.runUntil(() -> ShadowToast.shownToastCount() == toasts + 2, 5000));
        // Sixty-one seconds after both replies is enough time for one 60-second countdown; the
        // button must be back to send_code and not still counting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(text(R.string.send_code), getCode.getText().toString());
    }

    // Job 3
    @Test
    public void phoneLoginOpensProfileForNewUserAndMainForRegisteredUser() {
        String number = AppFlow.newPhone();
        LoginActivity login = AppFlow.openLogin();
        AppFlow.enterPhoneAndCode(login, number);
        login.findViewById(R.id.tv_login).performClick();
        PersonalProfileActivity profile = next(PersonalProfileActivity.class);
        // A new account is sent to the profile screen with from_login set, and the session is
        // already stored as a full, non-guest user before the profile is saved.
        assertTrue(profile.getIntent().getBooleanExtra("from_login", false));
        assertTrue(store().getUserId() > 0);
        assertFalse(store().getToken().isEmpty());
        assertFalse(store().isGuest());

        EditText nickname = profile.findViewById(R.id.etNickname);
        // Waits until the screen has filled in a nickname, so the one typed next is not
        // overwritten by it.
        assertTrue(Host.runUntil(() -> nickname.length() > 0, 5000));
        nickname.setText("小读者");
        profile.findViewById(R.id.tvMale).performClick();
        profile.findViewById(R.id.tvBirthday).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the picker's callback and the view updates that follow it before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(profile.findViewById(R.id.tvSave).isEnabled());
        profile.findViewById(R.id.tvSave).performClick();
        next(MainActivity.class);

        // The same phone again: the account is registered now, so login goes straight to main.
        String firstCode = Host.server().lastSmsCode(number);
        login = Host.launch(new Intent(app(), LoginActivity.class));
        // The login screen brings back the last number used, so the field is already filled in.
        assertEquals(number, ((EditText) login.findViewById(R.id.et_phone_num)).getText().toString());
        login.findViewById(R.id.text_get_vicode).performClick();
        assertTrue(Host.runUntil(() -> !firstCode.equals(Host.server().lastSmsCode(number)), 5000));
        ((EditText) login.findViewById(R.id.et_vicode)).setText(Host.server().lastSmsCode(number));
        login.findViewById(R.id.tv_login).performClick();
        next(MainActivity.class);
    }

    @Test
    public void wrongCodeIsRefused() {
        String number = AppFlow.newPhone();
        LoginActivity login = AppFlow.openLogin();
        AppFlow.enterPhoneAndCode(login, number);
        // The wrong code is the right one plus one, wrapped to six digits: 123456 becomes 123457
        // and 999999 becomes 000000, so it never matches the real code.
        int code = Integer.parseInt(Host.server().lastSmsCode(number));
        ((EditText) login.findViewById(R.id.et_vicode)).setText(String.format("%06d", (code + 1) % 1000000));
        login.findViewById(R.id.tv_login).performClick();
        assertTrue(Host.runUntil(() -> text(R.string.wrong_code).equals(toast()), 5000));
        assertEquals(0, store().getUserId());
        // After a refused code no user is stored and no activity starts.
        assertNull(Host.next());
    }

    // Job 4
    @Test
    public void guestLoginAsksPhoneStateAndGuestTabsOpenLogin() {
        MainActivity main = guestMain();
        assertTrue(store().isGuest());
        assertTrue(store().getUserId() > 0);

        // For a guest, the Class and Me tabs each open login with a close button and without the
        // guest option, and they leave main on the book tab with the tapped tab unselected.
        for (int tab : new int[]{R.id.tab_class, R.id.tab_me}) {
            main.findViewById(tab).performClick();
            LoginActivity login = next(LoginActivity.class);
            assertEquals(View.VISIBLE, login.findViewById(R.id.img_close).getVisibility());
            assertEquals(View.GONE, login.findViewById(R.id.tv_guest_login).getVisibility());
            assertFalse(main.findViewById(tab).isSelected());
            assertEquals(MainActivity.TAB_BOOK, ((ViewPager) main.findViewById(R.id.vpMain)).getCurrentItem());
        }
    }

    @Test
    public void deniedPhoneStateShowsWhyAndStaysOnLogin() {
        LoginActivity login = AppFlow.openLogin();
        guestLogin(login, false);
        // A denial shows the explanation toast straight away and starts nothing.
        assertEquals("请允许该App获取你的手机设备信息", toast());
        // Tapped again while the prompt is open: the platform cancels the request with empty results.
        login.findViewById(R.id.tv_guest_login).performClick();
        Host.run(500);
        // Half a second gives the second tap time to act; still no activity may start and no user
        // may be stored.
        assertNull(Host.next());
        assertEquals(0, store().getUserId());
    }

    // Job 5
    @Test
    public void agreementLinkOpensServiceTerms() {
        TextView agreement = AppFlow.openLogin().findViewById(R.id.tvAgreement);
        Spanned text = (Spanned) agreement.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // There is exactly one link, starting at character 8; this offset depends on the wording
        // of the agreement string resource.
        assertEquals(8, text.getSpanStart(links[0]));
        links[0].onClick(agreement);
        H5ViewActivity web = next(H5ViewActivity.class);
        // The terms screen's WebView must have loaded the service-terms URL that ServerType
        // provides.
        assertEquals(ServerType.URL_SERVICE_TERM.getUrl(), shadowOf((WebView) web.findViewById(R.id.wvView)).getLastLoadedUrl());
    }

    // Job 6
    @Test
    public void serverSwitchStoresTypeLogsOutAndEndsProcess() {
        // The login screen is reached as a guest through the Me tab, because that instance is the
        // one checked for the server switch.
        guestMain().findViewById(R.id.tab_me).performClick();
        LoginActivity login = next(LoginActivity.class);
        View switchServer = login.findViewById(R.id.switch_server);
        // The switch is expected only on the default channel, so that precondition is checked
        // before its visibility.
        assertTrue(ChannelManager.isDefaultChannel());
        assertEquals(View.VISIBLE, switchServer.getVisibility());

        switchServer.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ServerSelectDialog);
        // With the type reset to empty, the qa row is drawn in R.color.light and the debug row is
        // not.
        int light = login.getResources().getColor(R.color.light);
        assertEquals(light, ((TextView) dialog.findViewById(R.id.qa)).getCurrentTextColor());
        assertNotEquals(light, ((TextView) dialog.findViewById(R.id.debug)).getCurrentTextColor());

        // Picking debug closes the dialog, stores DEBUG, clears the guest session and kills the
        // process; Robolectric only records the kill, so the checks after it still run.
        dialog.findViewById(R.id.layout_debug).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(ServerType.DEBUG, store().getString(ServerType.KEY_SERVER_TYPE));
        assertEquals(0, store().getUserId());
        assertFalse(store().isGuest());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // Job 7
    @Test
    public void settingsLogoutCancelKeepsUserConfirmOpensLogin() {
        MainActivity main = AppFlow.signIn();
        long userId = store().getUserId();
        main.findViewById(R.id.tab_me).performClick();
        main.findViewById(R.id.ivSetting).performClick();
        SettingActivity setting = next(SettingActivity.class);

        setting.findViewById(R.id.tvLogout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // tvLeft cancels: the dialog closes, settings stays open and the same user id is kept.
        dialog.findViewById(R.id.tvLeft).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(setting.isFinishing());
        assertEquals(userId, store().getUserId());

        setting.findViewById(R.id.tvLogout).performClick();
        // tvRight confirms: settings finishes and the logout intent leads on to login.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRight).performClick();
        assertTrue(setting.isFinishing());
        landOnLogin();
    }

    @Test
    public void replyWithInvalidTokenForcesLogout() {
        MainActivity main = AppFlow.signIn();
        Host.run(500);
        // The token has expired on the server; the Me tab's next request is refused with 00000017.
        store().setToken("expired-token");
        main.findViewById(R.id.tab_me).performClick();
        landOnLogin();
    }

    // Job 8
    @Test
    public void unsignedRequestIsRefusedAndTheAppShowsTheFailure() {
        // A stored token that cannot go into a header makes the interceptor send the request
        // unsigned; the stand-in refuses it and the login screen shows the failure.
        LoginActivity login = AppFlow.openLogin();
        store().setToken("令牌");
        // A fresh number has no code until a request for it gets through, so a null afterwards
        // shows that the server never issued one.
        String other = AppFlow.newPhone();
        ((EditText) login.findViewById(R.id.et_phone_num)).setText(other);
        login.findViewById(R.id.text_get_vicode).performClick();
        assertTrue(Host.runUntil(() -> text(R.string.get_vicode_failure).equals(toast()), 5000));
        assertNull(Host.server().lastSmsCode(other));
    }
}
