/*
 * Checks the running package against the two accepted identifiers, remembers it with the cache
 * directory, and hands out a JSON profile only for the synthetic QA identifier, otherwise the text
 * null. consumeAdmission works only in the QA package and once per process: it reads a small JSON
 * file from the cache directory, deletes it, validates its four fields, and returns it with
 * schema, application id, game id and a fresh client id added. initialize must run before the
 * other two methods. Every failure is an IllegalStateException carrying a code string, and all
 * methods lock on the class.
 */
package org.cocos2dx.javascript;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Identity marker for the synthetic QA build.
 *
 * Accepts only the production and the synthetic QA package identifiers and
 * exposes a QA profile only for the synthetic one.
 */
public final class DharmaaQaProfile {
    private static final String PRODUCTION = "com.yono.youmegame";
    private static final String SYNTHETIC = "com.yono.youmegame.syntheticqa";
    private static final String ENVIRONMENT = "yonoqa1070-synthetic-v1";
    /**
     * Built from the constants, so its environment and application id always match the ones
     * checked in consumeAdmission.
     */
    private static final String QA_PROFILE =
        "{\"schema\":1,\"environment\":\"" + ENVIRONMENT +
        "\",\"applicationId\":\"" + SYNTHETIC +
        "\",\"productionFallback\":false}";
    private static String packageName = null;
    private static String profile = null;
    private static File cache = null;
    /**
     * Once true, no further admission can be consumed in this process.
     */
    private static boolean consumed = false;

    private DharmaaQaProfile() {}

    public static synchronized void initialize(Context context) {
        String actual = context.getPackageName();
        if (!PRODUCTION.equals(actual) && !SYNTHETIC.equals(actual))
            throw new IllegalStateException("QA_PACKAGE_IDENTITY_UNSUPPORTED");
        // Repeated calls with the same package are allowed and refresh the cache directory; a
        // different package in the same process is rejected.
        if (packageName != null && !packageName.equals(actual))
            throw new IllegalStateException("QA_PACKAGE_IDENTITY_CHANGED");
        packageName = actual;
        // The production package gets the JSON literal null, so callers can parse either value as
        // JSON.
        profile = SYNTHETIC.equals(actual) ? QA_PROFILE : "null";
        cache = context.getCacheDir();
    }

    public static synchronized String getProfile() {
        if (packageName == null || profile == null)
            throw new IllegalStateException("QA_PROFILE_NOT_INITIALIZED");
        return profile;
    }

    /**
     * Consume the one-shot admission file in the cache directory and return the
     * login request built from it. The file is deleted whether or not it is valid.
     */
    public static synchronized String consumeAdmission() {
        if (!SYNTHETIC.equals(packageName) || cache == null || consumed)
            throw new IllegalStateException("QA_ADMISSION_UNAVAILABLE");
        // Set before any check, so even a failed attempt uses up the single chance.
        consumed = true;
        File file = new File(cache, "isolated-qa-admission.json");
        byte[] raw = null;
        try {
            // The canonical comparison rejects a name that resolves outside the cache directory;
            // the size must be 2 to 4096 bytes, and 2 fits the smallest object, {}.
            if (!file.getCanonicalFile().equals(new File(cache.getCanonicalFile(),
                "isolated-qa-admission.json")) || !file.isFile()
                || file.length() < 2 || file.length() > 4096L)
                throw new IllegalStateException("QA_ADMISSION_FILE");
            try (FileInputStream input = new FileInputStream(file); ByteArrayOutputStream output =
                new ByteArrayOutputStream()) {
                byte[] chunk = new byte[1024];
                int count;
                while ((count = input.read(chunk)) != -1) {
                    output.write(chunk, 0, count);
                    // Checked again while reading because the file can grow after the length
                    // check.
                    if (output.size() > 4096) throw new IllegalStateException("QA_ADMISSION_SIZE");
                }
                // The buffers held the password, so they are zeroed after use.
                Arrays.fill(chunk, (byte) 0);
                raw = output.toByteArray();
            }
            // Deleting before parsing means invalid content is consumed as well.
            if (!file.delete()) throw new IllegalStateException("QA_ADMISSION_CONSUME");
            JSONObject value = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            // Exactly four keys are allowed: environment, user, passwd and expiresAt; any extra
            // key fails.
            if (value.length() != 4 || !ENVIRONMENT.equals(value.getString("environment")))
                throw new IllegalStateException("QA_ADMISSION_IDENTITY");
            String account = value.getString("user");
            String password = value.getString("passwd");
            int gameId;
            // Only these six accounts are accepted, and each one fixes the game id sent on.
            if ("synthetic:1070".equals(account)) gameId = 1070;
            else if ("synthetic:1071".equals(account)) gameId = 1071;
            else if ("synthetic:1078".equals(account)) gameId = 1078;
            else if ("synthetic:1079".equals(account)) gameId = 1079;
            else if ("synthetic:1080".equals(account)) gameId = 1080;
            else if ("synthetic:1081".equals(account)) gameId = 1081;
            else throw new IllegalStateException("QA_ADMISSION_ACCOUNT");
            // The password must be 32 to 128 letters, digits, underscores or hyphens.
            if (!password.matches("[A-Za-z0-9_-]{32,128}"))
                throw new IllegalStateException("QA_ADMISSION_SECRET_FORMAT");
            Object expires = value.get("expiresAt");
            // Rejects an expiry given as a string or a decimal number, which getLong would
            // otherwise convert.
            if (!(expires instanceof Integer) && !(expires instanceof Long))
                throw new IllegalStateException("QA_ADMISSION_EXPIRY_TYPE");
            long expiresAt = value.getLong("expiresAt");
            long now = System.currentTimeMillis() / 1000L;
            // Seconds, which must be in the future and at most 30 minutes ahead: with now at 1000,
            // only 1001 to 2800 passes.
            if (expiresAt <= now || expiresAt > now + 1800L)
                throw new IllegalStateException("QA_ADMISSION_EXPIRED");
            // After these four puts the returned object holds eight keys.
            value.put("schema", 1);
            value.put("applicationId", SYNTHETIC);
            value.put("gameid", gameId);
            value.put("client_uuid", "qa-" + UUID.randomUUID().toString());
            return value.toString();
        } catch (Exception error) {
            // Every earlier code and parse error collapses into this one, so callers never see
            // which check failed.
            throw new IllegalStateException("QA_ADMISSION_INVALID");
        } finally {
            // Zeroes the raw copy on every path, including failures.
            if (raw != null) Arrays.fill(raw, (byte) 0);
            // A throw here replaces any return value or exception from the try block.
            if (file.exists() && !file.delete())
                throw new IllegalStateException("QA_ADMISSION_FILE_REMAINS");
        }
    }
}
