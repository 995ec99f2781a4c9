/*
 * Runs shell commands, mainly as root through su, under a time limit and returns the exit code
 * plus combined stdout and stderr as a Result. run starts the primary command and tries the
 * fallback only when the primary failed because its executable was missing. A daemon thread drains
 * output into a FutureTask while the caller waits for exit, then the output is taken within one
 * more second. Failures to start, timeouts, interruptions and output errors all come back as code
 * -1 with a message instead of an exception, and the finally block always kills the process and
 * cancels the reader.
 */
package com.garvaro.appclone;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Root command execution with bounded process and output lifetimes. */
final class Shell {
    private static final long TIMEOUT_SECONDS = 30;

    /**
     * code -1 also marks failures that never produced an exit status.
     */
    static final class Result {
        final int code;
        final String out;
        Result(int code, String out) {this.code = code; this.out = out;}
        boolean ok() {return code == 0;}
        String trim() {return out.trim();}
    }

    /**
     * Tries su found on the PATH first, then the absolute path, with a 30-second limit.
     */
    static Result root(String command) {
        return run(new ProcessBuilder("su", "-c", command),
                new ProcessBuilder("/system/bin/su", "-c", command),
                TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Without a fallback a start failure returns just the exception text.
     */
    static Result run(ProcessBuilder command, long timeout, TimeUnit unit) {
        return run(command, null, timeout, unit);
    }

    static Result run(ProcessBuilder primary, ProcessBuilder fallback,
                      long timeout, TimeUnit unit) {
        Process process = null;
        FutureTask<String> output = null;
        try {
            try {
                process = primary.redirectErrorStream(true).start();
            } catch (IOException primaryStartFailure) {
                try {
                    // The rethrow lands in the catch just below, so fallbackStartFailure may hold
                    // the primary failure; with a fallback present the user guidance is prefixed
                    // to it.
                    if (fallback == null || !missingExecutable(primaryStartFailure)) throw primaryStartFailure;
                    process = fallback.redirectErrorStream(true).start();
                } catch (IOException fallbackStartFailure) {
                    return new Result(-1, fallback == null
                            ? fallbackStartFailure.toString()
                            : "Cannot start the root shell. Check that root is active and App Clone is allowed in your root manager, then reopen the app and tap Retry. LSPosed scope alone does not grant root.\n"
                            + fallbackStartFailure);
                }
            }
            // Effectively final copy so the reader lambda can capture it.
            Process startedProcess = process;
            // Output is drained on its own thread so the process is not blocked on a full pipe
            // while waitFor runs.
            output = new FutureTask<>(() -> {
                StringBuilder text = new StringBuilder();
                try (var reader = new BufferedReader(
                        new InputStreamReader(startedProcess.getInputStream()))) {
                    for (String line; (line = reader.readLine()) != null;) text.append(line).append('\n');
                }
                return text.toString();
            });
            var reader = new Thread(output, "root-output");
            // Daemon so a stuck reader cannot keep the JVM alive.
            reader.setDaemon(true);
            reader.start();
            if (!process.waitFor(timeout, unit)) {
                // The process is still running here; the finally block kills it.
                return new Result(-1, "Root command timed out. Refresh the profile state before retrying.");
            }
            // A reader that has not finished within one second throws a TimeoutException, caught
            // below as an output failure.
            return new Result(process.exitValue(), output.get(1, TimeUnit.SECONDS));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return new Result(-1, "Root command interrupted. Refresh the profile state before retrying.");
        } catch (Exception outputFailure) {
            return new Result(-1, outputFailure.toString());
        } finally {
            if (process != null) process.destroyForcibly();
            // cancel(true) interrupts the reader thread if it is still running.
            if (output != null) output.cancel(true);
        }
    }

    /**
     * Recognises a missing executable only by two substrings in the exception message; a null
     * message gives false.
     */
    static boolean missingExecutable(IOException failure) {
        String message = failure.getMessage();
        return message != null && (message.contains("error=2,") || message.contains("error: 2 ("));
    }

    private Shell() {}
}
