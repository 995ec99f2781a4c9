package com.garvaro.appclone;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/** Apps of the main user, the packages a profile holds, and launching an app in a profile. */
final class Apps {
    static final class App {
        final String label;
        final String pkg;
        /** Empty when the package has no launcher entry. */
        final String activity;

        App(String label, String pkg, String activity) {
            this.label = label;
            this.pkg = pkg;
            this.activity = activity;
        }
    }

    /** Label ignoring case, then package name: the order in which apps are listed. */
    static int compare(App left, App right) {
        int label = left.label.compareToIgnoreCase(right.label);
        return label != 0 ? label : left.pkg.compareTo(right.pkg);
    }

    /**
     * Package names installed in a user, read from one "package:<name>" line each. flags ends
     * with a space when given ("-d " lists only the disabled ones). A failed command throws.
     */
    static Set<String> packages(int user, String flags, Function<String, Shell.Result> shell) {
        Shell.Result result = shell.apply("pm list packages " + flags + "--user " + user);
        if (!result.ok())
            throw new IllegalStateException("Cannot list the packages of profile " + user + ".\n"
                    + result.trim());
        Set<String> packages = new LinkedHashSet<>();
        for (String line : result.out.split("\n"))
            if (line.trim().startsWith("package:"))
                packages.add(line.trim().substring("package:".length()));
        return packages;
    }

    /**
     * Starts the app's launcher activity in the clone the id and serial name, after starting and
     * unlocking it when needed. Every failure comes back as a failed result with its reason.
     */
    static Shell.Result launch(int user, long serial, App app) {
        if (app.activity == null || app.activity.isEmpty())
            return new Shell.Result(-1, app.pkg + " has no launcher activity.");
        Shell.Result verified = Clones.verify(user, serial, Shell::root);
        if (!verified.ok())
            return verified;
        Shell.Result running = Clones.setRunning(user, true);
        if (!running.ok())
            return running;
        // The component comes from an intent, so it is quoted like other text sent to the shell.
        Shell.Result started = Shell.root("am start --user " + user + " -n "
                + Clones.quote(app.pkg + "/" + app.activity));
        // am reports some failures as an "Error: ..." line with exit code 0; its "Starting:" line
        // names the component, which may itself hold "Error".
        if (!started.ok() || Pattern.compile("(?m)^Error").matcher(started.out).find())
            return new Shell.Result(-1, started.out);
        return started;
    }

    private Apps() {}
}
