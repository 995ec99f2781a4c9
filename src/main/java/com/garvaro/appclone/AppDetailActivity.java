/*
 * Builds a screen for one package: a toolbar with a refresh action, a list, and a clone button
 * placed under it. Each inventory render looks the package up in the inherited inventory, retitles
 * the toolbar, sets the status count, and fills the list. The list gets one instance row per
 * profile, or a single empty row when the app is gone.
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

/** Shows one app's clones, one row per profile that holds it. The app is identified by package. */
public final class AppDetailActivity extends InventoryActivity {
    static final String EXTRA_PKG = "pkg";
    private String pkg;
    private MaterialToolbar toolbar;
    private Button add;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        pkg = getIntent().getStringExtra(EXTRA_PKG);
        LinearLayout root = Ui.column(this);
        // Titled with the package until the inventory names the app.
        toolbar = Ui.toolbar(this, root, pkg, true);
        toolbar.getMenu().add(Menu.NONE, 1, 0, R.string.refresh)
                .setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Any toolbar item triggers refresh, which is right while refresh is the only item added.
        toolbar.setOnMenuItemClickListener(item -> { refresh(); return true; });

        useList(new InventoryList(this));
        // body is the list installed by useList just above, so restoring its position must come
        // after that call.
        if (saved != null) body.restorePosition(saved.getParcelable("listPosition"));
        add = Ui.addAction(this, Ui.content(this, root, body), getString(R.string.clone_app), body);
        Ui.applyInsets(root, 0, 0, 0, 0, add);
        add.setOnClickListener(v -> {
            Inventory.Entry entry = current();
            // Before the first render the button is still enabled, so this null check keeps a
            // click from acting on no app.
            if (entry != null) AddClone.chooseProfile(this, entry.app);
        });
        setContentView(root);
    }

    /** Null while no inventory is loaded or no profile holds the app any more. */
    private Inventory.Entry current() {
        return inventory == null ? null : inventory.app(pkg);
    }

    @Override void renderInventory() {
        List<InventoryList.Item> items = new ArrayList<>();
        Inventory.Entry entry = current();
        add.setEnabled(entry != null);
        toolbar.setTitle(entry == null ? pkg : entry.app.label);
        int clones = entry == null ? 0 : entry.profiles.size();
        // clones both selects the plural form and fills the number; an entry in two profiles gives
        // the "2" form, a missing app the zero form.
        status.setText(getResources().getQuantityString(R.plurals.clone_count, clones, clones));
        if (entry == null) items.add(InventoryList.Item.empty(
                getString(R.string.no_app_clones), getString(R.string.return_to_apps)));
        else for (Inventory.Profile profile : entry.profiles)
            items.add(InventoryList.Item.instance(this, entry, profile, false));
        body.show(items);
    }
}
