/*
 * Runs the launcher under a package the app does not support and expects create to throw its
 * package-identity error before any window content exists.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(RenamedBuild.class)
@RenamedBuild.As("com.example.unsupported")
public class UnsupportedPackageTest {
    @Test public void launcherRefusesUnknownPackageBeforeAnyUi() {
        ActivityController<DharmaaLauncher> launcher = Robolectric.buildActivity(DharmaaLauncher.class);
        assertEquals("QA_PACKAGE_IDENTITY_UNSUPPORTED",
            assertThrows(IllegalStateException.class, launcher::create).getMessage());
        // A null decor view shows that no content view was set before the throw.
        assertNull(launcher.get().getWindow().peekDecorView());
    }
}
