/*
 * Runs one hot-update boot at a time, with its state in static fields guarded by the class lock.
 * initialize must run first, because beginLauncherBoot copies the folder and manifest that
 * initialize set into a new thread. That thread runs boot, which publishes progress through report
 * and ends through finish, the only place that clears running. Any new exit from boot must go
 * through finish, or every later begin returns BUSY. getLauncherBootState serializes the same
 * fields as JSON for polling, and total and done count changed files, not bytes.
 */
package org.cocos2dx.javascript;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

/**
 * Hot update for the launcher's boot.
 *
 * Compares the remote manifest with the local one, downloads every changed file into the update
 * folder and then stores the remote manifest as the local one. The boot job runs on its own
 * thread and reports its state for DharmaaLauncher to poll.
 */
public final class DharmaaHotUpdate {
    /**
     * Used as the bundled asset name, as the stored copy's name in the update folder, and as the
     * path named when storing the manifest fails.
     */
    private static final String MANIFEST = "project.manifest";
    /**
     * folder and local are set only by initialize and are read by the boot thread through the
     * copies made in beginLauncherBoot.
     */
    private static File folder = null;
    private static JSONObject local = null;
    /**
     * Counts boots in this process, so job ids run "1", "2" and so on.
     */
    private static int jobs = 0;
    /**
     * Set by beginLauncherBoot and cleared only by finish.
     */
    private static boolean running = false;
    /**
     * Before any boot, polls see an empty job with status "idle".
     */
    private static String job = "";
    private static String status = "idle";
    private static String message = "";
    private static long total = 0;
    private static long done = 0;

    private DharmaaHotUpdate() {}

    /**
     * Loads the local manifest: the stored one in the update folder once an update was applied,
     * else the bundled asset. Returns false when it names no remote manifest URL, and throws when
     * it cannot be read or parsed.
     */
    public static synchronized boolean initialize(Context context) throws Exception {
        folder = new File(context.getFilesDir(), "hotupdate");
        File stored = new File(folder, MANIFEST);
        // The stored manifest wins over the bundled asset, so after one full update the next
        // comparison is made against the files already downloaded.
        local = new JSONObject(new String(read(stored.isFile() ? new FileInputStream(stored)
            : context.getAssets().open(MANIFEST)), StandardCharsets.UTF_8));
        // optString gives an empty string for a missing key, so a manifest without
        // remoteManifestUrl returns false instead of throwing.
        return !local.optString("remoteManifestUrl").isEmpty();
    }

    /** Starts a boot job and returns its id, or "BUSY" while an earlier one is still running. */
    public static synchronized String beginLauncherBoot() {
        // Returns without touching the reported state, so polls keep showing the running job.
        if (running) return "BUSY";
        running = true;
        final String id = String.valueOf(++jobs);
        final File into = folder;
        final JSONObject from = local;
        // Publishing in_progress before the thread starts means a poll made right after this
        // returns sees this job, not the previous job's final state.
        report(id, "in_progress", "Checking for updates", 0, 0);
        new Thread(() -> boot(id, into, from), "DharmaaHotUpdate-" + id).start();
        return id;
    }

    public static synchronized String getLauncherBootState() throws Exception {
        return new JSONObject()
            .put("job", job)
            .put("status", status)
            .put("message", message)
            .put("total", total)
            .put("done", done)
            .toString();
    }

    /** Whether the game activity has been created in this process. */
    public static boolean gameProcessStarted() {
        return Cocos2dxActivity.getContext() != null;
    }

    private static void boot(String id, File into, JSONObject from) {
        byte[] manifest;
        try {
            // Any failure here, including a missing remoteManifestUrl key or a malformed URL,
            // takes the offline path rather than failed.
            manifest = read(new URL(from.getString("remoteManifestUrl")).openStream());
        } catch (Exception unreachable) {
            // The game opens on the files it already has.
            finish(id, "offline_ready", "Update server is unreachable", 0, 0);
            return;
        }
        // path names what the failure message blames, so a remote manifest that cannot be parsed
        // is reported as "project.manifest: …".
        String path = MANIFEST;
        List<String> changed = new ArrayList<>();
        try {
            JSONObject remote = new JSONObject(new String(manifest, StandardCharsets.UTF_8));
            JSONObject assets = remote.getJSONObject("assets");
            JSONObject have = from.optJSONObject("assets");
            for (Iterator<String> keys = assets.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject old = have == null ? null : have.optJSONObject(key);
                // An entry counts as changed when the local manifest lacks it or its md5 differs.
                // For example, remote {a: x, b: y} against local {a: x} gives [b]. A local entry
                // without md5 reads as "" and always differs.
                if (old == null || !assets.getJSONObject(key).getString("md5").equals(old.optString("md5")))
                    changed.add(key);
            }
            for (int index = 0; index < changed.size(); index++) {
                path = changed.get(index);
                // Reported before each download, so with three changed files polls see 0/3, 1/3
                // and 2/3, and finish then reports 3/3.
                report(id, "in_progress", "Downloading game files", changed.size(), index);
                // Plain concatenation, so packageUrl needs its trailing separator for keys like
                // src/settings.js.
                byte[] data = read(new URL(remote.getString("packageUrl") + path).openStream());
                // md5 gives lowercase hex, hence the case-insensitive compare. A mismatch throws
                // before the write, but files written earlier in the loop stay on disk.
                if (!md5(data).equalsIgnoreCase(assets.getJSONObject(path).getString("md5")))
                    throw new IOException("md5 mismatch");
                write(new File(into, path), data);
            }
            // Stored last, so a failure above leaves the old manifest and Retry fetches again.
            path = MANIFEST;
            write(new File(into, MANIFEST), manifest);
        } catch (Exception error) {
            // Gives messages such as "src/settings.js: md5 mismatch", which the launcher test
            // expects.
            finish(id, "failed", path + ": " + error.getMessage(), 0, 0);
            return;
        }
        // When nothing changed, this reports 0/0 and only the manifest is rewritten.
        finish(id, "ready", "Update complete", changed.size(), changed.size());
    }

    private static synchronized void report(String id, String newStatus, String text, long all, long count) {
        job = id;
        status = newStatus;
        message = text;
        total = all;
        done = count;
    }

    /**
     * Shares the lock with getLauncherBootState, so a poll never sees a final status while running
     * is still true.
     */
    private static synchronized void finish(String id, String newStatus, String text, long all, long count) {
        report(id, newStatus, text, all, count);
        running = false;
    }

    private static String md5(byte[] data) throws Exception {
        // Signum 1 keeps the number non-negative, and %032x restores leading zeros, so a digest
        // that starts with a zero byte still gives 32 characters.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private static byte[] read(InputStream stream) throws IOException {
        // Takes ownership of the stream and closes it even when reading fails, so callers pass
        // freshly opened streams and never close them.
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int count;
            while ((count = input.read(chunk)) != -1) output.write(chunk, 0, count);
            return output.toByteArray();
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        // Creates subfolders such as hotupdate/src for a key like src/settings.js. Any failure
        // surfaces from FileOutputStream.
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(data);
        }
    }
}
