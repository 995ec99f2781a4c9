/*
 * Static helpers for acting on one clone profile: opening its detail screen, a popup menu of
 * actions, renaming and deleting. Each change that runs a command goes through the activity's work
 * method with a Clones call, identifying the profile by clone id and serial. Rename and delete
 * both ask for confirmation in a dialog first.
 */
package com.garvaro.appclone;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

final class ProfileControls {
    static void open(InventoryActivity activity, Inventory.Profile profile) {
        // The detail screen identifies the profile by clone id and serial.
        activity.startActivity(new Intent(activity, CloneDetailActivity.class)
                .putExtra(CloneDetailActivity.EXTRA_ID, profile.clone.id)
                .putExtra(CloneDetailActivity.EXTRA_SERIAL, profile.serial));
    }

    /**
     * Ids 1 to 5 tie each menu entry to its action; the start or stop label reflects the running
     * state captured when the menu opens.
     */
    static void menu(InventoryActivity activity, Inventory.Profile profile, View anchor) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        menu.getMenu().add(0, 1, 0, R.string.view_apps);
        menu.getMenu().add(0, 2, 1, R.string.add_app);
        menu.getMenu().add(0, 3, 2, R.string.rename_profile);
        menu.getMenu().add(0, 4, 3, profile.clone.running
                ? R.string.stop_profile : R.string.start_profile);
        menu.getMenu().add(0, 5, 4, R.string.delete_profile);
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1 -> open(activity, profile);
                case 2 -> AddClone.chooseApp(activity, profile);
                case 3 -> rename(activity, profile);
                case 4 -> AppControls.power(activity, profile);
                case 5 -> remove(activity, profile, null);
                default -> { return false; }
            }
            return true;
        });
        menu.show();
    }

    /**
     * Prefills the field with the current name and selects it for easy replacement. The positive
     * button's listener is set once the dialog shows, so an invalid name leaves the dialog open
     * with an error.
     */
    static void rename(InventoryActivity activity, Inventory.Profile profile) {
        LinearLayout dialog = Ui.column(activity);
        dialog.setPadding(Ui.dp(activity, 24), 0, Ui.dp(activity, 24), Ui.dp(activity, 8));
        dialog.addView(Ui.text(activity, activity.getString(R.string.rename_profile_help,
                Integer.toString(profile.clone.id), Long.toString(profile.serial)),
                14, R.color.muted, false));
        EditText field = Ui.input(activity, dialog, activity.getString(R.string.profile_name));
        field.setText(profile.clone.name);
        field.selectAll();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(dialog);
        AlertDialog renameDialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.rename_profile)
                .setView(scroll)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, null)
                .create();
        renameDialog.setOnShowListener(shown -> renameDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    String name = field.getText().toString();
                    try {
                        // A rejected name is signalled by IllegalArgumentException.
                        ProfileRename.validate(name);
                    } catch (IllegalArgumentException invalid) {
                        field.setError(activity.getString(R.string.invalid_profile_name));
                        return;
                    }
                    renameDialog.dismiss();
                    // An unchanged name closes the dialog without running any command.
                    if (name.equals(profile.clone.name)) return;
                    activity.work(activity.getString(R.string.renaming_profile),
                            () -> Clones.rename(profile.clone.id, profile.serial, name), null);
                }));
        renameDialog.show();
    }

    /**
     * Needs only one confirming tap, unlike the typed token of the bulk delete. The done callback
     * is handed to work together with the removal; the popup menu passes null.
     */
    static void remove(InventoryActivity activity, Inventory.Profile profile, Runnable done) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.delete_profile_question)
                .setMessage(activity.getString(R.string.delete_profile_message,
                        Inventory.location(activity, profile)))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (dialog, which) ->
                        activity.work(activity.getString(R.string.deleting_profile),
                                () -> Clones.remove(profile.clone.id, profile.serial), done))
                .show();
    }

    private ProfileControls() { }
}
