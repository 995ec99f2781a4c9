/*
 * Renames a clone profile as root. command() builds the shell line that launches main(), which
 * parses user ID, serial and name and runs rename() against IUserManager through reflection. Both
 * paths run validate() and the same ID and serial checks, so a name refused in the calling process
 * is refused again in the root process. The serial guards the write: rename() compares the
 * profile's current serial with the expected one before and after writing, and fails rather than
 * renaming a different profile that now has the same user ID.
 */
package com.garvaro.appclone;

// Rooted helper that renames a clone profile; the name is passed to app_process
// as a single shell-quoted argument.
public final class ProfileRename {
    interface Device {
        long verify(int id) throws Exception;
        String name(int id) throws Exception;
        void name(int id, String value) throws Exception;
    }

    /**
     * The name travels as one shell argument and is stored as a profile name. For example,
     * "Work\nTwo" fails the newline check before the length check is reached.
     */
    static void validate(String value) {
        if (value == null || value.isEmpty() || value.indexOf('\0') >= 0
                || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)
            throw new IllegalArgumentException(
                    "Enter a nonempty single-line name without NUL characters.");
        // Length is counted in UTF-16 code units, so emoji count as two.
        if (value.length() > 100)
            throw new IllegalArgumentException(
                    "Use at most 100 characters (emoji may count as two).");
    }

    /**
     * Example: id 10, serial 5 and name Work give the entry() prefix, then " 10 5 ", then the name
     * passed through Clones.quote.
     */
    static String command(int id, long serial, String name) {
        validate(name);
        if (id <= 0 || serial < 0)
            throw new IllegalArgumentException("Invalid clone identity.");
        return ProfileStart.entry(ProfileRename.class) + ' ' + id + ' ' + serial
                + ' ' + Clones.quote(name);
    }

    static void rename(int id, long serial, String name, Device device) throws Exception {
        validate(name);
        if (id <= 0 || serial < 0) throw new IllegalArgumentException("Invalid clone identity.");
        // The first check throws before anything is read if the ID now belongs to another profile
        // or is no longer a clone.
        verify(id, serial, device);
        // Only write when the name differs, re-checking the identity around the write.
        if (!name.equals(device.name(id))) {
            verify(id, serial, device);
            device.name(id, name);
            verify(id, serial, device);
            // The name is read back after the write, and a mismatch means the new name did not
            // stick.
            if (!name.equals(device.name(id)))
                throw new IllegalStateException(
                        "Could not verify the new name. Refresh before retrying.");
        }
    }

    /**
     * device.verify returns the serial only for a non-ephemeral clone of user 0 and throws
     * otherwise, so this also fails for a deleted profile.
     */
    private static void verify(int id, long serial, Device device) throws Exception {
        if (device.verify(id) != serial)
            throw new IllegalStateException("Profile identity changed. Refresh before retrying.");
    }

    public static void main(String[] args) {
        try {
            if (android.os.Process.myUid() != 0)
                throw new IllegalStateException("Root is required.");
            if (args.length != 3) throw new IllegalArgumentException("Expected user, serial and name.");
            rename(Integer.parseInt(args[0]), Long.parseLong(args[1]), args[2],
                    new AndroidDevice());
            System.out.println("Profile renamed.");
        } catch (Exception error) {
            // This walks to the innermost cause, so a reflection InvocationTargetException shows
            // the system service's own exception.
            Throwable cause = error;
            while (cause.getCause() != null) cause = cause.getCause();
            System.err.println("Could not rename profile: " + cause);
            System.exit(1);
        }
    }

    /**
     * Inherits the IUserManager proxy and verify() from ProfileStart's device. The parent
     * constructor still runs and throws if the user service is missing.
     */
    private static final class AndroidDevice extends ProfileStart.AndroidDevice
            implements Device {
        AndroidDevice() throws Exception {
        }

        @Override
        public String name(int id) throws Exception {
            Object info = users.getMethod("getUserInfo", int.class).invoke(manager, id);
            if (info == null) throw new IllegalStateException("Profile no longer exists.");
            // Reads the public name field of the returned UserInfo by reflection.
            return (String) info.getClass().getField("name").get(info);
        }

        @Override
        public void name(int id, String value) throws Exception {
            users.getMethod("setUserName", int.class, String.class).invoke(manager, id, value);
        }
    }
}
