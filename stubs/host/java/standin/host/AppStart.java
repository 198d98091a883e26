/*
 * The start: runs the app on its host (Robolectric) against the stand-in backend on this machine.
 * Robolectric builds App from the manifest and launches the launcher activity; every activity the
 * app then starts is launched in turn, and each screen reached is reported.
 * Run: bash scripts/start.sh
 */
package standin.host;

import android.app.Activity;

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
            System.out.println("screen reached: " + screen.getClass().getSimpleName());
            screen = Host.awaitNext(5000);
        }
    }
}
