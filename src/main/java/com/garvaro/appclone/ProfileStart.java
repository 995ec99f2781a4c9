/*
 * Starts a clone profile as root and waits until it is unlocked. main() parses one user ID and
 * calls start(), which checks the profile's identity, returns at once if it is already unlocked,
 * and otherwise requires user 0 to be unlocked. It then asks the activity manager to start the
 * profile and polls every 100 ms until the profile unlocks or the deadline passes. The serial from
 * the first verify() is re-checked after each step, so a removed or replaced profile is reported
 * instead of being acted on. entry() and command() build the app_process shell lines for these
 * entry points and need apkPath set first.
 */
package com.garvaro.appclone;

import android.os.IBinder;

import java.util.concurrent.TimeUnit;

// Rooted helper that starts and unlocks a clone profile.
public final class ProfileStart {
    /**
     * AndroidDevice implements this through reflection on Android system services, and start()
     * uses only these four calls.
     */
    interface Device {
        long verify(int id) throws Exception;
        boolean unlocked(int id) throws Exception;
        boolean start(int id) throws Exception;
        boolean unlockCached(int id) throws Exception;
    }

    /**
     * Returns the serial only when every check holds. For example, target 10, id 10, serial 7, a
     * clone type, parent 0 and not ephemeral give 7. Parent -1 (no profile parent) or parent 5
     * throws.
     */
    static long identity(int target, int id, long serialNumber, String type, int parent,
            boolean ephemeral) {
        if (target <= 0 || target != id || serialNumber < 0
                || !ClonePolicy.isCloneType(type)
                || parent != 0 || ephemeral)
            throw new IllegalStateException("Not a non-ephemeral clone of user 0: " + target);
        return serialNumber;
    }

    static void start(int id, Device device, long timeoutMillis)
            throws Exception {
        // -1 means no serial is expected. identity() never returns a negative serial, so the
        // sentinel cannot match a real profile.
        start(id, device, timeoutMillis, -1L);
    }

    static void start(int id, Device device, long timeoutMillis, long expectedSerial)
            throws Exception {
        if (id <= 0) throw new IllegalArgumentException("Invalid clone profile.");
        // The deadline is taken before any service call, so verifying and starting count against
        // the timeout. nanoTime is monotonic, so clock changes do not shorten or stretch the wait.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        long serial = device.verify(id);
        if (expectedSerial != -1L && serial != expectedSerial)
            throw new IllegalStateException("Profile identity changed. Refresh before retrying.");
        if (device.unlocked(id)) return;
        // Checked before starting so the caller gets this specific message instead of a later
        // timeout.
        if (!device.unlocked(0))
            throw new IllegalStateException("Unlock the main user before starting a clone.");
        // Identity is checked right before startProfile and again after it, so a profile replaced
        // in between is not started or waited on.
        unchanged(device, id, serial);
        if (!device.start(id))
            throw new IllegalStateException("Android could not start profile " + id + '.');
        unchanged(device, id, serial);
        // Decides which message a timeout reports.
        boolean cached = device.unlocked(id) || device.unlockCached(id);
        while (!device.unlocked(id)) {
            // The deadline is tested before each sleep, so the wait can run past the timeout by up
            // to one 100 ms sleep plus one unlocked() call.
            if (System.nanoTime() >= deadline)
                throw new IllegalStateException(cached
                        ? "Profile " + id + " did not become ready. Refresh and retry."
                        : "Profile " + id + " is locked. Lock and unlock the main user "
                                + "with its PIN, pattern or password, then retry.");
            Thread.sleep(100);
        }
        // A final check ensures that the profile which unlocked is still the one first verified.
        unchanged(device, id, serial);
    }

    private static void unchanged(Device device, int id, long serial) throws Exception {
        if (device.verify(id) != serial)
            throw new IllegalStateException("Profile identity changed. Refresh before retrying.");
    }

    public static void main(String[] args) {
        try {
            if (android.os.Process.myUid() != 0)
                throw new IllegalStateException("Root is required.");
            if (args.length != 1) throw new IllegalArgumentException("Expected one clone user ID.");
            int id = Integer.parseInt(args[0]);
            start(id, new AndroidDevice(), 20_000);
            System.out.println("Profile " + id + " is unlocked.");
        } catch (Exception error) {
            // Sleep clears the interrupt flag when it throws, so the flag is restored before
            // reporting and exiting.
            if (error instanceof InterruptedException) Thread.currentThread().interrupt();
            Throwable cause = error;
            while (cause.getCause() != null) cause = cause.getCause();
            System.err.println("Could not start clone: " + cause);
            System.exit(1);
        }
    }

    /**
     * Example result for command(10): CLASSPATH=<quoted apk path> app_process /system/bin
     * com.garvaro.appclone.ProfileStart 10. Throws while apkPath is null or empty.
     */
    static String entry(Class<?> command) {
        if (apkPath == null || apkPath.isEmpty())
            throw new IllegalStateException("Clone commands are unavailable.");
        // getName() gives the binary class name, which app_process loads as the main class from
        // the APK on CLASSPATH.
        return "CLASSPATH=" + Clones.quote(apkPath) + " app_process /system/bin "
                + command.getName();
    }

    static String command(int id) {
        // Matches identity(), which rejects IDs of zero or less.
        if (id <= 0) throw new IllegalStateException("Invalid clone profile.");
        return entry(ProfileStart.class) + ' ' + id;
    }

    /**
     * Gets the binder through the hidden ServiceManager.getService and wraps it with the
     * interface's AIDL Stub.asInterface. A missing service throws here instead of yielding a null
     * proxy.
     */
    static Object service(String name, String interfaceName) throws Exception {
        IBinder binder = (IBinder) Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class).invoke(null, name);
        if (binder == null)
            throw new IllegalStateException("Missing Android service: " + name);
        return Class.forName(interfaceName + "$Stub").getMethod("asInterface",
                IBinder.class).invoke(null, binder);
    }

    /**
     * The IUserManager proxy is fetched once at construction, while start() and unlockCached()
     * look up their services on each call.
     */
    static class AndroidDevice implements Device {
        final Class<?> users;
        final Object manager;

        AndroidDevice() throws Exception {
            users = Class.forName("android.os.IUserManager");
            manager = service("user", users.getName());
        }

        @Override
        public long verify(int id) throws Exception {
            Object info = users.getMethod("getUserInfo", int.class).invoke(manager, id);
            if (info == null)
                throw new IllegalStateException("Clone profile no longer exists: " + id);
            Class<?> model = info.getClass();
            // Null means the user has no profile parent. That case maps to -1, which identity()
            // rejects.
            Object parent = users.getMethod("getProfileParent", int.class)
                    .invoke(manager, id);
            // serialNumber is read as an int and widened to long. The id field is compared with
            // the requested ID to catch a mismatched record.
            return identity(id, model.getField("id").getInt(info),
                    model.getField("serialNumber").getInt(info),
                    (String) model.getField("userType").get(info),
                    parent == null ? -1 : model.getField("id").getInt(parent),
                    (Boolean) model.getMethod("isEphemeral").invoke(info));
        }

        @Override
        public boolean unlocked(int id) throws Exception {
            return (Boolean) users.getMethod("isUserUnlocked", int.class)
                    .invoke(manager, id);
        }

        @Override
        public boolean start(int id) throws Exception {
            Object activity = service("activity", "android.app.IActivityManager");
            return (Boolean) Class.forName("android.app.IActivityManager")
                    .getMethod("startProfile", int.class).invoke(activity, id);
        }

        // Tries to unlock the profile with the main user's cached unified challenge.
        @Override
        public boolean unlockCached(int id) throws Exception {
            Object settings = service("lock_settings",
                    "com.android.internal.widget.ILockSettings");
            return (Boolean) Class.forName("com.android.internal.widget.ILockSettings")
                    .getMethod("tryUnlockWithCachedUnifiedChallenge", int.class)
                    .invoke(settings, id);
        }
    }

    /**
     * Must be set before entry() or command() is called, and both helper classes read it.
     */
    static String apkPath;
}
