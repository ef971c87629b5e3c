/*
 * Kept in its own class, so its process makes a single admission attempt, and shows that an
 * otherwise valid admission with one extra key is refused as invalid while its file is still
 * deleted.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A process of the synthetic QA build whose one admission attempt meets a bad file. */
@RunWith(RenamedBuild.class)
@RenamedBuild.As(SyntheticQaBuildTest.QA_PACKAGE)
public class SyntheticQaBadAdmissionTest {
    @Test public void extraKeyIsRefusedAndFileRemoved() throws Exception {
        LauncherBoot.start();
        // role is the only key beyond the ones admission writes.
        File file = SyntheticQaBuildTest.admission(new JSONObject().put("role", "admin"));
        assertEquals("QA_ADMISSION_INVALID",
            assertThrows(IllegalStateException.class, DharmaaQaProfile::consumeAdmission).getMessage());
        assertFalse(file.exists());
    }
}
