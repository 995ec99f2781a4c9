/*
 * Plain JUnit tests, with no Android runtime, for the rules under the jobs: Clones' reading of the
 * user listing, its naming, quoting and guarded profile actions, plus Labels.format,
 * Inventory.group, Shell.run and Diagnostics.filterLogcat. Device commands are answered by
 * functions from command text to Shell.Result. Those built by device() also record each command,
 * so tests can show that refused actions never reached am or pm. OWNER, USERS and DUMP are shared
 * listings, and BootPolicyTest builds on OWNER.
 */
package com.garvaro.appclone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.Test;

/** The rules under the jobs: listing, names, quoting, profile checks, labels, grouping, shell, log filter. */
public class ClonesTest {
    /**
     * The header plus the owner line; a listing without this line is refused.
     */
    static final String OWNER = "4 users:\n  0: id=0, name=Owner, type=full.SYSTEM, flags=ADMIN|FULL|SYSTEM (running)\n";
    /**
     * 10 is a valid running clone of user 0, 11 belongs to parent 5, and 12 is ephemeral, one case
     * for each refusal.
     */
    static final String USERS = OWNER
            + "  1: id=10, name=Work, type=profile.CLONE, flags=PROFILE (parentId=0) (running)\n"
            + "  2: id=11, name=Other, type=profile.CLONE, flags=PROFILE (parentId=5)\n"
            + "  3: id=12, name=Temp, type=profile.CLONE, flags=PROFILE|EPHEMERAL (parentId=0)\n";
    /**
     * Gives user 10 serial 10, the serial that the identity checks compare against.
     */
    static final String DUMP = "Users:\n  UserInfo{10:Work:1010} serialNo=10 running=true\n";

    /** Answers each command from the map (a failure otherwise) and records it. */
    static Function<String, Shell.Result> device(List<String> sent, Map<String, String> answers) {
        return command -> {
            sent.add(command);
            String out = answers.get(command);
            // Any command not in the map fails with code 1, so a step that runs an unexpected
            // command fails instead of passing silently.
            return out == null ? new Shell.Result(1, "unknown: " + command) : new Shell.Result(0, out);
        };
    }

    @Test public void listNeedsOwnerLineAndKeepsOnlyClones() {
        // A nonzero exit on the listing is reported as missing root.
        assertEquals("Root needed: allow App Clone in your root manager", assertThrows(IllegalStateException.class,
                () -> Clones.list(command -> new Shell.Result(1, ""))).getMessage());
        IllegalStateException truncated = assertThrows(IllegalStateException.class,
                () -> Clones.list(command -> new Shell.Result(0, USERS.substring(OWNER.length()))));
        assertTrue(truncated.getMessage().startsWith("Could not read the owner profile."));
        // Keeps profile.CLONE under both its short and its full type name and drops MANAGED; A (id
        // 10) comes before B (id 13), the reverse of the listing order.
        List<Clones.Clone> clones = Clones.list(command -> new Shell.Result(0, OWNER
                + "  1: id=13, name=B, type=android.os.usertype.profile.CLONE, flags=PROFILE (parentId=0)\n"
                + "  2: id=11, name=Job, type=profile.MANAGED, flags=PROFILE (parentId=0)\n"
                + "  3: id=10, name=A, type=profile.CLONE, flags=PROFILE (parentId=0) (running)\n"));
        assertEquals(2, clones.size());
        assertEquals("A", clones.get(0).name);
        assertTrue(clones.get(0).running);
        assertEquals(13, clones.get(1).id);
        assertFalse(clones.get(1).running);
    }

    @Test public void namesContinueAfterHighestSuffixAndRefuseBadInput() {
        List<Clones.Clone> clones = new ArrayList<>();
        // Only exact Work-<digits> names count: Work-7 is the highest, so numbering continues with
        // Work-8 and Work-9, while Work-x and MyWork-50 are ignored.
        for (String name : new String[] {"Work-7", "Work-3", "Work-x", "MyWork-50", "Home-9", "axb-5"})
            clones.add(new Clones.Clone(clones.size() + 10, name, ""));
        assertEquals(List.of("Work-8", "Work-9"), Clones.names("Work", 2, true, clones));
        assertEquals(List.of("Work", "Work"), Clones.names("Work", 2, false, clones));
        // The dot in a.b is taken literally, so axb-5 does not match and numbering starts at
        // a.b-1.
        assertEquals(List.of("a.b-1"), Clones.names("a.b", 1, true, clones));
        for (String base : new String[] {"", "a\nb", "a\rb", "a\0b"})
            assertThrows(IllegalArgumentException.class, () -> Clones.names(base, 1, true, clones));
        // Counts must lie from 1 to 500, so 0 and 501 are refused.
        for (int count : new int[] {0, 501})
            assertThrows(IllegalArgumentException.class, () -> Clones.names("Work", count, true, clones));
        // A suffix that does not fit in a long, or equals Long.MAX_VALUE so that the next number
        // would overflow, is refused.
        for (String name : new String[] {"Work-99999999999999999999", "Work-" + Long.MAX_VALUE})
            assertThrows(IllegalArgumentException.class,
                    () -> Clones.names("Work", 1, true, List.of(new Clones.Clone(10, name, ""))));
    }

    @Test public void quoteSurvivesTheShell() {
        String name = "it's $HOME \"x\" `id`";
        // Wraps the text in single quotes and writes an embedded quote as close, escaped quote,
        // reopen.
        assertEquals("'it'\\''s'", Clones.quote("it's"));
        // Running the quoted text through a real sh shows that $, double quotes and backticks come
        // back unchanged.
        Shell.Result echoed = Shell.run(new ProcessBuilder("sh", "-c", "printf %s " + Clones.quote(name)), 5, TimeUnit.SECONDS);
        assertEquals(name, echoed.out.trim());
    }

    @Test public void profileActionsRefuseForeignEphemeralOrReplacedProfiles() {
        List<String> sent = new ArrayList<>();
        Function<String, Shell.Result> device = device(sent, Map.of("cmd user list -v", USERS,
                "dumpsys user", DUMP, "am stop-user -w -f 10", "", "am is-user-stopped 10", "true"));
        // Each refusal is decided from the listing alone: 11 has another parent, 12 is ephemeral,
        // 13 is absent.
        assertTrue(Clones.setRunning(11, false, device).out.startsWith("Only clone profiles belonging to user 0"));
        assertTrue(Clones.setRunning(12, false, device).out.startsWith("Cannot control an ephemeral clone"));
        assertTrue(Clones.setRunning(13, false, device).out.startsWith("Clone profile no longer exists"));
        assertTrue(Clones.verify(11, 11, device).out.startsWith("Not a non-ephemeral clone"));
        assertTrue(Clones.verify(12, 12, device).out.startsWith("Not a non-ephemeral clone"));
        // Serial 9 does not match the dumped serial 10, so the profile is treated as a different
        // one.
        assertTrue(Clones.remove(10, 9, device).out.startsWith("Profile identity changed."));
        // None of the refused calls sent an am stop or pm command.
        assertTrue(sent.stream().noneMatch(command -> command.startsWith("am stop") || command.startsWith("pm")));
        assertTrue(Clones.verify(10, 10, device).ok());
        assertTrue(Clones.setRunning(10, false, device).ok());
        assertTrue(sent.contains("am stop-user -w -f 10"));
    }

    @Test public void removeConfirmsTheProfileIsGone() {
        List<String> sent = new ArrayList<>();
        Map<String, String> answers = Map.of("cmd user list -v", USERS, "dumpsys user", DUMP,
                "pm remove-user --wait 10", "Success: removed user");
        // pm reports success, but the listing still shows user 10, so removal is reported as not
        // done.
        assertEquals("Profile still exists. Refresh before retrying.", Clones.remove(10, 10, device(sent, answers)).out);
        String[] listing = {USERS};
        Shell.Result removed = Clones.remove(10, 10, command -> {
            // The listing drops user 10 only once the removal runs, so the check that follows it
            // sees the profile gone.
            if (command.startsWith("pm remove-user")) listing[0] = OWNER;
            return new Shell.Result(0, command.startsWith("cmd") ? listing[0] : answers.get(command));
        });
        assertTrue(removed.ok());
    }

    @Test public void labelFormat() {
        // A blank or null format falls back to id, colon, name.
        assertEquals("3: Work", Labels.format(" ", 3, "Work", "Chat"));
        assertEquals("3: Work", Labels.format(null, 3, "Work", "Chat"));
        // Runs of whitespace collapse to one space, so My  Work becomes My Work.
        assertEquals("3: My Work", Labels.format(null, 3, "My  Work", ""));
        assertEquals("Chat 3 Work", Labels.format("{clone}  {id}\t{name}", 3, "Work", "Chat"));
        // When the app label is null or empty, {clone} takes the profile name, here Work.
        assertEquals("3 Work", Labels.format("{id} {clone}", 3, "Work", null));
        assertEquals("Work", Labels.format("{clone}", 3, "Work", ""));
        assertEquals("3", Labels.format("{id}", 3, null, null));
    }

    @Test public void groupRunsMetadataOncePerPackageAndSortsByLabel() {
        Inventory.Profile first = new Inventory.Profile(new Clones.Clone(10, "A", ""), 10, Set.of("p.a", "p.c"), Set.of());
        Inventory.Profile second = new Inventory.Profile(new Clones.Clone(11, "B", ""), 11, Set.of("p.a", "p.b"), Set.of());
        Map<String, String> labels = Map.of("p.a", "Beta", "p.b", "alpha", "p.c", "Alpha");
        List<String> asked = new ArrayList<>();
        // p.a is shared by both profiles, yet the metadata function is asked once per distinct
        // package, three calls in all.
        List<Inventory.Entry> entries = Inventory.group(List.of(first, second), pkg -> {
            asked.add(pkg);
            return new Inventory.Entry(new Apps.App(labels.get(pkg), pkg, ""), false);
        });
        assertEquals(3, asked.size());
        // The order alpha, Alpha, Beta ignores case; a plain code-point order would put both
        // capitals before alpha.
        assertEquals(List.of("p.b", "p.c", "p.a"), entries.stream().map(entry -> entry.app.pkg).toList());
        // A package in several profiles lists them in input order.
        assertEquals(List.of(first, second), entries.get(2).profiles);
    }

    @Test public void shellRunsReportsAndFallsBackOnlyForMissingExecutable() {
        // stderr follows stdout in out, and the exit code is kept as it is.
        Shell.Result result = Shell.run(new ProcessBuilder("sh", "-c", "echo out; echo err >&2; exit 3"), 5, TimeUnit.SECONDS);
        assertEquals(3, result.code);
        assertEquals("out\nerr\n", result.out);
        long start = System.nanoTime();
        // A 200 ms limit cuts off the 20 s sleep well inside the 5 s bound.
        result = Shell.run(new ProcessBuilder("sh", "-c", "sleep 20"), 200, TimeUnit.MILLISECONDS);
        assertTrue(result.out.startsWith("Root command timed out.") && System.nanoTime() - start < 5_000_000_000L);
        ProcessBuilder fallback = new ProcessBuilder("sh", "-c", "echo fallback");
        // A missing first executable falls back to the second builder.
        assertEquals("fallback\n", Shell.run(new ProcessBuilder("/missing/su"), fallback, 5, TimeUnit.SECONDS).out);
        // /tmp exists but cannot be run, so there is no fallback: code is -1 and the text carries
        // error=13.
        result = Shell.run(new ProcessBuilder("/tmp"), fallback, 5, TimeUnit.SECONDS);
        assertTrue(result.code == -1 && result.out.contains("error=13"));
        assertTrue(Shell.missingExecutable(new IOException("Cannot run program \"su\": error: 2 (No such file or directory)")));
    }

    @Test public void logcatFilterKeepsRelevantLinesInAnyLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr"));
        try {
            assertEquals("01 I AppClone: x\n01 E ANDROIDRUNTIME: FATAL\n01 I UserManager: y\n",
                    Diagnostics.filterLogcat("01 I AppClone: x\n01 I ActivityManager: START\n"
                            + "01 E ANDROIDRUNTIME: FATAL\n01 I UserManager: y"));
            // With no match the filter returns a fixed notice rather than an empty string.
            assertEquals("(no matching lines)", Diagnostics.filterLogcat("01 I Other: z"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
