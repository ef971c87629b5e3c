/*
 * Starts the launcher under the QA package through RenamedBuild and checks the two calls the
 * scripts make. The profile must carry the QA environment and package. The admission file must
 * become a login request only once per process. admission is shared with the bad-admission test:
 * extra is copied first, so the standard fields overwrite any keys of the same name.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The synthetic QA build: the launcher started under its package, then the scripts' calls. */
@RunWith(RenamedBuild.class)
@RenamedBuild.As(SyntheticQaBuildTest.QA_PACKAGE)
public class SyntheticQaBuildTest {
    static final String QA_PACKAGE = "com.yono.youmegame.syntheticqa";

    /** Writes a valid admission file for synthetic:1071, five minutes ahead, and returns it. */
    static File admission(JSONObject extra) throws Exception {
        // Copying through toString leaves the caller's object unchanged.
        JSONObject value = new JSONObject(extra.toString())
            .put("environment", "yonoqa1070-synthetic-v1")
            .put("user", "synthetic:1071")
            .put("passwd", "Qa_synthetic-passwd-0123456789abcdef")
            .put("expiresAt", System.currentTimeMillis() / 1000L + 300);
        // The cache folder belongs to the app under the renamed package.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "isolated-qa-admission.json");
        Files.write(file.toPath(), value.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test public void scriptsReadQaProfile() throws Exception {
        LauncherBoot.start();
        JSONObject profile = new JSONObject(DharmaaQaProfile.getProfile());
        assertEquals("yonoqa1070-synthetic-v1", profile.getString("environment"));
        assertEquals(QA_PACKAGE, profile.getString("applicationId"));
    }

    @Test public void scriptsConsumeAdmissionOnce() throws Exception {
        LauncherBoot.start();
        File file = admission(new JSONObject());
        JSONObject request = new JSONObject(DharmaaQaProfile.consumeAdmission());
        // Consuming deletes the file as well as reading it.
        assertFalse(file.exists());
        assertEquals("synthetic:1071", request.getString("user"));
        assertEquals("Qa_synthetic-passwd-0123456789abcdef", request.getString("passwd"));
        assertEquals(1, request.getInt("schema"));
        assertEquals(QA_PACKAGE, request.getString("applicationId"));
        // Expects the number from the user written by admission, 1071.
        assertEquals(1071, request.getInt("gameid"));
        assertTrue(request.getString("client_uuid").startsWith("qa-"));
        // Even a fresh valid file is refused as unavailable once this process has consumed one.
        admission(new JSONObject());
        assertEquals("QA_ADMISSION_UNAVAILABLE",
            assertThrows(IllegalStateException.class, DharmaaQaProfile::consumeAdmission).getMessage());
    }
}
