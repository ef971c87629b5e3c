/*
 * Gives the tests one way to start the launcher and to read its message and Retry views by their
 * position in its layout. settle alternates real sleeps, which let the boot thread progress, with
 * idling the main looper, which runs the launcher's posted polls. It stops early once the launcher
 * finishes or shows Retry.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;

/** Starts DharmaaLauncher as the app starts it and runs its polls as the main looper would. */
final class LauncherBoot {
    private LauncherBoot() {}

    static DharmaaLauncher start() {
        return Robolectric.buildActivity(DharmaaLauncher.class).setup().get();
    }

    /** Polls until the launcher opens the game or shows Retry. */
    static void settle(DharmaaLauncher launcher) throws InterruptedException {
        // Gives up after 200 rounds, about 5 s of real time and 50 s of looper time, and leaves
        // the check to the caller's assertions.
        for (int i = 0; i < 200 && !launcher.isFinishing() && retry(launcher).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    /** The intent the launcher opened the game with, or null. */
    static Intent game(DharmaaLauncher launcher) {
        // Robolectric removes the intent it returns, so a later call gives null, and
        // assertGameOpened must not follow a game call on the same launcher.
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** The launcher opened the game, brought forward rather than stacked, and finished. */
    static Intent assertGameOpened(DharmaaLauncher launcher) {
        Intent game = game(launcher);
        assertEquals(AppActivity.class.getName(), game.getComponent().getClassName());
        assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(launcher.isFinishing());
        return game;
    }

    static TextView message(DharmaaLauncher launcher) {
        // Index 1 of the launcher's root view holds the message and index 3 holds Retry, so
        // reordering the layout breaks both helpers.
        return (TextView) root(launcher).getChildAt(1);
    }

    static TextView retry(DharmaaLauncher launcher) {
        return (TextView) root(launcher).getChildAt(3);
    }

    private static ViewGroup root(DharmaaLauncher launcher) {
        // The first child of the content frame is the launcher's own root view.
        return (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }
}
