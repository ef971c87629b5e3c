/*
 * Shows a native boot screen while the hot updater prepares the game, then hands off to
 * AppActivity. onCreate sets up the QA profile, jumps straight to the game if the game process has
 * already started, builds the layout and calls start. start initializes the updater, takes a boot
 * job id and schedules the poll Runnable, which reads the updater's boot state every 250 ms. A
 * ready status launches the game, a failed status shows Retry (which reruns start), and any other
 * status updates the bar and text. launchGame uses the leaving flag so the hand-off happens only
 * once.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Native controller for hot-update boot.
 *
 * Shows the update status reported by DharmaaHotUpdate and starts AppActivity
 * once the boot job is ready.
 */
public final class DharmaaLauncher extends Activity {
    /**
     * Created on the thread that builds the activity, so poll runs on the UI thread and may touch
     * the views directly.
     */
    private final Handler handler = new Handler();
    private ProgressBar bar;
    private TextView message;
    private Button retry;
    /**
     * Set once by launchGame; it stops the poll loop and blocks a second launch.
     */
    private boolean leaving = false;
    /**
     * Id from beginLauncherBoot, compared with the job field of each snapshot; the value BUSY
     * means no id was handed out yet.
     */
    private String job;

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // Returning here without reposting ends the loop for good.
            if (leaving || isFinishing()) return;
            try {
                // Request the boot job again while the updater reports BUSY.
                if ("BUSY".equals(job)) job = DharmaaHotUpdate.beginLauncherBoot();
                JSONObject snapshot = new JSONObject(DharmaaHotUpdate.getLauncherBootState());
                // A snapshot for another job is ignored, but the loop still reposts and checks
                // again.
                if (job.equals(snapshot.optString("job"))) {
                    String status = snapshot.optString("status");
                    if (status.equals("ready") || status.equals("offline_ready")) {
                        launchGame();
                        return;
                    }
                    if (status.equals("failed")) {
                        message.setText("Update could not finish.\n" + snapshot.optString("message"));
                        retry.setVisibility(View.VISIBLE);
                        return;
                    }
                    // Missing or non-positive total shows an indeterminate bar with no percentage;
                    // e.g. done 30 of total 120 gives 3000 / 120 = 25, so the bar and text show
                    // 25%.
                    long total = snapshot.optLong("total");
                    long done = snapshot.optLong("done");
                    bar.setIndeterminate(total <= 0);
                    if (total > 0) bar.setProgress((int) Math.min(100, Math.max(0, (done * 100) / total)));
                    message.setText(snapshot.optString("message", "Preparing game")
                        + (total > 0 ? "\n" + Math.min(100, (done * 100) / total) + "%" : ""));
                }
            } catch (Exception ignored) {
                message.setText("Preparing DHARMAA...");
            }
            // Each path that did not launch or fail schedules the next check.
            handler.postDelayed(this, 250);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Runs before any UI; it throws for a package identity it does not accept, so the launcher
        // never reaches the layout then.
        DharmaaQaProfile.initialize(this);
        super.onCreate(savedInstanceState);
        // When the game process already runs, no update screen is needed and the launcher goes
        // straight to the game.
        if (DharmaaHotUpdate.gameProcessStarted()) {
            launchGame();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(40, 40, 40, 40);
        root.setBackgroundColor(Color.rgb(11, 17, 20));
        TextView title = new TextView(this);
        title.setText("DHARMAA");
        title.setTextSize(36);
        title.setTextColor(Color.rgb(230, 193, 99));
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        message = new TextView(this);
        message.setText("Preparing DHARMAA...");
        message.setTextSize(17);
        message.setTextColor(Color.WHITE);
        message.setPadding(0, 45, 0, 30);
        message.setGravity(Gravity.CENTER);
        root.addView(message);
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setIndeterminate(true);
        // The bar fills the width and is 28 pixels high.
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 28));
        retry = new Button(this);
        retry.setText("Retry");
        retry.setVisibility(View.GONE);
        // start hides this button again before retrying.
        retry.setOnClickListener(v -> start());
        root.addView(retry);
        setContentView(root);
        start();
    }

    private void start() {
        retry.setVisibility(View.GONE);
        try {
            // When the updater does not initialize, the game starts without any boot job.
            if (!DharmaaHotUpdate.initialize(this)) {
                launchGame();
                return;
            }
            job = DharmaaHotUpdate.beginLauncherBoot();
            // Removing first keeps a retry from running two poll loops at once.
            handler.removeCallbacks(poll);
            handler.post(poll);
        } catch (Exception ignored) {
            message.setText("Update configuration is unavailable. Please retry.");
            retry.setVisibility(View.VISIBLE);
        }
    }

    private void launchGame() {
        if (leaving) return;
        leaving = true;
        handler.removeCallbacks(poll);
        Intent intent = new Intent(this, AppActivity.class);
        // An existing AppActivity instance is brought forward instead of a new one being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        // Finishing the launcher keeps Back from returning to the boot screen.
        finish();
    }

    @Override protected void onDestroy() {
        // Without this, a queued poll could run after the activity and its views are gone.
        handler.removeCallbacks(poll);
        super.onDestroy();
    }
}
