/*
 * Plays one packaged audio file through a single static MediaPlayer and reports its lifecycle as
 * JSON. begin validates the path, bumps a generation counter and posts player creation to the UI
 * Looper. The prepared, completion and error listeners update the shared static fields, but only
 * after checking generation, player identity and releasePending, so callbacks from an older or
 * disposed run are ignored. snapshot returns the fields and may post one position sample, and
 * dispose bumps the generation and posts a release. The class lock guards all state, and posted
 * Runnables take that lock only once the UI Looper runs them.
 */
package org.cocos2dx.javascript;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;

/**
 * Native-audio lifecycle probe.
 *
 * The test MediaPlayer, its callbacks, release, and position sampling all run
 * on the UI Looper.
 */
public final class NativeAudioProbe {
    /**
     * Posts from any thread run on the main thread, where all player calls are made.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private static void requireUiThread() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("NativeAudioProbe player access requires UI Looper");
    }

    /**
     * Non-null from creation until a successful release; only one player exists at a time.
     */
    private static MediaPlayer player;
    /**
     * Incremented by begin and dispose; posted work captures the value and gives up if it has
     * changed.
     */
    private static int generation;
    /**
     * Set by dispose or by a failed release; while true, begin answers BUSY and every callback
     * returns early.
     */
    private static boolean releasePending;
    /**
     * Keeps at most one position sample queued.
     */
    private static boolean samplePending;

    /**
     * Starts as IDLE and then holds the status strings set by the methods below.
     */
    private static String state = "IDLE";
    private static int positionMs;
    private static int durationMs;
    private static int errorWhat;
    private static int errorExtra;
    private static boolean completed;
    /**
     * Counts samples since the last begin; the sample and completion times come from
     * elapsedRealtime, in milliseconds since boot.
     */
    private static long sampleSequence;
    private static long sampleTimeMs;
    private static long completionCallbackTimeMs;

    /** Caller must hold the class lock. This method itself runs on UI Looper. */
    private static boolean releaseOnUiLocked() {
        requireUiThread();
        // A local copy lets the static field be cleared only if it still points to this player.
        final MediaPlayer releasing = player;
        if (releasing == null) {
            releasePending = false;
            return true;
        }
        try {
            // Detaching the listeners first keeps late callbacks from touching state after
            // release.
            releasing.setOnPreparedListener(null);
            releasing.setOnCompletionListener(null);
            releasing.setOnErrorListener(null);
        } catch (RuntimeException ignored) {}
        try {
            releasing.release();
            // A newer owner may have already replaced the static reference.
            if (player == releasing) player = null;
            releasePending = false;
            return true;
        } catch (RuntimeException exception) {
            // Keep this reference so a later dispose can retry the release,
            // while releasePending blocks creating a new player.
            state = "RELEASE_EXCEPTION";
            releasePending = true;
            return false;
        }
    }

    /**
     * Records the position, bumps the sequence and stamps the time; getCurrentPosition can throw,
     * and each caller handles that.
     */
    private static void samplePositionOnUiLocked(final MediaPlayer source) {
        requireUiThread();
        positionMs = source.getCurrentPosition();
        sampleSequence += 1;
        sampleTimeMs = SystemClock.elapsedRealtime();
    }

    public static synchronized String begin(final String nativePath) {
        // BUSY covers a held player, a pending release, or a creation that is queued but has not
        // run yet.
        if (player != null || releasePending || "REQUESTED".equals(state)) return "BUSY";
        // A null path becomes empty and fails the checks below; backslashes become forward
        // slashes.
        String path = nativePath == null ? "" : nativePath.replace('\\', '/');
        // A doubled prefix is cut once: assets/assets/a.mp3 becomes assets/a.mp3.
        if (path.startsWith("assets/assets/")) path = path.substring("assets/".length());
        // For example assets/sfx/hit.ogg passes, while assets/../x.mp3, c:/a.mp3 and
        // assets/a.mp3?v=1 return INVALID_PACKAGE_AUDIO_PATH.
        if (!path.startsWith("assets/") || path.contains("..") || path.contains(":")
                || !path.matches("assets/[^?#]+\\.(mp3|ogg|wav|m4a)"))
            return "INVALID_PACKAGE_AUDIO_PATH";
        final String assetPath = path;
        final AppActivity activity = (AppActivity) AppActivity.getContext();
        if (activity == null) return "NO_ACTIVITY";
        // The posted Runnable and its listeners compare against this value to detect a later begin
        // or dispose.
        final int ownGeneration = generation + 1;
        generation = ownGeneration;
        state = "REQUESTED";
        // Results are reset before the post, so a snapshot taken right after begin shows no values
        // from the previous run.
        positionMs = durationMs = errorWhat = errorExtra = 0;
        completed = false;
        samplePending = false;
        sampleSequence = 0;
        sampleTimeMs = 0;
        completionCallbackTimeMs = 0;
        final boolean accepted = UI.post(new Runnable() {
            @Override public void run() {
                requireUiThread();
                synchronized (NativeAudioProbe.class) {
                    // A dispose or a newer begin has run since this was posted, so no player is
                    // created.
                    if (generation != ownGeneration || releasePending) return;
                    try {
                        final MediaPlayer own = new MediaPlayer();
                        // Stored before setup so the catch block below can release a player that
                        // is only partly configured.
                        player = own;
                        own.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        own.setLooping(false);
                        own.setVolume(0.5f, 0.5f);
                        own.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override public void onPrepared(MediaPlayer ready) {
                                requireUiThread();
                                synchronized (NativeAudioProbe.class) {
                                    if (generation != ownGeneration || player != ready
                                            || releasePending) return;
                                    try {
                                        durationMs = ready.getDuration();
                                        ready.start();
                                        // isPlaying is read right after start; false is kept apart
                                        // as PREPARED_NOT_PLAYING.
                                        state = ready.isPlaying() ? "PLAYING" : "PREPARED_NOT_PLAYING";
                                        samplePositionOnUiLocked(ready);
                                    } catch (RuntimeException exception) {
                                        state = "START_EXCEPTION";
                                        releaseOnUiLocked();
                                    }
                                }
                            }
                        });
                        own.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override public void onCompletion(MediaPlayer ended) {
                                requireUiThread();
                                synchronized (NativeAudioProbe.class) {
                                    if (generation != ownGeneration || player != ended
                                            || releasePending) return;
                                    completed = true;
                                    completionCallbackTimeMs = SystemClock.elapsedRealtime();
                                    state = "COMPLETED";
                                    try { samplePositionOnUiLocked(ended); }
                                    catch (RuntimeException ignored) {}
                                    releaseOnUiLocked();
                                }
                            }
                        });
                        own.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override public boolean onError(MediaPlayer failed, int what, int extra) {
                                requireUiThread();
                                synchronized (NativeAudioProbe.class) {
                                    if (generation != ownGeneration || player != failed
                                            || releasePending) return true;
                                    errorWhat = what;
                                    errorExtra = extra;
                                    state = "NATIVE_ERROR";
                                    releaseOnUiLocked();
                                    // Returning true marks the error as handled,
                                    // so onCompletion is not called afterwards.
                                    return true;
                                }
                            }
                        });
                        // The try-with-resources closes the asset descriptor once the data source
                        // is set.
                        try (AssetFileDescriptor fd = activity.getAssets().openFd(assetPath)) {
                            own.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                        }
                        state = "PREPARING";
                        // onPrepared arrives later through the listener, not in this call.
                        own.prepareAsync();
                    } catch (Exception exception) {
                        // Release the partly set up player; the state stays
                        // PREPARE_EXCEPTION unless the release itself fails.
                        state = "PREPARE_EXCEPTION";
                        releaseOnUiLocked();
                    }
                }
            }
        });
        // post returns false when the main Looper is exiting.
        if (!accepted) {
            // The Runnable had no opportunity to allocate, so no native
            // reference or completion callback can exist for this generation.
            state = "BEGIN_DISPATCH_REJECTED";
            return "UI_DISPATCH_REJECTED";
        }
        return "REQUESTED";
    }

    public static synchronized String snapshot() {
        // A sample is queued only while playback is active and no sample or release is pending.
        if (!samplePending && !releasePending && player != null
                && ("PLAYING".equals(state) || "PREPARED_NOT_PLAYING".equals(state))) {
            samplePending = true;
            final int ownGeneration = generation;
            final boolean accepted = UI.post(new Runnable() {
                @Override public void run() {
                    requireUiThread();
                    synchronized (NativeAudioProbe.class) {
                        // begin and dispose both reset samplePending themselves, so returning
                        // early here leaves no flag stuck.
                        if (generation != ownGeneration) return;
                        try {
                            // Do not overwrite release/completion substates after
                            // the request was enqueued.
                            if (releasePending || player == null || (!"PLAYING".equals(state)
                                    && !"PREPARED_NOT_PLAYING".equals(state))) return;
                            // This reads whatever player is current; the generation check above
                            // ties it to the run that queued the sample.
                            samplePositionOnUiLocked(player);
                        } catch (RuntimeException exception) {
                            // Release the player once its position can no longer be read.
                            state = "POSITION_EXCEPTION";
                            releaseOnUiLocked();
                        } finally { samplePending = false; }
                    }
                }
            });
            // A rejected dispatch has no callback to clear the flag, so clear it
            // here and let the next snapshot retry.
            if (!accepted) samplePending = false;
        }
        // Each call returns the last recorded values; a sample queued above shows up only in a
        // later snapshot.
        try {
            return new JSONObject()
                .put("state", state)
                .put("positionMs", positionMs)
                .put("durationMs", durationMs)
                .put("completed", completed)
                .put("errorWhat", errorWhat)
                .put("errorExtra", errorExtra)
                .put("playerHeld", player != null)
                .put("releasePending", releasePending)
                .put("samplePending", samplePending)
                .put("sampleSequence", sampleSequence)
                .put("sampleTimeMs", sampleTimeMs)
                .put("completionCallbackTimeMs", completionCallbackTimeMs)
                .toString();
        } catch (Exception exception) { return "{\"state\":\"SNAPSHOT_EXCEPTION\"}"; }
    }

    public static synchronized void dispose() {
        // The new generation voids any queued creation, listener callback or sample from earlier
        // runs.
        final int ownGeneration = generation + 1;
        generation = ownGeneration;
        // Set at once, before the post runs, so begin answers BUSY and listeners stop right away.
        releasePending = true;
        samplePending = false;
        final boolean accepted = UI.post(new Runnable() {
            @Override public void run() {
                requireUiThread();
                synchronized (NativeAudioProbe.class) {
                    if (generation != ownGeneration) return;
                    // The state becomes OWN_TEST_PLAYER_DISPOSED only after a successful release
                    // that ended no completed or failed run, so COMPLETED and NATIVE_ERROR stay
                    // visible.
                    if (releaseOnUiLocked() && !completed && !"NATIVE_ERROR".equals(state))
                        state = "OWN_TEST_PLAYER_DISPOSED";
                }
            }
        });
        // No posted Runnable can ever clear releasePending if this rejects.
        // releasePending is already set to reject new instances; keep state
        // distinguishable so diagnostics cannot be mistaken for a clean release.
        if (!accepted) state = "DISPOSE_DISPATCH_REJECTED";
    }
}
