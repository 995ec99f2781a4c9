/*
 * Lists, creates, starts, stops, renames and removes clone profiles by running shell commands and
 * parsing their text output. Each operation on an existing profile first re-reads "cmd user list
 * -v" through parse, so it acts on current state rather than on what a screen showed. Before
 * removal, verify also checks the creation serial from "dumpsys user". Methods that take a
 * Function<String, Shell.Result> run their commands through it, and the shorter forms pass
 * Shell::root. The wrappers for setRunning, rename and remove all lock on Clones.class, so those
 * changes never overlap each other.
 */
package com.garvaro.appclone;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The profile and root-shell boundary. Identities are checked as a triple:
 * profile id, creation serial and current parent.
 */
final class Clones {
    /**
     * One parsed profile line; running, owned and ephemeral are substring tests on the text after
     * the type field, fixed when the line was parsed.
     */
    static final class Clone {
        final int id;
        final String name;
        final boolean running;
        private final String details;

        Clone(int id, String name, String details) {
            this.id = id;
            this.name = name;
            // Computed once, so it goes stale after a start or stop until the list is read again.
            running = details.contains("(running)");
            this.details = details;
        }

        /**
         * True when the profile's parent is user 0, the owner.
         */
        boolean owned() {
            return details.contains("(parentId=0)");
        }

        boolean ephemeral() {
            return details.contains("EPHEMERAL");
        }
    }

    /**
     * Null until a create fails, and reset by each create call; volatile so Diagnostics.collect on
     * another thread sees the latest text.
     */
    static volatile String lastCreateError;

    /**
     * Group 1 is the id, 2 the name, 3 the type up to the next comma, 4 the rest; for "1: id=10,
     * name=Work, type=profile.CLONE, flags=X (parentId=0) (running)" that gives 10, "Work",
     * "profile.CLONE" and " flags=X (parentId=0) (running)".
     */
    private static final Pattern LINE = Pattern.compile("\\d+: id=(\\d+), name=(.*), type=([^,]+),(.*)");
    private static final Pattern CREATED = Pattern.compile("created user id (\\d+)");

    static List<Clone> list() { return list(Shell::root); }

    /**
     * Throws IllegalStateException rather than returning a list, so callers cannot mistake a
     * failed read for having no clones.
     */
    static List<Clone> list(Function<String, Shell.Result> command) {
        Shell.Result result = command.apply("cmd user list -v");
        // An empty failure output gets a root-permission hint; otherwise the command's own output
        // becomes the message.
        if (!result.ok())
            throw new IllegalStateException(result.trim().isEmpty()
                    ? "Root needed: allow App Clone in your root manager" : result.trim());
        // Requires the owner's line (id 0, type full.SYSTEM), because output without it cannot be
        // trusted to show every profile.
        if (!Pattern.compile("(?m)^\\s*0: id=0, name=.*?, type=full\\.SYSTEM,")
                .matcher(result.out).find())
            throw new IllegalStateException("Could not read the owner profile. Refresh and retry.\n" + result.trim());
        return parse(result.out);
    }

    /**
     * Keeps only lines whose type is a clone type, and returns them in ascending id order; lines
     * that do not match are skipped.
     */
    static List<Clone> parse(String output) {
        List<Clone> clones = new ArrayList<>();
        for (String rawLine : output.split("\n")) {
            // Trimmed so indentation and a trailing carriage return do not stop the full-line
            // match.
            Matcher matcher = LINE.matcher(rawLine.trim());
            if (!matcher.matches())
                continue;
            String type = matcher.group(3).trim();
            if (!ClonePolicy.isCloneType(type)
                    && !"profile.CLONE".equals(type))
                continue;
            try {
                clones.add(new Clone(Integer.parseInt(matcher.group(1)),
                        matcher.group(2), matcher.group(4)));
            } catch (NumberFormatException ignored) {
            }
        }
        Collections.sort(clones, new Comparator<Clone>() {
            @Override public int compare(Clone first, Clone second) {
                return Integer.compare(first.id, second.id);
            }
        });
        return clones;
    }

    /**
     * Builds count names. Numbered names continue after the highest existing "base-N" suffix: with
     * "Work-3" and "Work-7" present, base "Work" and count 2 give "Work-8" and "Work-9".
     * Unnumbered names are count copies of base.
     */
    static List<String> names(String base, int count, boolean numbered, List<Clone> clones) {
        if (base.isEmpty() || base.indexOf('\0') >= 0 || base.indexOf('\n') >= 0
                || base.indexOf('\r') >= 0)
            throw new IllegalArgumentException("Enter a nonempty single-line name without NUL characters.");
        if (count < 1 || count > 500)
            throw new IllegalArgumentException("Choose between 1 and 500 profiles.");
        long start = 0;
        if (numbered) {
            // Quoted so characters in base that mean something in a regex match literally; with
            // matches() the whole name must be base, a dash and digits.
            Pattern pattern = Pattern.compile(Pattern.quote(base) + "-(\\d+)$");
            for (Clone clone : clones) {
                Matcher matcher = pattern.matcher(clone.name);
                if (matcher.matches()) try {
                    start = Math.max(start, Long.parseLong(matcher.group(1)));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Existing name suffix is too large.");
                }
            }
        }
        // Ensures the last suffix, start + count, still fits in a long.
        if (start > Long.MAX_VALUE - count)
            throw new IllegalArgumentException("Name suffix would overflow.");
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= count; i++)
            names.add(numbered ? base + "-" + (start + i) : base);
        return names;
    }

    /**
     * Wraps the value in single quotes for a POSIX shell; each embedded quote closes the string,
     * adds an escaped quote and reopens, so O'Neil becomes 'O'\''Neil'.
     */
    static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Creates a clone profile of user 0 and starts it. Returns the new id,
     * or -1.
     */
    static int create(String name) {
        // Cleared first so any stored error belongs to this attempt.
        lastCreateError = null;
        String command = "pm create-user --profileOf 0 "
                + "--user-type " + ClonePolicy.CLONE_TYPE + " " + quote(name);
        Shell.Result result = Shell.root(command);
        Matcher matcher = CREATED.matcher(result.out);
        // Success needs both a zero exit and the "created user id N" text.
        if (result.ok() && matcher.find()) {
            int id = Integer.parseInt(matcher.group(1));
            Shell.root("am start-user " + id);
            return id;
        }
        // Same layout as the diagnostics shell sections: the command, its exit code, then its
        // output.
        lastCreateError = "$ " + command + "\nexit=" + result.code + "\n"
                + (result.trim().isEmpty() ? "(no output)" : result.trim());
        Log.w("AppClone", "create-user failed: " + lastCreateError);
        return -1;
    }

    /** Starts or stops a non-ephemeral clone of user 0 and confirms the
     *  resulting state. */
    static synchronized Shell.Result setRunning(int id, boolean running) {
        return setRunning(id, running, Shell::root);
    }

    /**
     * Lists profiles again and refuses anything but a non-ephemeral clone whose parent is user 0.
     * It then runs the start or stop and re-reads the state to confirm it.
     */
    static Shell.Result setRunning(int id, boolean running, Function<String, Shell.Result> command) {
        // Zero is the owner and negatives are not users, so neither reaches a command.
        if (id <= 0)
            return new Shell.Result(-1, "Not a clone profile: " + id);
        Shell.Result listed = command.apply("cmd user list -v");
        if (!listed.ok())
            return listed;
        Clone clone = null;
        for (Clone candidate : parse(listed.out))
            if (candidate.id == id)
                clone = candidate;
        if (clone == null)
            return new Shell.Result(-1, "Clone profile no longer exists: " + id);
        if (!clone.details.contains("(parentId=0)"))
            return new Shell.Result(-1, "Only clone profiles belonging to user 0 can be started or stopped.");
        if (clone.details.contains("EPHEMERAL"))
            return new Shell.Result(-1, "Cannot control an ephemeral clone: stopping it can delete its data.");

        // A start counts only when the state reads RUNNING_UNLOCKED, and a stop only when
        // is-user-stopped prints true.
        String state = running ? "am get-started-user-state " + id : "am is-user-stopped " + id;
        String want = running ? "RUNNING_UNLOCKED" : "true";
        // Only a start checks first: if the profile already reads RUNNING_UNLOCKED, that state
        // result is returned as success and no start command runs.
        if (running) {
            Shell.Result current = command.apply(state);
            if (!current.ok() || want.equals(current.trim()))
                return current;
        }
        // The stop waits (-w) and forces (-f); the start command comes from ProfileStart.
        Shell.Result action = command.apply(running ? ProfileStart.command(id) : "am stop-user -w -f " + id);
        if (action.ok()) {
            Shell.Result current = command.apply(state);
            if (!current.ok())
                return current;
            // A command that exits zero but leaves the wrong state is reported as failure, with
            // both outputs attached. Example: a start while the main user is locked gives the
            // unlock message.
            if (!want.equals(current.trim()))
                return new Shell.Result(-1, "Profile " + id + (running
                        ? " is not ready. Unlock the main user with its PIN, pattern or password and retry."
                        : " did not stop. Refresh and retry.")
                        + "\n" + action.trim() + "\n" + current.trim());
        }
        return action;
    }

    /**
     * Returns an empty success result only when id names a non-ephemeral clone of user 0 whose
     * serialNo in "dumpsys user" equals serial. That guards against the id now naming a different
     * profile.
     */
    static Shell.Result verify(int id, long serial, Function<String, Shell.Result> command) {
        if (id <= 0 || serial < 0)
            return new Shell.Result(-1, "Invalid clone identity.");
        Shell.Result current = command.apply("cmd user list -v");
        if (!current.ok())
            return current;

        Clone match = null;
        for (Clone candidate : parse(current.out))
            if (candidate.id == id)
                match = candidate;
        if (match == null || !match.owned() || match.ephemeral())
            return new Shell.Result(-1, "Not a non-ephemeral clone of user 0: " + id);

        Shell.Result dump = command.apply("dumpsys user");
        if (!dump.ok())
            return dump;
        // The colon after the id keeps id 1 from matching "UserInfo{10:"; serialNo must sit on the
        // same line. Example: "UserInfo{10:Work:...} serialNo=12" passes only for serial 12.
        Matcher identity = Pattern.compile(
                "(?m)^\\s*UserInfo\\{" + id + ":[^\\r\\n]*\\}[^\\r\\n]* serialNo=(\\d+)(?:\\s|$)")
                .matcher(dump.out);
        if (!identity.find() || !Long.toString(serial).equals(identity.group(1)))
            return new Shell.Result(-1, "Profile identity changed. Refresh before retrying.");
        return new Shell.Result(0, "");
    }

    /**
     * Runs under the same class lock as setRunning and remove.
     */
    static synchronized Shell.Result rename(int id, long serial, String newName) {
        return Shell.root(ProfileRename.command(id, serial, newName));
    }

    /** Removes a verified clone and confirms it is gone. */
    static Shell.Result remove(int id, long serial) {
        // The same monitor that the synchronized static methods use.
        synchronized (Clones.class) {
            return remove(id, serial, Shell::root);
        }
    }

    /**
     * Steps are verify, then "pm remove-user --wait", then a fresh list; the result is success
     * only if the output has "Success" and the id no longer appears.
     */
    static Shell.Result remove(int id, long serial, Function<String, Shell.Result> command) {
        Shell.Result verified = verify(id, serial, command);
        if (!verified.ok())
            return verified;
        Shell.Result removed = command.apply("pm remove-user --wait " + id);
        if (!removed.ok() || !removed.out.contains("Success"))
            return new Shell.Result(-1, removed.out);

        // list throws IllegalStateException when the listing fails or lacks the owner line; that
        // becomes a -1 result here.
        try {
            for (Clone clone : list(command))
                if (clone.id == id)
                    return new Shell.Result(-1, "Profile still exists. Refresh before retrying.");
            return removed;
        } catch (IllegalStateException e) {
            return new Shell.Result(-1, e.getMessage());
        }
    }

    private Clones() {
    }
}
