/*
 * Stand-in for the Android system's side of running the app (the host is Robolectric): it starts
 * the activities that the app asks for, lets the main looper run while the app waits for its
 * network replies, and gives the host's media player and microphone something to play and record.
 */
package standin.host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import standin.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    private static BackendServer server;

    private Host() {
    }

    /** Starts the stand-in backend once per JVM and points the app at it (read by ServerType). */
    public static synchronized BackendServer server() {
        if (server == null) {
            try {
                server = BackendServer.start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("kkpicbook.server", server.baseUrl());
        }
        return server;
    }

    /** The host's media: every data source plays for one second; the microphone hears a tone. */
    public static void installMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int phase;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = (short) (8000 * Math.sin(phase++ * 2 * Math.PI * 440 / 16000));
                }
                return sizeInShorts;
            }
        });
    }

    /** Runs the main looper for up to ms of wall time, advancing its clock as time passes. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // The looper clock moves 50 ms per pass while each pass sleeps only 20 ms of wall
            // time, so app time can run up to 2.5 times faster than wall time, unlike on a device
            // where both move together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Runs the main looper until the condition holds or ms pass; returns the condition. */
    public static boolean runUntil(java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            run(60);
        }
        return condition.getAsBoolean();
    }

    /** Creates, starts and resumes the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            ComponentName component = intent.getComponent();
            Class<T> cls = (Class<T>) Class.forName(component.getClassName());
            // As the system does, an activity that finished in onCreate is not started or resumed.
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app's launcher activity, after creating the services the app started. */
    public static Activity launchApp() {
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                // Each started intent gets a fresh service instance with start id 1, so a service
                // started twice is created twice. Android would create a running service once and
                // give each start a new id.
                Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                        .asSubclass(android.app.Service.class), service).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return launch(intent);
    }

    /** The next activity that the app asked the system to start, launched; null if none. */
    public static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An intent with no component gives null here, whereas Android would resolve it from its
        // action and categories.
        return intent == null || intent.getComponent() == null ? null : launch(intent);
    }

    /** Waits up to ms for the app to start another activity and launches it; null if none. */
    public static Activity awaitNext(long ms) {
        runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, ms);
        return next();
    }
}
