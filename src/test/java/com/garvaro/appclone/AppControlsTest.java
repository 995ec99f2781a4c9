/*
 * Exercises a cloned app's controls: the row's open button and more menu, pinned shortcuts,
 * starting and stopping a profile through AppControls.power, and the clone list on
 * AppDetailActivity. Intents the activity starts are taken from its shadow and replayed into
 * LaunchActivity. Their effect is judged by the last lines of DeviceHost's logcat.txt and by its
 * JSON state. View lookups only accept shown views, so copies of a view on pages that are not
 * visible are passed over.
 */
package com.garvaro.appclone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** A cloned app's row, its menu and shortcut, launching, profile power, app details. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.Users.class)
public class AppControlsTest {
    /**
     * The am start line expected for Chat's main activity in user 10, matched as a substring of
     * the last log line.
     */
    private static final String CHAT = "START u10 {cmp=com.example.chat/com.example.chat.ChatActivity}";

    @Before public void device() throws Exception {
        DeviceHost.reset();
        DeviceHost.install(RuntimeEnvironment.getApplication());
    }

    /** The open button launches the app in user 10, starting the stopped profile first. */
    @Test public void openButtonLaunchesInProfile() throws Exception {
        MainActivity main = main();
        // The open button's intent must aim at LaunchActivity; launch() runs it and waits until
        // that activity finishes.
        launch(click(main, R.id.open_clone));
        assertTrue(logcat(1).contains(CHAT));
        // Stops user 10 behind the app's back, so the next open has to start and unlock the
        // profile first; that report is the second-to-last log line and the launch is the last.
        Shell.root("am stop-user -w -f 10");
        launch(click(main, R.id.open_clone));
        assertTrue(logcat(2).endsWith("Started and unlocked user 10"));
        assertTrue(logcat(1).contains(CHAT));
        // am's "Starting:" line names the component; an activity named with "Error" still opens.
        String error = "com.example.chat.ErrorReportActivity";
        // Rewrites the saved state so Chat's activity carries the error-named class, then builds a
        // shortcut intent for it directly instead of going through the screen.
        Files.writeString(new File(DeviceHost.STATE, "state.json").toPath(),
                DeviceHost.state().toString().replace("com.example.chat.ChatActivity", error));
        launch(Shortcuts.intent(main, new CloneApps.Target(10, "Work",
                new Apps.App("Chat", "com.example.chat", error), 10), "Chat"));
        assertTrue(logcat(1).contains(error));
    }

    /** Stopping a running profile asks first; starting a stopped one does not. */
    @Test public void powerStopsAfterAskingAndStartsAtOnce() throws Exception {
        MainActivity main = main();
        // User 10 starts out running, so power must show the stop question and stop nothing until
        // it is confirmed.
        AppControls.power(main, main.inventory.profile(10));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.stop_profile_question),
                ((TextView) ask.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Stopping runs in the background, so the test waits for the inventory to report the
        // profile as stopped before checking the stored state.
        DeviceHost.await(() -> !main.inventory.profile(10).clone.running);
        assertFalse(Inspect.user(10).getBoolean("running"));
        // The second call finds the profile stopped and starts it with no dialog; unlocked is
        // checked because starting alone is not enough to launch apps.
        AppControls.power(main, main.inventory.profile(10));
        DeviceHost.await(() -> main.inventory.profile(10).clone.running);
        assertTrue(Inspect.user(10).getBoolean("unlocked"));
    }

    /** The row menu pins a shortcut that launches the clone, and opens the profile. */
    @Test public void rowMenuPinsShortcutAndViewsProfile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With the prefix setting on and the format set to {clone} {name}, the short label comes
        // out as Work Chat.
        Settings.prefix(app, true);
        Settings.format(app, "{clone} {name}");
        MainActivity main = main();
        menu(main, R.string.pin_shortcut);
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Work Chat", pinned.get(0).getShortLabel().toString());
        Intent shortcut = pinned.get(0).getIntent(), row = click(main, R.id.open_clone);
        // Every extra the open button sends must be present with the same value on the shortcut,
        // so both launch the clone the same way; extras that only the shortcut carries are not
        // checked.
        for (String key : row.getExtras().keySet())
            assertEquals(key, row.getExtras().get(key), shortcut.getExtras().get(key));
        launch(shortcut);
        assertTrue(logcat(1).contains(CHAT));

        menu(main, R.string.view_profile);
        // View profile must start CloneDetailActivity with both the user id and the serial, id 10
        // and serial 10 here.
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(CloneDetailActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(10, profile.getIntExtra("id", -1));
        assertEquals(10L, profile.getLongExtra("serial", -1));
    }

    /** One INSTANCE row per profile holding the app, and no_app_clones for an app held nowhere. */
    @Test public void appDetailsListsClones() throws Exception {
        AppDetailActivity chat = details("com.example.chat");
        // Position 1 is the single instance row, so a count of 2 leaves one item besides it at
        // position 0.
        assertEquals(2, chat.body.getAdapter().getItemCount());
        assertEquals(InventoryList.INSTANCE, chat.body.getAdapter().getItemViewType(1));
        assertTrue(Inspect.texts(chat.body).contains("Work"));
        assertEquals(chat.getResources().getQuantityString(R.plurals.clone_count, 1, 1), chat.status.getText().toString());
        AppDetailActivity maps = details("com.example.maps");
        // Maps is held by no profile, so the row after position 0 is the empty-state row rather
        // than an instance row.
        assertEquals(InventoryList.EMPTY, maps.body.getAdapter().getItemViewType(1));
        assertTrue(Inspect.texts(maps.body).contains(maps.getString(R.string.no_app_clones)));
    }

    private static MainActivity main() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Rows appear only after the inventory loads, so the test also waits for a visible open
        // button.
        DeviceHost.await(() -> main.inventory != null && find(main.getWindow().getDecorView(), R.id.open_clone) != null);
        return main;
    }

    private static AppDetailActivity details(String pkg) throws Exception {
        AppDetailActivity a = Robolectric.buildActivity(AppDetailActivity.class,
                new Intent().putExtra("pkg", pkg)).setup().get();
        DeviceHost.await(() -> a.inventory != null);
        return a;
    }

    /** Clicks the first visible view with the id and returns the activity it started. */
    private static Intent click(Activity a, int id) {
        find(a.getWindow().getDecorView(), id).performClick();
        // getNextStartedActivity removes the intent it returns, so each click's intent is read
        // exactly once.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Opens the first app row's more menu and clicks the item titled with text. */
    private static void menu(MainActivity main, int text) throws Exception {
        // The more button is looked up inside the parent of the first visible open button, so it
        // belongs to that same first row.
        View more = ((ViewGroup) find(main.getWindow().getDecorView(), R.id.open_clone).getParent())
                .findViewById(R.id.row_actions);
        more.performClick();
        // The condition is already true; the call only lets await run pending work so the popup
        // exists before it is read.
        DeviceHost.await(() -> true);
        ListView items = (ListView) find(shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView(), ListView.class);
        // Clicks every item whose text equals the string; the loop has no break.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(main.getString(text)))
                items.performItemClick(null, i, i);
    }

    /** Runs LaunchActivity with the intent until it finishes. */
    private static void launch(Intent intent) throws Exception {
        // Only LaunchActivity intents are accepted, so a click that started a different screen
        // fails here instead of being run.
        assertEquals(LaunchActivity.class.getName(), intent.getComponent().getClassName());
        Activity launch = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        DeviceHost.await(launch::isFinishing);
    }

    /** The device's log line n from the end. */
    private static String logcat(int n) throws Exception {
        List<String> lines = Files.readAllLines(new File(DeviceHost.STATE, "logcat.txt").toPath());
        // n counts from the end: 1 is the last line and 2 the one before it.
        return lines.get(lines.size() - n);
    }

    /** The first shown view under view that is of the class or has the id, or null. */
    private static View find(View view, Object what) {
        for (View found : Inspect.views(view, View.class))
            if (found.isShown() && (what instanceof Class<?> c ? c.isInstance(found) : found.getId() == (int) what))
                return found;
        return null;
    }
}
