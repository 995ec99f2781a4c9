/*
 * Shows one clone profile, chosen by the user id and serial in the launching intent, with its apps
 * and a toolbar for power, system-app filtering, rename, delete and refresh. Each render looks the
 * profile up again in the shared inventory and accepts it only if the serial still matches, so a
 * missing or mismatched profile shows a notice instead. Actions that need a profile do nothing
 * while no valid profile exists, but refresh always works.
 */
package com.garvaro.appclone;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;

public final class CloneDetailActivity extends InventoryActivity {
    static final String EXTRA_ID = "id", EXTRA_SERIAL = "serial";
    private int id;
    private long serial;
    private MaterialToolbar toolbar;
    private Button add;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        id = getIntent().getIntExtra(EXTRA_ID, -1);
        serial = getIntent().getLongExtra(EXTRA_SERIAL, -1);
        LinearLayout root = Ui.column(this);
        toolbar = Ui.toolbar(this, root, getString(R.string.profile), true);
        toolbar.getMenu().add(Menu.NONE, 1, 0, R.string.start_stop_profile);
        toolbar.getMenu().add(Menu.NONE, 2, 1, R.string.show_system_apps).setCheckable(true)
                .setChecked(Settings.systemApps(this));
        toolbar.getMenu().add(Menu.NONE, 3, 2, R.string.delete_profile);
        toolbar.getMenu().add(Menu.NONE, 4, 3, R.string.refresh)
                .setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        toolbar.getMenu().add(Menu.NONE, 5, Menu.NONE, R.string.rename_profile);
        toolbar.setOnMenuItemClickListener(item -> {
            // Refresh is handled first because it does not depend on a valid profile.
            if (item.getItemId() == 4) { refresh(); return true; }
            Inventory.Profile profile = current();
            if (profile == null) return true;
            // Toggling system apps writes the setting and re-renders at once; delete closes this
            // screen through its callback.
            if (item.getItemId() == 1) AppControls.power(this, profile);
            else if (item.getItemId() == 2) { Settings.systemApps(this,
                    !Settings.systemApps(this)); render(); }
            else if (item.getItemId() == 5) ProfileControls.rename(this, profile);
            else if (item.getItemId() == 3) ProfileControls.remove(this, profile, this::finish);
            return true;
        });

        useList(new InventoryList(this));
        // Puts back the list position saved under the listPosition key.
        if (saved != null) body.restorePosition(saved.getParcelable("listPosition"));
        add = Ui.addAction(this, Ui.content(this, root, body), getString(R.string.add_app_to_profile), body);
        Ui.applyInsets(root, 0, 0, 0, 0, add);
        add.setOnClickListener(v -> {
            Inventory.Profile profile = current();
            if (profile != null) AddClone.chooseApp(this, profile);
        });
        setContentView(root);
    }

    private Inventory.Profile current() {
        Inventory.Profile current = inventory == null ? null : inventory.profile(id);
        // A profile with the same id but a different serial counts as missing, and so does every
        // profile while the inventory is not loaded.
        return current == null || current.serial != serial ? null : current;
    }

    @Override void renderInventory() {
        // The check mark is reset from the stored setting on every render.
        toolbar.getMenu().findItem(2).setChecked(Settings.systemApps(this));
        List<InventoryList.Item> items = new ArrayList<>();
        Inventory.Profile profile = current();
        add.setEnabled(profile != null);
        // The early return means inventory.apps is read only when a profile was found, which also
        // requires a loaded inventory.
        if (profile == null) {
            status.setText(R.string.profile_replaced);
            items.add(InventoryList.Item.empty(getString(R.string.profile_unavailable),
                    getString(R.string.return_to_profiles)));
            body.show(items);
            return;
        }
        toolbar.setTitle(profile.clone.name);
        toolbar.getMenu().findItem(1).setTitle(profile.clone.running
                ? R.string.stop_profile : R.string.start_profile);
        int visible = 0;
        for (Inventory.Entry entry : inventory.apps) {
            // Only apps whose package is in this profile are listed, and system apps only when the
            // setting is on.
            if (!profile.packages.contains(entry.app.pkg)
                    || entry.system && !Settings.systemApps(this)) continue;
            visible++;
            items.add(InventoryList.Item.instance(this, entry, profile, true));
        }
        String summary = getString(R.string.profile_status, Integer.toString(id),
                getString(profile.clone.running ? R.string.running : R.string.stopped),
                getResources().getQuantityString(R.plurals.app_count, visible, visible));
        // When system apps are hidden, the summary is wrapped to say so; its count covers only the
        // visible apps.
        status.setText(Settings.systemApps(this) ? summary : getString(
                R.string.filtered_summary, summary, getString(R.string.system_apps_hidden)));
        // An empty-state row stands in for the list when filtering leaves nothing.
        if (visible == 0) items.add(InventoryList.Item.empty(
                getString(R.string.no_apps_to_show), getString(R.string.no_apps_help)));
        body.show(items);
    }
}
