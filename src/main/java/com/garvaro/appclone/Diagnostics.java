/*
 * Builds a plain-text diagnostics report for the user to attach. It starts with a header of time,
 * app version, UID, PATH and device build details. Titled sections follow for the reboot policy,
 * the last clone-creation failure, and the output of root commands for identity, user listing,
 * user dump and a filtered logcat. collect runs those four root commands one after another on the
 * calling thread, so it blocks until all return. fileName gives a matching timestamped name for
 * the saved report.
 */
package com.garvaro.appclone;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Collects a plain-text report of app, device, profile and root state. */
final class Diagnostics {
    /**
     * Order of sections is fixed here; each body goes through section, so every block reads "==
     * title ==" followed by its text.
     */
    static String collect(Context context) {
        StringBuilder diagnostics = new StringBuilder();
        diagnostics.append("App Clone diagnostics\nGenerated: ")
                .append(stamp("yyyy-MM-dd HH:mm:ss")).append("\n");
        diagnostics.append("App: ").append(version(context)).append("\n");
        diagnostics.append("App UID: ").append(android.os.Process.myUid()).append("\n");
        diagnostics.append("App PATH: ").append(System.getenv("PATH")).append("\n");
        diagnostics.append("Device: ").append(Build.MANUFACTURER).append(' ')
                .append(Build.MODEL).append("\n");
        diagnostics.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        diagnostics.append("Build: ").append(Build.DISPLAY).append("\n");
        diagnostics.append("Fingerprint: ").append(Build.FINGERPRINT).append("\n");
        diagnostics.append("Review this file for personal data before attaching it.\n");

        BootPolicy boot = BootPolicy.get(context);
        section(diagnostics, "Reboot policy", boot.mode() + "\n" + boot.status());
        section(diagnostics, "Last create error",
                Clones.lastCreateError == null ? "none since the last create" : Clones.lastCreateError);
        section(diagnostics, "Root access (su from PATH; /system/bin/su only if not found)",
                shell("id"));
        section(diagnostics, "cmd user list -v", shell("cmd user list -v"));
        section(diagnostics, "dumpsys user", shell("dumpsys user"));
        // -d dumps and exits instead of streaming; -t 4000 limits it to the newest 4000 lines
        // before filtering.
        // Only a log that was read is filtered; a failed read is shown with its exit code and output.
        Shell.Result log = Shell.root("logcat -d -v threadtime -t 4000");
        section(diagnostics, "logcat (filtered)", log.ok() ? filterLogcat(log.out)
                : "exit=" + log.code + "\n" + log.trim());
        return diagnostics.toString();
    }

    /**
     * Gives "versionName (longVersionCode)"; any exception while reading package info yields
     * "unknown".
     */
    static String version(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + " (" + info.getLongVersionCode() + ")";
        } catch (Exception impossible) {
            return "unknown";
        }
    }

    /**
     * Uses a dash-separated, space-free timestamp, unlike the report header, so the name suits a
     * file.
     */
    static String fileName() {
        return "appclone-diagnostics-" + stamp("yyyyMMdd-HHmmss") + ".txt";
    }

    /** Keeps only lines about this app, Xposed, the user and package
     *  framework, and crashes. */
    static String filterLogcat(String log) {
        // Each matching line is kept once, whatever the number of keywords it contains.
        StringBuilder relevant = new StringBuilder();
        for (String line : log.split("\n")) {
            // Locale.ROOT keeps the keyword match independent of the device language, whose case
            // rules can change letters such as i.
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.contains("appclone") || lower.contains("xposed")
                    || lower.contains("lsposed") || lower.contains("usermanager")
                    || lower.contains("usercontroller")
                    || lower.contains("androidruntime")
                    || lower.contains("fatal exception")
                    || lower.contains("packagemanager"))
                relevant.append(line).append('\n');
        }
        // A placeholder, so an empty section is not mistaken for a read failure.
        if (relevant.length() == 0)
            return "(no matching lines)";
        return relevant.toString();
    }

    /**
     * Errors are not thrown; a failed command still yields its exit code and output in the report.
     */
    private static String shell(String command) {
        Shell.Result result = Shell.root(command);
        return "$ " + command + "\nexit=" + result.code + "\n"
                + (result.trim().isEmpty() ? "(no output)" : result.trim());
    }

    private static String stamp(String pattern) {
        // A new formatter each call means no SimpleDateFormat is shared across threads; Locale.US
        // keeps the digits ASCII.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    private static void section(StringBuilder diagnostics, String title, String body) {
        diagnostics.append("\n== ").append(title).append(" ==\n")
                .append(body).append('\n');
    }

    private Diagnostics() {
    }
}
