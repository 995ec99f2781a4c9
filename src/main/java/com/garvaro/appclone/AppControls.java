package com.garvaro.appclone;

import android.widget.ImageButton;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** Actions for one cloned app in one profile, and starting or stopping that profile. */
final class AppControls {
    /** Starts a stopped profile at once; stopping a running one asks first. */
    static void power(InventoryActivity activity, Inventory.Profile profile) {
        int id = profile.clone.id;
        if (!profile.clone.running) {
            activity.work(activity.getString(R.string.starting_profile),
                    () -> Clones.setRunning(id, true), null);
            return;
        }
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.stop_profile_question)
                .setMessage(activity.getString(R.string.stop_profile_message,
                        Inventory.location(activity, profile)))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.stop, (dialog, which) ->
                        activity.work(activity.getString(R.string.stopping_profile),
                                () -> Clones.setRunning(id, false), null))
                .show();
    }

    /** Wires a row's open and more buttons for entry's app in profile. */
    static void bind(InventoryActivity activity, Inventory.Entry entry, Inventory.Profile profile,
            ImageButton open, ImageButton more) {
        CloneApps.Target target = new CloneApps.Target(profile.clone.id, profile.clone.name,
                entry.app, profile.serial);
        String label = Ui.bidi(activity, entry.app.label);
        String location = Inventory.location(activity, profile);
        open.setContentDescription(activity.getString(R.string.open_in_profile, label, location));
        // The intent Shortcuts.pin puts in a shortcut, so a row and a shortcut launch the same way.
        open.setOnClickListener(v -> activity.startActivity(
                Shortcuts.intent(activity, target, Shortcuts.label(activity, target))));
        more.setContentDescription(activity.getString(R.string.app_actions_in_profile, label, location));
        more.setTooltipText(activity.getString(R.string.app_actions));
        more.setOnClickListener(v -> {
            PopupMenu menu = new PopupMenu(activity, more);
            menu.getMenu().add(R.string.pin_shortcut).setOnMenuItemClickListener(item -> {
                Shortcuts.pin(activity, target); return true; });
            menu.getMenu().add(R.string.view_profile).setOnMenuItemClickListener(item -> {
                ProfileControls.open(activity, profile); return true; });
            menu.show();
        });
    }

    private AppControls() {}
}
