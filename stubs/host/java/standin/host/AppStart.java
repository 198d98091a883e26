/*
 * The start: runs the app on its host (Robolectric) against the stand-in backend on this machine.
 * Robolectric builds App from the manifest and launches the launcher activity; every activity the
 * app then starts is launched in turn, and each screen reached is reported.
 * Run: bash scripts/start.sh
 */
package standin.host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        System.out.println("stand-in backend at " + Host.server().baseUrl());
        Host.installMedia();
        Activity screen = Host.launchApp();
        while (screen != null) {
            StringBuilder texts = new StringBuilder();
            visibleTexts(screen.getWindow().getDecorView(), texts);
            System.out.println("screen reached: " + screen.getClass().getSimpleName() + texts);
            // The loop stops once no activity is started within 5000 ms, whereas on a device the
            // app would keep running on its last screen.
            screen = Host.awaitNext(5000);
        }
    }

    /** The texts and hints a person would see on the screen, in layout order. */
    private static void visibleTexts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append(" | ").append(shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
