/*
 * Takes one snapshot of the clone profiles owned by user 0 and of the packages inside them,
 * grouped by package. load lists clones through root and keeps only owned ones. For each, it reads
 * the serial from UserManager and two package sets from Apps.packages, then group makes one Entry
 * per package with the profiles holding it. Metadata for each package comes from the app's own
 * PackageManager. A package it cannot resolve makes load throw instead of being left out. Lookups
 * by profile id and package name, and two display strings, serve the screens.
 */
package com.garvaro.appclone;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.os.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** One host, profile, package and application-metadata snapshot. It never
 *  silently omits an uninspectable package. */
final class Inventory {
    /**
     * serial is paired with the clone's id as the identity that Clones.verify checks later.
     */
    static final class Profile {
        final Clones.Clone clone;
        final long serial;
        final Set<String> packages;
        final Set<String> disabled;

        Profile(Clones.Clone clone, long serial, Set<String> packages,
                Set<String> disabled) {
            this.clone = clone;
            this.serial = serial;
            this.packages = packages;
            this.disabled = disabled;
        }
    }

    /**
     * profiles is filled by group in the order profiles were loaded; icon is set after
     * construction.
     */
    static final class Entry {
        final Apps.App app;
        final boolean system;
        final List<Profile> profiles = new ArrayList<>();
        Drawable icon;

        Entry(Apps.App app, boolean system) {
            this.app = app;
            this.system = system;
        }
    }

    final List<Profile> profiles;
    final List<Entry> apps;

    Inventory(List<Profile> profiles, List<Entry> apps) {
        this.profiles = profiles;
        this.apps = apps;
    }

    static Inventory load(Context context) {
        List<Clones.Clone> clones = Clones.list();
        List<Profile> profiles = new ArrayList<>();
        // Clones whose parent is not user 0 are left out, so their packages never appear.
        for (Clones.Clone clone : clones)
            if (clone.owned())
                profiles.add(new Profile(clone, serial(context, clone.id),
                        Apps.packages(clone.id, "", Shell::root),
                        Apps.packages(clone.id, "-d ", Shell::root)));

        PackageManager packageManager = context.getPackageManager();
        return new Inventory(profiles, group(profiles, packageName -> {
            try {
                ApplicationInfo info = packageManager.getApplicationInfo(
                        packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
                Intent launch = packageManager.getLaunchIntentForPackage(packageName);
                // Empty when the package has no launch intent or the intent has no component.
                String activity = launch == null || launch.getComponent() == null
                        ? "" : launch.getComponent().getClassName();
                Entry entry = new Entry(new Apps.App(
                        String.valueOf(packageManager.getApplicationLabel(info)),
                        packageName, activity), (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                entry.icon = packageManager.getApplicationIcon(info);
                return entry;
            } catch (PackageManager.NameNotFoundException disappeared) {
                // Fails the whole load, so the caller keeps its earlier inventory instead of
                // showing a list missing this package.
                throw new IllegalStateException("Cannot read metadata for "
                        + packageName + "; refresh and retry.");
            }
        }));
    }

    /**
     * Throws when the UserManager service or the user handle is unavailable, or when the serial is
     * negative, so a profile without a usable serial never enters the inventory.
     */
    static long serial(Context context, int profile) {
        UserManager users = context.getSystemService(UserManager.class);
        UserHandle user = CloneApps.userHandle(profile);
        long serial = user != null && users != null
                ? users.getSerialNumberForUser(user) : -1;
        if (serial < 0)
            throw new IllegalStateException("Cannot identify profile " + profile);
        return serial;
    }

    /**
     * Metadata is fetched once per package, the first time a profile lists it. With profile 10
     * holding {a, b} and profile 11 holding {b}, a lists [10] and b lists [10, 11]; entries are
     * then sorted with Apps.compare.
     */
    static List<Entry> group(List<Profile> profiles,
            Function<String, Entry> metadata) {
        Map<String, Entry> byPackage = new LinkedHashMap<>();
        for (Profile profile : profiles)
            for (String packageName : profile.packages) {
                Entry entry = byPackage.get(packageName);
                if (entry == null) {
                    entry = metadata.apply(packageName);
                    byPackage.put(packageName, entry);
                }
                entry.profiles.add(profile);
            }
        ArrayList<Entry> result = new ArrayList<>(byPackage.values());
        Collections.sort(result, (left, right) -> Apps.compare(left.app, right.app));
        return result;
    }

    /**
     * Linear search; null when no loaded profile has that id.
     */
    Profile profile(int id) {
        for (Profile profile : profiles)
            if (profile.clone.id == id)
                return profile;
        return null;
    }

    Entry app(String packageName) {
        for (Entry entry : apps)
            if (entry.app.pkg.equals(packageName))
                return entry;
        return null;
    }

    static String location(Context context, Profile profile) {
        return context.getString(R.string.profile_location,
                Ui.bidi(context, profile.clone.name),
                Integer.toString(profile.clone.id));
    }

    /**
     * Picks one of four strings: disabled in a running or a stopped profile, or enabled and
     * running or stopped.
     */
    static String state(Context context, Profile profile, String packageName) {
        return context.getString(profile.disabled.contains(packageName)
                ? (profile.clone.running
                        ? R.string.disabled_profile_running
                        : R.string.disabled_profile_stopped)
                : (profile.clone.running
                        ? R.string.running : R.string.stopped));
    }
}
