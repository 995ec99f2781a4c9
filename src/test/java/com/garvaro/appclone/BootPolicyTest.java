/*
 * Tests BootPolicy, the saved reboot action and its numbered runs, using functions that answer
 * shell commands from a script. In these tests, save picks a mode, begin opens a run, and current
 * tells whether a run and mode are still the live pair. apply works through the clone profiles,
 * fail records an error, and status turns all of this into the texts asserted below. The last test
 * follows the real boot path: BootReceiver schedules BootJob, the job is started with hand-built
 * JobParameters, and its effect shows in DeviceHost's state. sent records every command so tests
 * can tell what did or did not run.
 */
package com.garvaro.appclone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.PersistableBundle;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.Users.class)
public class BootPolicyTest {
    /**
     * Two running clone profiles of user 0, ids 10 and 11, placed after the shared owner line.
     */
    static final String USERS = ClonesTest.OWNER
            + "  1: id=10, name=A, type=profile.CLONE, flags=PROFILE (parentId=0) (running)\n"
            + "  2: id=11, name=B, type=profile.CLONE, flags=PROFILE (parentId=0) (running)\n";
    final Application context = RuntimeEnvironment.getApplication();
    final BootPolicy policy = BootPolicy.get(context);
    /**
     * Commands from every shell() function are appended here across calls, so tests clear it
     * before the part they inspect.
     */
    final List<String> sent = new ArrayList<>();

    @Before public void setUp() {
        DeviceHost.reset();
    }

    /** Lists the given users (USERS without its "N users:" header when null) and stops any profile. */
    Function<String, Shell.Result> shell(String listing) {
        // Any command other than the listing and the stopped check succeeds with empty output, so
        // each stop-user succeeds and each profile then reads as stopped.
        return command -> {
            sent.add(command);
            if (command.equals("cmd user list -v"))
                return new Shell.Result(0, listing == null ? USERS.substring(USERS.indexOf('\n') + 1) : listing);
            if (command.startsWith("am is-user-stopped")) return new Shell.Result(0, "true");
            return new Shell.Result(0, "");
        };
    }

    @Test public void saveBeginCurrentFailAndStatusTexts() {
        assertEquals("No reboot action has run.", policy.status(context));
        // With no action saved there is nothing to run, and begin reports that as -1.
        assertEquals(-1, policy.begin());
        assertThrows(IllegalArgumentException.class, () -> policy.save("later"));
        policy.save(BootPolicy.STOP);
        assertEquals("Saved. Applies after the next reboot and unlock.", policy.status(context));
        long run = policy.begin();
        assertEquals("Reboot action queued; waiting for Android to run it.", policy.status(context));
        // A run is current only for its own id and mode; a later save makes it stale, as the next
        // two lines show.
        assertTrue(policy.current(run, BootPolicy.STOP));
        assertFalse(policy.current(run, BootPolicy.START));
        assertFalse(policy.current(run - 1, BootPolicy.STOP));
        policy.save(BootPolicy.STOP);
        assertFalse(policy.current(run, BootPolicy.STOP));
        // Failing a stale run leaves the status untouched, so an old job cannot overwrite a newer
        // save.
        policy.fail(run, BootPolicy.STOP, "stale");
        assertEquals("Saved. Applies after the next reboot and unlock.", policy.status(context));
        run = policy.begin();
        policy.fail(run, BootPolicy.STOP, "boom");
        assertEquals("Reboot action failed: boom", policy.status(context));
        assertFalse(policy.current(run, BootPolicy.STOP));
        // Writes an unknown mode and drops the status kind straight into the boot preferences;
        // mode falls back to SYSTEM and status shows the stored message as the last report.
        context.getSharedPreferences("boot", 0).edit().putString("mode", "later").remove("status_kind").commit();
        assertEquals(BootPolicy.SYSTEM, policy.mode());
        assertEquals("Last report: Reboot action failed: boom", policy.status(context));
    }

    @Test public void applyResumesPendingProfilesAndIgnoresStaleRuns() {
        policy.save(BootPolicy.STOP);
        long run = policy.begin();
        // Listing fails, and the failure text includes the listing it could not read.
        policy.apply(run, BootPolicy.STOP, () -> true, shell(null));
        assertTrue(policy.status(context).startsWith("Reboot action failed: Could not read the profile list.\n0: id=0"));
        run = policy.begin();
        int[] checks = {0};
        // Cancelled before the second profile: the start, after listing, before profile 10.
        policy.apply(run, BootPolicy.STOP, () -> ++checks[0] <= 3, shell(USERS));
        assertEquals("Stop all profiles: 1 succeeded, 0 failed, 1 pending.", policy.status(context));
        sent.clear();
        // Resumes the same run with 11 replaced by 12: 10 is already done, 11 is gone and counts
        // as failed, and 12 was never part of the run, so it is not stopped.
        policy.apply(run, BootPolicy.STOP, () -> true, shell(USERS.replace("id=11", "id=12")));
        assertFalse(sent.contains("am stop-user -w -f 12"));
        assertEquals("Stop all profiles: 1 succeeded, 1 failed, 0 pending.\nLast failure: User 11: Clone profile no"
                + " longer exists: 11", policy.status(context));
        // Once no profile is pending, the run stops being current.
        assertFalse(policy.current(run, BootPolicy.STOP));
        run = policy.begin();
        long stale = run;
        sent.clear();
        // Saving again in the middle of a stop makes this run stale while it is still running, and
        // the status returns to the saved text.
        policy.apply(run, BootPolicy.STOP, () -> true, command -> {
            if (command.startsWith("am stop-user")) policy.save(BootPolicy.STOP);
            return shell(USERS).apply(command);
        });
        assertEquals("Saved. Applies after the next reboot and unlock.", policy.status(context));
        sent.clear();
        // An older run id sends no command at all, not even the listing.
        policy.apply(stale, BootPolicy.STOP, () -> true, shell(USERS));
        assertTrue(sent.isEmpty());
    }

    @Test public void bootSchedulesTheJobThatStopsAllProfiles() throws Exception {
        policy.save(BootPolicy.STOP);
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<JobInfo> jobs = context.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(BootJob.class.getName(), jobs.get(0).getService().getClassName());
        PersistableBundle extras = jobs.get(0).getExtras();
        // The platform's only public constructor (hidden in the SDK) takes 13 arguments.
        Constructor<?> created = Arrays.stream(JobParameters.class.getConstructors())
                .filter(constructor -> constructor.getParameterCount() == 13).findFirst().get();
        // Builds parameters carrying the receiver's job id and the scheduled extras, which is what
        // the job reads; the other arguments are left null, false or 0.
        JobParameters params = (JobParameters) created.newInstance(null, null, BootReceiver.JOB_ID, extras,
                null, null, 0, false, false, false, null, null, null);
        BootJob job = Robolectric.buildService(BootJob.class).create().get();
        // true means the job carries on in the background, so the test waits for the job to report
        // that it finished.
        assertTrue(job.onStartJob(params));
        DeviceHost.await(() -> shadowOf(job).getIsJobFinished());
        JSONArray users = DeviceHost.state().getJSONArray("users");
        // Users index 1 is profile 10, which the boot job must leave stopped.
        assertEquals(10, users.getJSONObject(1).getInt("id"));
        assertFalse(users.getJSONObject(1).getBoolean("running"));
        assertEquals("Stop all profiles: 1 succeeded, 0 failed, 0 pending.", policy.status(context));
    }
}
