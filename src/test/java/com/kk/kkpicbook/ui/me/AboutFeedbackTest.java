/*
 * Robolectric tests for the About and Feedback pages, reached from the me tab through the MeFlow
 * helpers. About must show the formatted version, start a mail chooser and load the terms and
 * complaint pages from the test server. Feedback must refuse blank and short text with toasts and
 * finish after a successful send.
 */
package com.kk.kkpicbook.ui.me;

import android.content.Intent;
import android.widget.EditText;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.ui.widget.TitleBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.Host;

import static com.kk.kkpicbook.ui.me.MeFlow.str;
import static com.kk.kkpicbook.ui.me.MeFlow.toastIs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutFeedbackTest {

    @Test
    public void aboutShowsTheVersionMailsAndOpensTheTermsAndComplaintPages() {
        MainActivity main = MeFlow.meTab();
        SettingActivity setting = MeFlow.open(main, R.id.ivSetting);
        AboutActivity about = MeFlow.open(setting, R.id.tvAbout);
        // The about_version resource is formatted with 2.0.0.
        assertEquals(str(R.string.about_version, "2.0.0"), MeFlow.text(about, R.id.tvVersion));

        about.findViewById(R.id.llEmail).performClick();
        // The mail intent is wrapped in a chooser, so the real intent is read from EXTRA_INTENT.
        Intent chooser = MeFlow.started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The message/rfc822 type limits the chooser to mail apps.
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"contact@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(str(R.string.about_email_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        H5ViewActivity terms = MeFlow.open(about, R.id.tvServer);
        assertEquals(Host.server().baseUrl() + "picbook/announcement", shadowOf(terms.<android.webkit.WebView>findViewById(R.id.wvView)).getLastLoadedUrl());
        H5ViewActivity complaint = MeFlow.open(about, R.id.tvComplaint);
        assertEquals(Host.server().baseUrl() + "picbook/complaint", shadowOf(complaint.<android.webkit.WebView>findViewById(R.id.wvView)).getLastLoadedUrl());
    }

    @Test
    public void feedbackNeedsTenCharactersAndIsSent() {
        MainActivity main = MeFlow.meTab();
        FeedbackActivity feedback = MeFlow.open(main, R.id.tvFeedback);
        // The commit button is the TitleBar's fourth child.
        android.view.View commit = ((TitleBar) feedback.findViewById(R.id.titleBar)).getChildAt(3);
        EditText content = feedback.findViewById(R.id.etContent);
        // Text made only of spaces counts as empty.
        content.setText("   ");
        commit.performClick();
        assertTrue(toastIs(R.string.feedback_commit_empty));
        content.setText(" 希望多一些恐龙绘本 ");
        // The counter counts the raw 11 characters, nine plus two spaces, but the text is still
        // refused as under ten, so the length rule applies to the trimmed text.
        assertEquals("11/250", MeFlow.text(feedback, R.id.tvLimit));
        commit.performClick();
        assertTrue(toastIs(R.string.feedback_commit_less_10));
        assertFalse(feedback.isFinishing());
        // Twelve characters together with a phone number pass, and the page finishes once the
        // server accepts.
        content.setText("希望多一些关于恐龙的绘本");
        ((EditText) feedback.findViewById(R.id.etPhone)).setText("13800000000");
        commit.performClick();
        assertTrue(Host.runUntil(feedback::isFinishing, 5000));
        assertTrue(toastIs(R.string.feedback_commit_suc));
    }
}
