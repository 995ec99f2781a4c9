/*
 * Runs the dialog flows that put a main-user app into clone profiles. chooseApp collects
 * launchable apps on a background thread and passes them to pick, which filters them by search
 * and, after a warning for system apps, goes on to chooseProfile when no profile was given, or to
 * confirm when one was. chooseProfile either adds the app to an existing profile or opens create,
 * which validates the input through Clones.names and hands make to activity.work. Every addition
 * ends in add, which verifies the profile by id and serial, runs pm install-existing as root and
 * may pin a shortcut.
 */
package com.garvaro.appclone;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Dialog flows that add apps to profiles and create new profiles. */
final class AddClone {
    /** Offers the main user's launchable apps; with a profile, the pick is added to it. */
    static void chooseApp(InventoryActivity activity, Inventory.Profile profile) {
        // Shown before the thread starts and dismissed in the UI-thread callback, once the list is
        // ready.
        AlertDialog progress = Ui.progress(activity, activity.getString(R.string.reading_available_apps));
        // The PackageManager query runs off the UI thread, on a thread named "available-apps".
        new Thread(() -> {
            List<Apps.App> apps = new ArrayList<>();
            Set<String> system = new HashSet<>();
            launchable(activity, apps, system);
            activity.runOnUiThread(() -> {
                // If the activity is closing, no dialog is shown on its window.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                progress.dismiss();
                // System apps stay hidden while the setting is off; apps the profile holds are left out.
                apps.removeIf(app -> system.contains(app.pkg) && !Settings.systemApps(activity)
                        || profile != null && profile.packages.contains(app.pkg));
                // An empty list also covers the case where every launchable app was filtered out,
                // for example a profile that already holds all of them.
                if (apps.isEmpty()) note(activity, activity.getString(R.string.no_available_apps));
                else pick(activity, profile, apps, system);
            });
        }, "available-apps").start();
    }

    /** One app per launchable package of the main user, this app excluded, sorted like Inventory.group. */
    private static void launchable(InventoryActivity activity, List<Apps.App> apps, Set<String> system) {
        PackageManager manager = activity.getPackageManager();
        // Insertion order is kept and a package is stored only once. A package with several
        // launcher activities keeps the first activity the query returned.
        Map<String, Apps.App> byPackage = new LinkedHashMap<>();
        for (ResolveInfo info : manager.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            ApplicationInfo application = info.activityInfo.applicationInfo;
            String pkg = info.activityInfo.packageName;
            // Skips this app itself and any package already taken.
            if (pkg.equals(activity.getPackageName()) || byPackage.containsKey(pkg)) continue;
            byPackage.put(pkg, new Apps.App(String.valueOf(manager.getApplicationLabel(application)),
                    pkg, info.activityInfo.name));
            // FLAG_SYSTEM is tested as a bit in the flags, so other flags set alongside it do not
            // matter.
            if ((application.flags & ApplicationInfo.FLAG_SYSTEM) != 0) system.add(pkg);
        }
        apps.addAll(byPackage.values());
        // Sorts by label ignoring case, then by package. For example, "maps" from com.b and "Maps"
        // from com.a tie on label, so com.a comes first.
        apps.sort(Apps::compare);
    }

    private static void pick(InventoryActivity activity, Inventory.Profile profile,
            List<Apps.App> apps, Set<String> system) {
        LinearLayout column = Ui.column(activity);
        column.setPadding(Ui.dp(activity, 24), 0, Ui.dp(activity, 24), 0);
        EditText search = Ui.search(activity, column, activity.getString(R.string.search_apps_packages));
        // Holds the apps in the adapter's order, so a clicked position indexes the right app in
        // the click listener below.
        List<Apps.App> shown = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        column.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 360)));
        // Filters by label or package, lower-cased with Locale.ROOT like the main screen's search.
        Runnable filter = () -> {
            // An empty query matches every app, because contains("") is true.
            String query = search.getText().toString().toLowerCase(Locale.ROOT);
            shown.clear();
            adapter.clear();
            for (Apps.App app : apps)
                if ((app.label + " " + app.pkg).toLowerCase(Locale.ROOT).contains(query)) {
                    shown.add(app);
                    adapter.add(app.label + "\n" + app.pkg);
                }
        };
        // Fills the list once before any typing.
        filter.run();
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int removed, int added) { }
            @Override public void onTextChanged(CharSequence value, int start, int removed, int added) { }
            @Override public void afterTextChanged(Editable value) { filter.run(); }
        });
        // Created but not shown yet, so the click listener below can dismiss it.
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(profile == null ? activity.getString(R.string.add_clone_app)
                        : activity.getString(R.string.add_app_to, Inventory.location(activity, profile)))
                .setView(column)
                .setNegativeButton(R.string.cancel, null)
                .create();
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The picker closes before the warning or the next dialog opens.
            dialog.dismiss();
            Apps.App app = shown.get(position);
            Runnable next = () -> {
                // With no profile given, the user picks a profile next; with one, only
                // confirmation is left.
                if (profile == null) chooseProfile(activity, app);
                else confirm(activity, profile, app);
            };
            // A system app clone may misbehave, so it is confirmed before going on.
            if (!system.contains(app.pkg)) next.run();
            else new MaterialAlertDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.system_app_warning, Ui.bidi(activity, app.label)))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.add, (shownDialog, which) -> next.run()).show();
        });
        dialog.show();
    }

    /**
     * Reached only from pick when a profile was given; confirming adds the app through addTo.
     */
    private static void confirm(InventoryActivity activity, Inventory.Profile profile, Apps.App app) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.add_clone_question)
                .setMessage(activity.getString(R.string.add_clone_message,
                        Ui.bidi(activity, app.label), Inventory.location(activity, profile)))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.add, (dialog, which) -> addTo(activity, profile, app))
                .show();
    }

    /** Offers the profiles that do not hold the app yet, and a new profile. */
    static void chooseProfile(InventoryActivity activity, Apps.App app) {
        // Profiles are listed from the loaded inventory, so nothing can be offered before it
        // exists.
        if (activity.inventory == null) {
            note(activity, activity.getString(R.string.refresh_profiles_first));
            return;
        }
        List<Inventory.Profile> profiles = new ArrayList<>();
        List<String> items = new ArrayList<>();
        for (Inventory.Profile profile : activity.inventory.profiles)
            if (!profile.packages.contains(app.pkg)) {
                profiles.add(profile);
                items.add(activity.getString(R.string.profile_picker_item,
                        Ui.bidi(activity, profile.clone.name), Integer.toString(profile.clone.id)));
            }
        // "New profile" is always last, so its index equals profiles.size(). With two eligible
        // profiles, items 0 and 1 add to those profiles and item 2 opens create.
        items.add(activity.getString(R.string.new_profile));
        new MaterialAlertDialogBuilder(activity)
                .setTitle(app.label)
                .setItems(items.toArray(new String[0]), (dialog, which) -> {
                    if (which == profiles.size()) create(activity, app);
                    else addTo(activity, profiles.get(which), app);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Asks for a name, a quantity and numbering, then creates the profiles (and adds the app). */
    static void create(InventoryActivity activity, Apps.App app) {
        LinearLayout column = Ui.column(activity);
        column.setPadding(Ui.dp(activity, 24), 0, Ui.dp(activity, 24), Ui.dp(activity, 8));
        // The help text names the app when profiles are created for one, and is generic when app
        // is null.
        column.addView(Ui.text(activity, app == null ? activity.getString(R.string.create_profiles_help)
                : activity.getString(R.string.create_profiles_app_help, Ui.bidi(activity, app.label)),
                14, R.color.muted, false));
        EditText name = Ui.input(activity, column, activity.getString(R.string.profile_name));
        name.setText(R.string.default_profile_name);
        EditText quantity = Ui.input(activity, column, activity.getString(R.string.profile_quantity));
        quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
        quantity.setText("1");
        CheckBox numbered = new MaterialCheckBox(activity);
        numbered.setText(R.string.append_numbering);
        column.addView(numbered);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(column);
        // The positive button gets no listener here; the show listener below gives it one that
        // does not close the dialog.
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.new_profile)
                .setView(scroll)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.create, null)
                .create();
        // Replacing the button handler after show keeps the dialog open on invalid input.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            List<Clones.Clone> clones = new ArrayList<>();
            // Passes the clones of all loaded profiles to Clones.names together with the entered
            // name, quantity and numbering choice.
            for (Inventory.Profile profile : activity.inventory.profiles) clones.add(profile.clone);
            List<String> names;
            try {
                // A quantity that is not a number fails with NumberFormatException, an IllegalArgumentException.
                names = Clones.names(name.getText().toString(),
                        Integer.parseInt(quantity.getText().toString().trim()), numbered.isChecked(), clones);
            } catch (IllegalArgumentException invalid) {
                // Any invalid input puts the error on the name field, and returning leaves the
                // dialog open for correction.
                name.setError(activity.getString(R.string.invalid_profile_input));
                return;
            }
            dialog.dismiss();
            // The dialog is dismissed first; profile creation and additions then run through
            // activity.work.
            activity.work(activity.getString(R.string.creating_profiles), () -> make(activity, names, app), null);
        }));
        dialog.show();
    }

    /** Creates every name, then adds the app to each new profile; failures are counted, not stopped at. */
    private static Shell.Result make(InventoryActivity activity, List<String> names, Apps.App app) {
        int failedCreates = 0, failedSetups = 0;
        String createError = null, setupError = null;
        for (String name : names) {
            // A negative id means creation failed, and Clones.lastCreateError holds the reason.
            int id = Clones.create(name);
            if (id < 0) {
                failedCreates++;
                createError = Clones.lastCreateError;
                continue;
            }
            // A null app means the profiles are only created, with no app installed into them.
            if (app == null) continue;
            Shell.Result added;
            try {
                // Inventory.serial may throw IllegalStateException, which is turned into a failed
                // result so that the loop carries on.
                added = add(activity, id, Inventory.serial(activity, id), name, app);
            } catch (IllegalStateException unknown) {
                added = new Shell.Result(-1, unknown.getMessage());
            }
            if (!added.ok()) {
                failedSetups++;
                setupError = added.trim();
            }
        }
        StringBuilder text = new StringBuilder();
        // Only the last reason of each kind is kept, and it is shown together with the count.
        if (failedCreates > 0) text.append(activity.getResources().getQuantityString(
                R.plurals.create_profiles_failed, failedCreates, failedCreates, createError));
        // A newline separates the two messages only when both are present.
        if (failedSetups > 0) text.append(text.length() == 0 ? "" : "\n").append(activity.getResources()
                .getQuantityString(R.plurals.profile_setup_failed, failedSetups, failedSetups, setupError));
        // The result succeeds only with no failure of either kind. For example, three names with
        // one failed creation and one failed setup give two lines and exit code -1.
        return new Shell.Result(text.length() == 0 ? 0 : -1, text.toString());
    }

    private static void addTo(InventoryActivity activity, Inventory.Profile profile, Apps.App app) {
        // Uses the serial stored with the profile, which add checks against the id before
        // installing.
        activity.work(activity.getString(R.string.adding_clone),
                () -> add(activity, profile.clone.id, profile.serial, profile.clone.name, app), null);
    }

    /**
     * Installs the main user's package for a verified profile as root. The platform prints
     * "Package <pkg> installed for user: <id>" on success. Pins the clone when auto-pin is on.
     */
    static Shell.Result add(InventoryActivity activity, int id, long serial, String name, Apps.App app) {
        // The install goes ahead only after Clones.verify succeeds for this id and serial;
        // otherwise its failed result is returned unchanged.
        Shell.Result verified = Clones.verify(id, serial, Shell::root);
        if (!verified.ok()) return verified;
        Shell.Result installed = Shell.root("pm install-existing --user " + id + " " + app.pkg);
        // A zero exit status alone is not enough: the output must also contain the platform's
        // success line, or the output is returned as a failure.
        if (!installed.ok() || !installed.out.contains("installed for user"))
            return new Shell.Result(-1, installed.out);
        // Shortcuts shows Toasts, so pinning runs on the UI thread.
        if (Settings.autoPin(activity))
            activity.runOnUiThread(() -> Shortcuts.pin(activity, new CloneApps.Target(id, name, app, serial)));
        // The install result is returned even when pinning is queued, since pinning runs later on
        // the UI thread.
        return installed;
    }

    /**
     * A message with a single close button, used for empty lists and a missing inventory.
     */
    private static void note(InventoryActivity activity, String message) {
        new MaterialAlertDialogBuilder(activity).setMessage(message)
                .setPositiveButton(R.string.close, null).show();
    }

    /**
     * Only static flows, so no instances are made.
     */
    private AddClone() {}
}
