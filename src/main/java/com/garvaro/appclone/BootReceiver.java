/*
 * Runs when boot completes in user 0: it starts a new reboot run and schedules BootJob with that
 * run's number and mode, and records any scheduling error against the run.
 */
package com.garvaro.appclone;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.util.Log;

/** Schedules the reboot job once boot has completed. */
public final class BootReceiver extends BroadcastReceiver {
    static final int JOB_ID = 1;

    @Override public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || android.os.Process.myUid() / 100000 != 0) return;
        BootPolicy policy = BootPolicy.get(context);
        // Mode is read before begin and passed to the job, and the job's mode must match the
        // stored one for the run to be current.
        String mode = policy.mode();
        long run = -1;
        try {
            // If begin throws, run stays -1 and the fail call below records nothing.
            run = policy.begin();
            if (run < 0) return;
            PersistableBundle extras = new PersistableBundle();
            extras.putLong("run", run);
            extras.putString("mode", mode);
            // The fixed job id means a new schedule replaces a pending one; the job waits at least
            // 10 seconds and is forced to run by 30 seconds.
            JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, BootJob.class))
                    .setExtras(extras).setMinimumLatency(10_000).setOverrideDeadline(30_000).build();
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            if (scheduler == null || scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
                policy.fail(run, mode, "Android could not schedule the job.");
            }
        } catch (RuntimeException e) {
            Log.e("AppClone", "Could not schedule reboot action", e);
            try {
                policy.fail(run, mode, e.toString());
            } catch (RuntimeException recordFailure) {
                Log.e("AppClone", "Could not save reboot error", recordFailure);
            }
        }
    }
}
