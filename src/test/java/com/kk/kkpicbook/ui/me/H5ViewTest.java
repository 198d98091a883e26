/*
 * Robolectric tests for H5ViewActivity, the in-app web page, and for the class tab lessons that
 * open it. The WebView draws nothing, so the tests call the page's own WebViewClient and
 * WebChromeClient directly. They replay the callbacks of a failing load and then of a retry, and
 * check the state view lslState, the WebView's visibility and the TitleBar title. A file chooser
 * request is answered through an activity result to check that the picked URI reaches the page's
 * callback.
 */
package com.kk.kkpicbook.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.ui.widget.ShareDialog2;
import com.kk.kkpicbook.ui.widget.TitleBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import standin.host.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class H5ViewTest {

    @Test
    public void pageShowsLoadingThenItsErrorWithRetryAndHandsAPickedFileToThePage() {
        MainActivity main = MeFlow.meTab();
        AboutActivity about = MeFlow.open(MeFlow.open(main, R.id.ivSetting), R.id.tvAbout);
        H5ViewActivity page = MeFlow.open(about, R.id.tvServer);
        WebView web = page.findViewById(R.id.wvView);
        ShadowWebView host = shadowOf(web);
        WebViewClient client = host.getWebViewClient();
        WebChromeClient chrome = host.getWebChromeClient();
        View state = page.findViewById(R.id.lslState);
        // The page has already asked for its URL; the same URL is passed to the callbacks.
        String url = host.getLastLoadedUrl();

        // The WebView's reports for a load that fails, in the order it sends them.
        client.onPageStarted(web, url, null);
        // While the page loads, the state view shows and the WebView is hidden.
        chrome.onProgressChanged(web, 10);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
        // The error arrives before progress 100 and onPageFinished, and the error must still show
        // after them.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        chrome.onProgressChanged(web, 100);
        client.onPageFinished(web, url);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertTrue(viewWithText(state, MeFlow.str(R.string.net_connect_error)));

        // Tapping the state view reloads the page exactly once.
        state.performClick();
        assertEquals(1, host.getReloadInvocations());
        // A finish with no error swaps the state view for the page and puts the page's title in
        // the bar.
        chrome.onProgressChanged(web, 100);
        client.onPageFinished(web, url);
        assertEquals(View.GONE, state.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(String.valueOf(web.getTitle()), title(page));

        // A one-slot array lets the lambda store the URIs it receives.
        Uri[][] picked = new Uri[1][];
        // The chooser request makes the activity start a picker, whose result is fed back below.
        chrome.onShowFileChooser(web, value -> picked[0] = value, new ImageChooser());
        Intent chooser = MeFlow.started();
        Uri photo = Uri.parse("content://media/external/images/media/3");
        // A RESULT_OK result with a data URI must reach the callback as a one-element array.
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, picked[0]);
    }

    /** Main screen job 5: the class tab lists the config's lessons; a lesson opens its page, keeps its name and shares. */
    @Test
    public void classTabLessonOpensWithItsNameAndShares() {
        MainActivity main = MeFlow.meTab();
        main.findViewById(R.id.tab_class).performClick();
        RecyclerView lessons = main.findViewById(R.id.recycle);
        // Waits for the two lessons from the config.
        assertTrue(Host.runUntil(() -> lessons.getChildCount() == 2, 5000));
        // The second lesson's image opens h5/lesson/2 on the test server.
        lessons.getChildAt(1).findViewById(R.id.img).performClick();
        H5ViewActivity page = (H5ViewActivity) Host.awaitNext(5000);
        WebView web = page.findViewById(R.id.wvView);
        assertEquals(Host.server().baseUrl() + "h5/lesson/2", shadowOf(web).getLastLoadedUrl());
        // After the load finishes, the bar keeps the lesson's name instead of the page title.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals("英文儿歌律动", title(page));
        ((TitleBar) page.findViewById(R.id.titleBar)).getChildAt(2).performClick();
        // Sharing to WeChat from the share dialog must end in the share_success toast.
        MeFlow.shareToWechat(MeFlow.dialog(page, ShareDialog2.class));
        assertTrue(Host.runUntil(() -> MeFlow.toastIs(R.string.share_success), 5000));
    }

    private static String title(Activity page) {
        // The title is the TitleBar's second child.
        return ((TextView) ((TitleBar) page.findViewById(R.id.titleBar)).getChildAt(1)).getText().toString();
    }

    private static boolean viewWithText(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only the first match is checked, and it must be shown on screen, so a hidden match
        // counts as absent.
        return !found.isEmpty() && found.get(0).isShown();
    }

    /** What the WebView passes for an <input type=file accept=image/*>. */
    private static final class ImageChooser extends WebChromeClient.FileChooserParams {
        @Override
        public int getMode() {
            // A single-file open, which is the mode for an input without the multiple attribute.
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[]{"image/*"};
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            // The GET_CONTENT picker intent for openable images, which the page hands to the
            // activity to start.
            return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        }
    }
}
