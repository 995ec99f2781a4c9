/*
 * Runs the stored reboot action as a scheduled job in the primary user and does the root work on
 * its own thread. onStartJob checks that the job's run number and mode are still current, then
 * applies the policy under a process-wide lock. onStopJob and onDestroy only raise a cancel flag,
 * which apply polls between commands. Only the main thread reads and writes active, so a task that
 * was stopped before it ended never calls jobFinished.
 */
package com.garvaro.appclone;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.util.Log;

/** Runs the persisted reboot action for all profiles on a background thread. */
public final class BootJob extends JobService {
    private static final Object RUN_LOCK = new Object();
    private Task active;

    private static final class Task {
        volatile boolean cancelled;
    }

    @Override public boolean onStartJob(JobParameters job) {
        // Android gives each user a 100000-wide UID range, so only user 0 runs the action;
        // returning false ends the job with no work.
        if (android.os.Process.myUid() / 100000 != 0) return false;
        BootPolicy policy = BootPolicy.get(this);
        long run = job.getExtras().getLong("run", -1);
        String mode = job.getExtras().getString("mode", BootPolicy.SYSTEM);
        if (!policy.current(run, mode)) return false;
        Task task = active = new Task();
        new Thread(() -> {
            try {
                synchronized (RUN_LOCK) {
                    policy.apply(run, mode, () -> !task.cancelled, Shell::root);
                }
            } catch (RuntimeException e) {
                Log.e("AppClone", "Reboot action failed", e);
                try {
                    policy.fail(run, mode, e.toString());
                } catch (RuntimeException saveFailure) {
                    Log.e("AppClone", "Could not save reboot error", saveFailure);
                }
            } finally {
                CloneApplication.inventory(this).invalidate();
                new Handler(getMainLooper()).post(() -> {
                    if (active == task) {
                        active = null;
                        jobFinished(job, false);
                    }
                });
            }
        }, "clone-boot").start();
        // True keeps the job alive until the posted jobFinished call.
        return true;
    }

    @Override public boolean onStopJob(JobParameters job) {
        // The action stops at the next command boundary; the job is rescheduled while the run is still current.
        if (active != null) active.cancelled = true;
        active = null;
        return BootPolicy.get(this).current(job.getExtras().getLong("run", -1),
                job.getExtras().getString("mode", BootPolicy.SYSTEM));
    }

    @Override public void onDestroy() {
        if (active != null) active.cancelled = true;
        active = null;
        super.onDestroy();
    }
}
