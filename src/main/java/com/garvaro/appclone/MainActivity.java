/*
 * Shows cloned apps and clone profiles on two swipeable tabs, each with its own search box and
 * list, and rebuilds the visible list whenever the tab, the search text or the system-app setting
 * changes. The profiles flag records which tab is active and picks the list handed to useList, the
 * search box read by renderInventory and the label on the add button. Toolbar actions open
 * settings, toggle system apps, refresh, export a diagnostics report or delete every profile after
 * a typed confirmation. The tab, each query and each list position survive recreation through the
 * saved state bundle, while a pending report is carried across configuration changes as the
 * retained instance.
 */
package com.garvaro.appclone;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MainActivity extends InventoryActivity {
    /**
     * Request code that onActivityResult uses to pick out the result of the document-creation
     * picker started by exportDiagnostics.
     */
    private static final int REQUEST_EXPORT = 1;
    /**
     * True while the profiles tab (page index 1) is selected; false for the apps tab, which is the
     * default on a fresh start.
     */
    private boolean profiles;
    private MaterialToolbar toolbar;
    private Button add;
    /**
     * Index 0 belongs to the apps tab and index 1 to the profiles tab, and the same index is used
     * for the matching search box and list.
     */
    private final EditText[] searches = new EditText[2];
    private final InventoryList[] pages = new InventoryList[2];
    /**
     * Report text collected before the save picker opens; it is held until onActivityResult writes
     * it out or gives up, and is cleared there in every case.
     */
    private String pendingReport;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        profiles = state != null && state.getBoolean("profiles");
        LinearLayout root = Ui.column(this);
        toolbar = Ui.toolbar(this, root, getString(R.string.app_name), false);
        // Recovers a report collected before a configuration change, because
        // onRetainCustomNonConfigurationInstance hands pendingReport back across recreation.
        pendingReport = (String) getLastCustomNonConfigurationInstance();
        // Item ids 1 to 5 are what the click switch below dispatches on, and id 2 is looked up
        // again in renderInventory to keep its checkmark in step with the setting.
        toolbar.getMenu().add(0, 1, 0, R.string.settings)
                .setIcon(R.drawable.ic_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbar.getMenu().add(0, 2, 1, R.string.show_system_apps)
                .setCheckable(true).setChecked(Settings.systemApps(this));
        toolbar.getMenu().add(0, 3, 2, R.string.refresh)
                .setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        toolbar.getMenu().add(0, 4, 3, R.string.export_diagnostics);
        toolbar.getMenu().add(0, 5, 4, R.string.delete_all_profiles);
        toolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1 -> startActivity(new Intent(this, SettingsActivity.class));
                case 2 -> {
                    // Flips the stored setting first, so the render that follows reads the new
                    // value both for filtering and for the checkmark.
                    Settings.systemApps(this, !Settings.systemApps(this));
                    render();
                }
                case 3 -> refresh();
                case 4 -> exportDiagnostics();
                case 5 -> deleteAll();
                // Returning false for an unknown id reports the click as unhandled.
                default -> { return false; }
            }
            return true;
        });
        TabLayout tabs = new TabLayout(this);
        tabs.setTabMode(TabLayout.MODE_FIXED);
        tabs.setBackground(Ui.shape(this, R.color.surface, 24));
        tabs.setSelectedTabIndicator(Ui.shape(this, R.color.accent_tint, 24));
        tabs.setSelectedTabIndicatorColor(Ui.color(this, R.color.accent_tint));
        tabs.setSelectedTabIndicatorGravity(TabLayout.INDICATOR_GRAVITY_STRETCH);
        tabs.setTabIndicatorFullWidth(true);
        tabs.setTabTextColors(
                Ui.color(this, R.color.muted),
                MaterialColors.getColor(this,
                        com.google.android.material.R.attr.colorOnPrimaryContainer,
                        "App Clone"));
        root.addView(tabs, Ui.margins(this, 16, 0, 16, 8));
        // Restores each page from the "position" + i and "query" + i keys that onSaveInstanceState
        // writes, so the two methods must keep the same key names.
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new InventoryList(this);
            if (state != null) {
                pages[i].restorePosition(state.getParcelable("position" + i));
            }
            LinearLayout heading = Ui.column(this);
            searches[i] = Ui.search(this, heading, getString(i == 0
                    ? R.string.search_apps_profiles : R.string.search_profiles_ids));
            if (state != null) {
                // The query is restored before the text watcher is attached below, so restoring it
                // does not trigger a render or scroll the list to the top.
                searches[i].setText(state.getString("query" + i, ""));
            }
            pages[i].header.addView(heading, 0);
            int page = i;
            searches[i].addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence value,
                        int start, int removed, int added) { }
                @Override public void onTextChanged(CharSequence value,
                        int start, int removed, int added) {
                    // Only edits to the active tab's search box redraw; the other tab's query is
                    // applied when that tab is selected, since onPageSelected also renders. After
                    // filtering the list is scrolled back to its top.
                    if (page == (profiles ? 1 : 0)) {
                        render();
                        pages[page].top();
                    }
                }
                @Override public void afterTextChanged(Editable value) { }
            });
        }
        // Binds the list of the restored tab before the pager exists, so the first render fills
        // the correct page.
        useList(pages[profiles ? 1 : 0]);
        ViewPager pager = new ViewPager(this);
        // With two pages, a limit of one keeps both list views attached, so swiping does not
        // destroy either list or its scroll position.
        pager.setOffscreenPageLimit(1);
        add = Ui.addAction(this, Ui.content(this, root, pager),
                getString(profiles ? R.string.new_profile
                        : R.string.add_clone_app), pages);
        Ui.applyInsets(root, 0, 0, 0, 0, add);
        // Until the inventory has loaded, the button retries loading instead of opening an add
        // flow; on the profiles tab it creates a profile, otherwise it starts choosing an app.
        add.setOnClickListener(view -> {
            if (inventory == null) {
                refresh();
            } else if (profiles) {
                AddClone.create(this, null);
            } else {
                AddClone.chooseApp(this, null);
            }
        });
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return pages.length; }
            // Each page view is itself the key returned by instantiateItem, so plain identity
            // comparison is enough.
            @Override public boolean isViewFromObject(View child, Object item) {
                return child == item;
            }
            @Override public CharSequence getPageTitle(int index) {
                return getString(index == 0 ? R.string.apps : R.string.profiles);
            }
            @Override public Object instantiateItem(ViewGroup parent, int index) {
                parent.addView(pages[index]);
                return pages[index];
            }
            @Override public void destroyItem(ViewGroup parent, int index, Object item) {
                parent.removeView((View) item);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int index) {
                // Page index 1 is the profiles tab; changing the flag before useList and render
                // makes both act on the newly shown page.
                profiles = index == 1;
                useList(pages[index]);
                render();
            }
        });
        // The tabs take their labels from getPageTitle, so the adapter must be set before this
        // call.
        tabs.setupWithViewPager(pager);
        // Jumps without animation to the tab restored from saved state.
        pager.setCurrentItem(profiles ? 1 : 0, false);
        setContentView(root);
    }

    /**
     * Refreshes the toolbar checkmark and button label, then, once an inventory is loaded, builds
     * rows for the active tab, keeps those whose text contains the lowercased query, writes a
     * status summary and shows the rows. On the profiles tab a query matches a profile's location
     * text; on the apps tab it matches the app label, package name or the location of any profile
     * holding the app. For example the query "mail" keeps an app labelled "Mail" together with
     * every profile row under it.
     */
    @Override void renderInventory() {
        toolbar.getMenu().findItem(2).setChecked(Settings.systemApps(this));
        add.setText(profiles ? R.string.new_profile : R.string.add_clone_app);
        if (inventory == null) return;
        List<InventoryList.Item> items = new ArrayList<>();
        // Lowercasing both sides with Locale.ROOT makes matching case-insensitive regardless of
        // device language; an empty query matches everything because every string contains the
        // empty string.
        String filter = searches[profiles ? 1 : 0].getText().toString()
                .toLowerCase(Locale.ROOT);
        int visible = 0;
        if (profiles) {
            int running = 0;
            for (Inventory.Profile profile : inventory.profiles) {
                // Running profiles are counted before the filter check, so the summary covers all
                // profiles and not only the matching ones.
                if (profile.clone.running) running++;
                if (!Inventory.location(this, profile).toLowerCase(Locale.ROOT).contains(filter))
                    continue;
                visible++;
                int apps = 0;
                // Counts only the apps in this profile that the apps tab would also list, so
                // system apps are left out while their setting is off.
                for (Inventory.Entry entry : inventory.apps) {
                    if ((!entry.system || Settings.systemApps(this))
                            && profile.packages.contains(entry.app.pkg)) apps++;
                }
                items.add(InventoryList.Item.profile(this, profile, apps));
            }
            String summary = getString(R.string.profiles_summary,
                    getResources().getQuantityString(R.plurals.profile_count,
                            inventory.profiles.size(), inventory.profiles.size()),
                    getResources().getQuantityString(R.plurals.running_count,
                            running, running));
            // When system apps are hidden, the summary gains a note saying so.
            status.setText(Settings.systemApps(this)
                    ? summary : getString(R.string.filtered_summary,
                            summary, getString(R.string.system_apps_hidden)));
        } else {
            for (Inventory.Entry entry : inventory.apps) {
                if (entry.system && !Settings.systemApps(this)) continue;
                StringBuilder where = new StringBuilder();
                for (Inventory.Profile profile : entry.profiles) {
                    // A line break separates neighbouring profile locations so their text does not
                    // run together into false matches.
                    if (where.length() != 0) where.append('\n');
                    where.append(Inventory.location(this, profile));
                }
                String haystack = (entry.app.label + " " + entry.app.pkg + " " + where).toLowerCase(Locale.ROOT);
                if (!haystack.contains(filter)) continue;
                visible++;
                // A matching app adds one heading row followed by one row for each profile it is
                // cloned into.
                items.add(InventoryList.Item.heading(this, entry));
                for (Inventory.Profile profile : entry.profiles) {
                    items.add(InventoryList.Item.instance(this, entry, profile, false));
                }
            }
            // Unlike the profiles summary, this count covers only the entries that passed the
            // filter.
            status.setText(getString(R.string.filtered_summary,
                    getResources().getQuantityString(R.plurals.cloned_app_count, visible, visible),
                    getString(Settings.systemApps(this)
                            ? R.string.including_system_apps : R.string.system_apps_hidden)));
        }
        // A placeholder row appears when nothing matched: with an empty query it reports that no
        // profiles or cloned apps exist, otherwise that the search found no matches, each with its
        // own help text.
        if (visible == 0) {
            items.add(InventoryList.Item.empty(getString(filter.isEmpty()
                            ? profiles ? R.string.no_profiles : R.string.no_cloned_apps
                            : R.string.no_matches),
                    getString(filter.isEmpty() ? profiles
                            ? R.string.no_profiles_help : R.string.no_cloned_apps_help
                            : R.string.search_help)));
        }
        body.show(items);
    }

    /**
     * Does nothing when no inventory is loaded or there are no profiles. The positive button's
     * listener is replaced once the dialog shows, so wrong input leaves the dialog open with an
     * error instead of closing it.
     */
    private void deleteAll() {
        if (inventory == null || inventory.profiles.isEmpty()) return;
        // Copies the profile list so a later inventory reload cannot change which profiles the
        // pending deletion walks through.
        List<Inventory.Profile> profiles = new ArrayList<>(inventory.profiles);
        LinearLayout confirmation = Ui.column(this);
        confirmation.setPadding(Ui.dp(this, 24), 0, Ui.dp(this, 24), 0);
        confirmation.addView(Ui.text(this, getResources().getQuantityString(
                R.plurals.delete_all_message, profiles.size(), profiles.size()),
                16, R.color.muted, false));
        String token = getString(R.string.delete_token);
        EditText input = Ui.input(this, confirmation,
                getString(R.string.delete_confirmation, token));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(confirmation);
        AlertDialog confirmDialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.delete_all_question)
                .setView(scroll)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete_all, null)
                .create();
        confirmDialog.setOnShowListener(dialog -> confirmDialog.getButton(
                AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    // The typed text must equal the token exactly; nothing is trimmed and case
                    // matters.
                    if (!token.equals(input.getText().toString())) {
                        input.setError(getString(R.string.delete_confirmation_error, token));
                        return;
                    }
                    confirmDialog.dismiss();
                    // Removes profiles one at a time and stops at the first failure, returning -1
                    // with that profile's location and the command output; profiles removed before
                    // the failure stay removed.
                    work(getString(R.string.deleting_profiles), () -> {
                        for (Inventory.Profile profile : profiles) {
                            Shell.Result result = Clones.remove(profile.clone.id, profile.serial);
                            if (!result.ok()) {
                                return new Shell.Result(-1, getString(
                                        R.string.delete_batch_failed,
                                        Inventory.location(this, profile), result.out));
                            }
                        }
                        return new Shell.Result(0, "");
                    }, null);
                }));
        confirmDialog.show();
    }

    private void exportDiagnostics() {
        // Collects the report in the background, then opens the system save dialog for a
        // plain-text file with a suggested name; the result comes back to onActivityResult under
        // REQUEST_EXPORT.
        work(getString(R.string.collecting_diagnostics), () -> {
            pendingReport = Diagnostics.collect(this);
            return new Shell.Result(0, "");
        }, () -> startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TITLE, Diagnostics.fileName()), REQUEST_EXPORT),
                false);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != REQUEST_EXPORT) return;
        if (result == RESULT_OK && data != null && data.getData() != null) {
            String report = pendingReport;
            // The report can be missing when it was lost before the picker returned, for example
            // after the process was restarted.
            if (report == null) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.report_unavailable)
                        .setMessage(R.string.report_unavailable_help)
                        .setPositiveButton(R.string.close, null)
                        .show();
                return;
            }
            try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                // A null stream is turned into an exception so it reaches the same error dialog as
                // a failed write.
                if (out == null) throw new IllegalStateException("No output stream");
                out.write(report.getBytes(StandardCharsets.UTF_8));
                Toast.makeText(this, R.string.diagnostics_saved, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.could_not_save_diagnostics)
                        .setMessage(getString(R.string.error_details, e.toString()))
                        .setPositiveButton(R.string.close, null)
                        .show();
            }
        }
        // Cleared after every export result, including a cancelled picker or a failed write, so an
        // old report is never written on a later export.
        pendingReport = null;
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        return pendingReport;
    }

    /**
     * Writes the active tab plus each page's query and scroll position under the keys onCreate
     * reads back.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("profiles", profiles);
        for (int i = 0; i < pages.length; i++) {
            out.putString("query" + i, searches[i].getText().toString());
            out.putParcelable("position" + i, pages[i].position());
        }
    }
}
