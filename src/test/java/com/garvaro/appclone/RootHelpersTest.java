/*
 * Checks ProfileStart and ProfileRename against fake devices in place of the root shell. Profile
 * returns scripted serials from verify and reports unlocked only after a start, and Named keeps a
 * name that it can refuse to change. The tests cover waiting for unlock, the clone identity check,
 * the exact failure messages, rename read-back and name validation.
 */
package com.garvaro.appclone;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The root helpers' logic through fake devices (no device runs here). */
public class RootHelpersTest {
    private static final String CLONE = "android.os.usertype.profile.CLONE";

    /** Profile 10 with the given serials from successive verify calls; unlocks on the third poll after start when ready. */
    static final class Profile implements ProfileStart.Device {
        /**
         * verifies counts verify calls and polls counts unlock checks made after start; ready and
         * cached choose which start failure is simulated.
         */
        final long[] serials; int verifies, polls; boolean ready = true, cached, started;
        Profile(long... serials) { this.serials = serials; }
        /**
         * Serials are returned in order and then the last one repeats: Profile(7, 8) gives 7, then
         * 8 on every later call, which makes the identity look changed.
         */
        public long verify(int id) { return serials[Math.min(verifies++, serials.length - 1)]; }
        /**
         * User 0 is always unlocked. Profile 10 unlocks only once started and ready, and only on
         * the third such poll, because ++polls > 2 is first true when polls reaches 3.
         */
        public boolean unlocked(int id) { return id == 0 || started && ready && ++polls > 2; }
        public boolean start(int id) { started = true; return true; }
        public boolean unlockCached(int id) { return cached; }
    }

    static final class Named implements ProfileRename.Device {
        String name = "Work"; boolean drop; int writes;
        public long verify(int id) { return 10; }
        public String name(int id) { return name; }
        /**
         * With drop set, the write is counted but the old name stays, so a read-back sees a
         * mismatch.
         */
        public void name(int id, String value) { writes++; if (!drop) name = value; }
    }

    @Test public void startWaitsUntilUnlocked() throws Exception {
        Profile device = new Profile(7);
        ProfileStart.start(10, device, 5_000);
        assertTrue(device.started);
        // polls is 3, so start stopped polling at the first poll that reported unlocked.
        assertEquals(3, device.polls);
    }

    @Test public void identityAcceptsOnlyOwnClone() {
        // Only the accepted call returns the serial 7. Each refused call changes one argument: the
        // user type, the fifth value from 0 to 5, the flag to true, or the second id to 11 against
        // 10.
        assertEquals(7, ProfileStart.identity(10, 10, 7, CLONE, 0, false));
        for (ThrowingRunnable call : List.<ThrowingRunnable>of(
                () -> ProfileStart.identity(10, 10, 7, "android.os.usertype.profile.MANAGED", 0, false),
                () -> ProfileStart.identity(10, 10, 7, CLONE, 5, false),
                () -> ProfileStart.identity(10, 10, 7, CLONE, 0, true),
                () -> ProfileStart.identity(10, 11, 7, CLONE, 0, false)))
            assertThrows(IllegalStateException.class, call);
    }

    @Test public void startFailures() {
        Profile locked = new Profile(7), cached = new Profile(7), replaced = new Profile(7, 8);
        // locked never becomes ready and has no cached unlock; cached is not ready but reports a
        // cached unlock; replaced changes serial from 7 to 8 between verify calls.
        locked.ready = cached.ready = false; cached.cached = true;
        assertEquals("Profile 10 is locked. Lock and unlock the main user with its PIN, pattern or password, then retry.",
                assertThrows(IllegalStateException.class, () -> ProfileStart.start(10, locked, 0)).getMessage());
        assertEquals("Profile 10 did not become ready. Refresh and retry.",
                assertThrows(IllegalStateException.class, () -> ProfileStart.start(10, cached, 0)).getMessage());
        assertEquals("Profile identity changed. Refresh before retrying.",
                assertThrows(IllegalStateException.class, () -> ProfileStart.start(10, replaced, 5_000)).getMessage());
        // The changed serial is caught before start is called, so the profile is never started.
        assertFalse(replaced.started);
    }

    @Test public void renameWritesAndReadsBack() throws Exception {
        Named device = new Named();
        // Named.verify returns 10, which matches the second argument; in renameRefusals, 9 does
        // not match.
        ProfileRename.rename(10, 10, "Games", device);
        assertEquals("Games", device.name);
        device.drop = true;
        // The write is dropped, so the read-back still shows "Games" and rename throws.
        assertThrows(IllegalStateException.class, () -> ProfileRename.rename(10, 10, "Music", device));
    }

    @Test public void renameRefusals() throws Exception {
        // 100 characters are accepted; 101 are refused, as are an empty name, a newline and a NUL
        // character.
        ProfileRename.validate("x".repeat(100));
        for (String bad : new String[] {"", "a\nb", "a\0b", "x".repeat(101)})
            assertThrows(IllegalArgumentException.class, () -> ProfileRename.validate(bad));
        Named device = new Named();
        assertThrows(IllegalStateException.class, () -> ProfileRename.rename(10, 9, "Games", device));
        // A failed identity check stops rename before any write.
        assertEquals(0, device.writes);
    }
}
