/*
 * Drives the launcher's boot end to end against a local HTTP server that serves the files from the
 * update-server folder, then checks what lands in the app's hotupdate folder. Tests that never
 * call serve leave the port closed, so the remote manifest fetch fails and the offline path runs.
 * Setting corrupt spoils the served settings.js to force an md5 mismatch. The field is volatile
 * because the server's handler thread reads it while the test thread sets it.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DharmaaLauncherTest {
    /**
     * Resolved against the test's working directory.
     */
    private static final File SERVED = new File("stubs/update-server");
    private final Context app = RuntimeEnvironment.getApplication();
    private final File updates = new File(app.getFilesDir(), "hotupdate");
    private HttpServer server;
    private volatile boolean corrupt = false;

    /** Serves the update server's folder on the bundled manifest's port; corrupt spoils settings.js. */
    private void serve() throws IOException {
        // A backlog of 0 lets the system choose its default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = Files.readAllBytes(new File(SERVED, path).toPath());
            // Flipping the low bit of the first byte changes the content, so its md5 no longer
            // matches the manifest.
            if (corrupt && path.endsWith("settings.js")) body[0] ^= 1;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        });
        server.start();
    }

    @After public void stop() {
        // The server is null when a test never called serve. Stopping with no delay frees the port
        // for the next test.
        if (server != null) server.stop(0);
    }

    @Test public void bootDownloadsChangedFilesThenOpensGame() throws Exception {
        serve();
        DharmaaLauncher launcher = LauncherBoot.start();
        LauncherBoot.settle(launcher);
        LauncherBoot.assertGameOpened(launcher);
        // The manifest is compared too, which shows it was stored after both files.
        for (String path : new String[] {"src/settings.js", "res/version.json", "project.manifest"})
            assertArrayEquals(path, Files.readAllBytes(new File(SERVED, path).toPath()),
                Files.readAllBytes(new File(updates, path).toPath()));
    }

    @Test public void unreachableServerOpensGameOffline() throws Exception {
        DharmaaLauncher launcher = LauncherBoot.start();
        LauncherBoot.settle(launcher);
        LauncherBoot.assertGameOpened(launcher);
        // The offline path writes nothing, not even the update folder.
        assertFalse(updates.exists());
    }

    @Test public void checksumFailureShowsReasonAndRetryOpensGame() throws Exception {
        corrupt = true;
        serve();
        DharmaaLauncher launcher = LauncherBoot.start();
        LauncherBoot.settle(launcher);
        assertEquals("Update could not finish.\nsrc/settings.js: md5 mismatch",
            LauncherBoot.message(launcher).getText().toString());
        assertEquals(View.VISIBLE, LauncherBoot.retry(launcher).getVisibility());
        // The failure comes before the manifest write, so Retry compares against the bundled
        // manifest and fetches settings.js again.
        assertFalse(new File(updates, "project.manifest").exists());
        corrupt = false;
        LauncherBoot.retry(launcher).performClick();
        LauncherBoot.settle(launcher);
        LauncherBoot.assertGameOpened(launcher);
    }

    @Test public void unreadableConfigurationOffersRetryAndNoRemoteOpensGameDirectly() throws Exception {
        File stored = new File(updates, "project.manifest");
        updates.mkdirs();
        // A stored manifest takes precedence over the bundled asset, so broken JSON makes loading
        // throw and the launcher stops before opening the game.
        Files.write(stored.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        DharmaaLauncher launcher = LauncherBoot.start();
        assertEquals("Update configuration is unavailable. Please retry.",
            LauncherBoot.message(launcher).getText().toString());
        assertEquals(View.VISIBLE, LauncherBoot.retry(launcher).getVisibility());
        assertNull(LauncherBoot.game(launcher));
        // This manifest is valid but has no remoteManifestUrl, so Retry opens the game directly,
        // without a boot job to settle.
        Files.write(stored.toPath(), "{\"version\":\"1.0.0\",\"assets\":{}}".getBytes(StandardCharsets.UTF_8));
        LauncherBoot.retry(launcher).performClick();
        LauncherBoot.assertGameOpened(launcher);
    }

    @Test public void productionStartsWithoutQaProfileOrAdmission() {
        LauncherBoot.start();
        // Under the production package the profile call returns the string "null", not a JSON
        // object.
        assertEquals("null", DharmaaQaProfile.getProfile());
        assertEquals("QA_ADMISSION_UNAVAILABLE",
            assertThrows(IllegalStateException.class, DharmaaQaProfile::consumeAdmission).getMessage());
    }
}
