/*
 * Opens the game the way the app does: each test boots the launcher, waits for it to settle, then
 * builds AppActivity from the intent it sent, so setup fails if the launcher never opened the
 * game. Probe playback advances only when the main looper is idled against Robolectric's fake
 * media player. Disposing after every test frees the player, so the next test's begin is not
 * refused as BUSY.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The game activity opened by the launcher, and the scripts' calls into NativeAudioProbe. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private static final String TONE = "assets/native-audio-probe.wav";

    @Before public void openGame() throws Exception {
        // Robolectric's player stands in for the device's decoder: a 500 ms file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        DharmaaLauncher launcher = LauncherBoot.start();
        LauncherBoot.settle(launcher);
        Robolectric.buildActivity(AppActivity.class, LauncherBoot.assertGameOpened(launcher)).setup();
    }

    @After public void disposeProbe() {
        NativeAudioProbe.dispose();
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static JSONObject snapshot() throws Exception {
        return new JSONObject(NativeAudioProbe.snapshot());
    }

    /**
     * A second launcher start, while the game is running, must still bring the game forward and
     * finish.
     */
    @Test public void launcherBringsRunningGameForward() {
        LauncherBoot.assertGameOpened(LauncherBoot.start());
    }

    @Test public void probePlaysPackagedAudioToCompletion() throws Exception {
        assertEquals("REQUESTED", NativeAudioProbe.begin("assets/" + TONE));
        // Runs the posted main-thread work that turns the request into PLAYING.
        idle(0);
        JSONObject playing = snapshot();
        assertEquals("PLAYING", playing.getString("state"));
        assertEquals(500, playing.getInt("durationMs"));
        assertEquals("BUSY", NativeAudioProbe.begin(TONE));
        idle(200);
        snapshot();
        idle(0);
        JSONObject later = snapshot();
        // Both the sample sequence and the position must have grown since the PLAYING snapshot
        // after 200 ms of looper time.
        assertTrue(later.getLong("sampleSequence") > playing.getLong("sampleSequence"));
        assertTrue(later.getInt("positionMs") > playing.getInt("positionMs"));
        // 200 + 400 ms of looper time passes the 500 ms duration, so completion has fired and the
        // player is released.
        idle(400);
        JSONObject done = snapshot();
        assertEquals("COMPLETED", done.getString("state"));
        assertTrue(done.getBoolean("completed"));
        assertFalse(done.getBoolean("playerHeld"));
    }

    @Test public void probeRefusesPathsOutsidePackagedAudio() {
        // Each path is passed as the assertion message, so a failure names the path that was
        // accepted.
        for (String path : new String[] {"sdcard/a.wav", "assets/../a.wav", "assets/a.txt", null})
            assertEquals(path, "INVALID_PACKAGE_AUDIO_PATH", NativeAudioProbe.begin(path));
    }

    @Test public void probeDisposeDuringPlayAllowsNewBegin() throws Exception {
        assertEquals("REQUESTED", NativeAudioProbe.begin(TONE));
        idle(0);
        assertEquals("PLAYING", snapshot().getString("state"));
        NativeAudioProbe.dispose();
        idle(0);
        JSONObject disposed = snapshot();
        assertEquals("OWN_TEST_PLAYER_DISPOSED", disposed.getString("state"));
        assertFalse(disposed.getBoolean("playerHeld"));
        // A fresh begin succeeds right after dispose, with no extra idling needed.
        assertEquals("REQUESTED", NativeAudioProbe.begin(TONE));
    }
}
