/*
 * Stores the chosen reboot action and the progress of each run in the private "boot" preferences,
 * and commits every change synchronously. A run number ties the parts together: save and begin
 * each increase it, and current accepts a caller's run only while the run and mode match and the
 * run is not finished, so a stale job stops writing. apply lists the clone profiles once, keeps
 * the ids still pending, and removes each id as its start or stop completes, so a rescheduled job
 * resumes where the last one stopped. Every write happens under the class lock.
 */
package com.garvaro.appclone;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.regex.Pattern;

/** User-selected reboot action for all profiles and its persisted progress. */
final class BootPolicy {
    static final String SYSTEM = "system", START = "start", STOP = "stop";
    static final String[] VALUES = {SYSTEM, START, STOP};
    /**
     * LABELS lines up with VALUES by index.
     */
    static final int[] LABELS = {R.string.boot_system, R.string.boot_start, R.string.boot_stop};
    private final SharedPreferences prefs;

    BootPolicy(SharedPreferences prefs) { this.prefs = prefs; }

    static BootPolicy get(Context c) { return new BootPolicy(c.getSharedPreferences("boot", Context.MODE_PRIVATE)); }

    String mode() {
        String mode = prefs.getString("mode", SYSTEM);
        // An unknown stored value falls back to SYSTEM, which begin treats as no action.
        return Arrays.asList(VALUES).contains(mode) ? mode : SYSTEM;
    }
    String status() { return prefs.getString("status", "No reboot action has run."); }

    String status(Context c) {
        synchronized (BootPolicy.class) {
            // Any status_kind not listed here, including a missing key, drops through to the
            // plain-text status.
            switch (prefs.getString("status_kind", "legacy")) {
                case "saved": return c.getString(R.string.boot_saved);
                case "save_failed": return c.getString(R.string.boot_save_retry);
                case "queued": return c.getString(R.string.boot_queued);
                case "failed": return c.getString(R.string.boot_failed, prefs.getString("status_error", ""));
                case "summary":
                    int remaining = prefs.getStringSet("pending", Collections.emptySet()).size();
                    int failed = prefs.getInt("failed", 0);
                    // Succeeded is derived: with total 5, 2 still pending and 1 failed, it reports
                    // 2.
                    String summary = c.getString(R.string.boot_summary,
                            c.getString(START.equals(mode()) ? R.string.boot_start : R.string.boot_stop),
                            prefs.getInt("total", 0) - remaining - failed, failed, remaining);
                    String last = prefs.getString("error", "");
                    return last.isEmpty() ? summary : c.getString(R.string.boot_last_failure, summary, last);
            }
            String legacy = prefs.getString("status", null);
            return legacy == null ? c.getString(R.string.boot_not_run) : c.getString(R.string.boot_report, legacy);
        }
    }

    void save(String value) {
        if (!Arrays.asList(VALUES).contains(value)) throw new IllegalArgumentException("Unknown reboot policy");
        synchronized (BootPolicy.class) {
            String old = mode();
            long run = prefs.getLong("run", 0);
            // Raising run makes any job already scheduled for the old run no longer current.
            if (!prefs.edit().putString("mode", value).putLong("run", run + 1)
                    .putString("status_kind", "saved")
                    .putString("status", "Saved. Applies after the next reboot and unlock.").commit()) {
                // If the commit fails, the old mode and run are written back and the caller gets
                // the exception; the result of this second commit is ignored.
                prefs.edit().putString("mode", old).putLong("run", run)
                        .putString("status_kind", "save_failed")
                        .putString("status", "Could not save reboot setting. Select it again to retry.").commit();
                throw new IllegalStateException("Could not save reboot setting.");
            }
        }
    }

    long begin() {
        synchronized (BootPolicy.class) {
            // SYSTEM means no job, which is signalled by -1.
            if (SYSTEM.equals(mode())) return -1;
            long run = prefs.getLong("run", 0) + 1;
            // Removing pending makes apply list the profiles again for the new run.
            store(prefs.edit().putLong("run", run).remove("pending").putBoolean("finished", false)
                    .putInt("total", 0).putInt("failed", 0).putString("error", "")
                    .putString("status_kind", "queued")
                    .putString("status", "Reboot action queued; waiting for Android to run it."));
            return run;
        }
    }

    boolean current(long expectedRun, String expectedMode) {
        synchronized (BootPolicy.class) {
            // A negative run, which BootReceiver passes when begin threw, is never current.
            return expectedRun >= 0 && !SYSTEM.equals(expectedMode) && expectedMode.equals(mode())
                    && prefs.getLong("run", 0) == expectedRun && !prefs.getBoolean("finished", false);
        }
    }

    void fail(long run, String mode, String message) {
        synchronized (BootPolicy.class) {
            // A stale or finished run is not overwritten, so only the first failure of a run is
            // kept.
            if (current(run, mode)) store(prefs.edit().putBoolean("finished", true).putString("status_kind", "failed")
                    .putString("status_error", message).putString("status", "Reboot action failed: " + message));
        }
    }

    void apply(long run, String mode, BooleanSupplier active, Function<String, Shell.Result> shell) {
        if (!current(run, mode) || !active.getAsBoolean()) return;
        Set<String> pending = prefs.getStringSet("pending", null);
        // Pending is null only right after begin; a resumed run skips the listing and keeps its
        // stored total.
        if (pending == null) {
            Shell.Result listed = shell.apply("cmd user list -v");
            if (!listed.ok()) { fail(run, mode, listed.trim().isEmpty() ? "Root access unavailable." : listed.trim()); return; }
            // A successful command with no "N users:" header line is treated as unreadable output,
            // not as zero profiles.
            if (!Pattern.compile("(?m)^\\d+ users:\\s*$").matcher(listed.out).find()) {
                fail(run, mode, "Could not read the profile list.\n" + listed.trim());
                return;
            }
            pending = new HashSet<>();
            for (Clones.Clone clone : Clones.parse(listed.out)) pending.add(String.valueOf(clone.id));
            synchronized (BootPolicy.class) {
                // The listing ran outside the lock, so the run and the cancel flag are checked
                // again before the profile set is stored.
                if (!current(run, mode) || !active.getAsBoolean()) return;
                store(prefs.edit().putStringSet("pending", pending).putInt("total", pending.size()));
            }
        }
        Set<String> remaining = new TreeSet<>(pending);
        // Iterates a sorted copy because remaining shrinks inside the loop; ids sort as strings,
        // so 10 comes before 9.
        for (String id : new TreeSet<>(remaining)) {
            Shell.Result result;
            // The last check and the command share the Clones lock, so the command is skipped if
            // the run went stale or was cancelled just before it.
            synchronized (Clones.class) {
                if (!current(run, mode) || !active.getAsBoolean()) return;
                result = Clones.setRunning(Integer.parseInt(id), START.equals(mode), shell);
            }
            synchronized (BootPolicy.class) {
                if (!current(run, mode)) return;
                // Failed ids also leave pending, so a resumed run does not retry them; error keeps
                // the latest failure text.
                remaining.remove(id);
                int failed = prefs.getInt("failed", 0) + (result.ok() ? 0 : 1);
                String last = result.ok() ? prefs.getString("error", "") : "User " + id + ": " +
                        (result.trim().isEmpty() ? "Root command failed." : result.trim());
                store(prefs.edit().putStringSet("pending", remaining).putInt("failed", failed)
                        .putString("error", last).putString("status_kind", "summary")
                        .putString("status", summary(mode, remaining.size(), failed, last)));
            }
        }
        synchronized (BootPolicy.class) {
            // Reached once every id has been handled; setting finished makes current false for any
            // later job with this run.
            if (current(run, mode)) store(prefs.edit().putBoolean("finished", true).putString("status_kind", "summary")
                    .putString("status", summary(mode, 0, prefs.getInt("failed", 0), prefs.getString("error", ""))));
        }
    }

    private String summary(String mode, int pending, int failed, String last) {
        int total = prefs.getInt("total", 0);
        return (START.equals(mode) ? "Start all" : "Stop all") + ": " + (total - pending - failed) +
                " succeeded, " + failed + " failed, " + pending + " pending." +
                (last.isEmpty() ? "" : "\nLast failure: " + last);
    }

    private static void store(SharedPreferences.Editor edit) {
        // commit is synchronous and returns false on a failed write, which is turned into an
        // exception for the callers' catch blocks.
        if (!edit.commit()) throw new IllegalStateException("Could not save reboot settings/progress.");
    }
}
