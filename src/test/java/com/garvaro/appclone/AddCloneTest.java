/*
 * Drives the clone-adding flows of MainActivity and CloneDetailActivity through their add buttons,
 * pickers and dialogs under Robolectric. It checks each result both on screen and in the JSON
 * state that DeviceHost keeps. Each test waits with DeviceHost.await for background work to
 * surface before asserting. The helpers share one implicit piece of state, the dialog ShadowDialog
 * saw last, so inDialog, offered, pick and button always act on whichever dialog opened most
 * recently.
 */
package com.garvaro.appclone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The add flows through the app's own buttons and dialogs, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.Users.class, qualifiers = "h2000dp")
public class AddCloneTest {
    /**
     * Runs before every test so each starts from the same users and packages; reset comes first so
     * install works on a cleared state rather than on what an earlier test left behind.
     */
    @Before public void device() throws Exception {
        DeviceHost.reset();
        DeviceHost.install(RuntimeEnvironment.getApplication());
    }

    /** Name Work, 2, numbered gives Work-1 and Work-2 beside the unnumbered Work; an empty name is refused. */
    @Test public void newProfileButtonCreatesNumberedProfiles() throws Exception {
        MainActivity activity = main();
        // Moves the pager to its second page without animation, so that add() clicks the button
        // whose dialog has the name field, count field and checkbox used below.
        Inspect.views(activity.getWindow().getDecorView(), ViewPager.class).get(0).setCurrentItem(1, false);
        add(activity);
        List<EditText> fields = inDialog(EditText.class);
        // An empty name must be refused in place: the positive button leaves the dialog showing,
        // puts an error on the field and adds no user.
        fields.get(0).setText("");
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(fields.get(0).getError());
        assertEquals(List.of("Owner", "Work"), names());
        // The second field is the count and the checkbox asks for numbering, so base Work with
        // count 2 yields Work-1 and Work-2, because the existing Work carries no numeric suffix.
        fields.get(0).setText("Work");
        fields.get(1).setText("2");
        inDialog(CheckBox.class).get(0).setChecked(true);
        button(DialogInterface.BUTTON_POSITIVE);
        // Profiles are created off the main thread, so the test waits until the last new name is
        // on screen before reading the stored users.
        DeviceHost.await(() -> Inspect.texts(activity.body).contains("Work-2"));
        assertEquals(List.of("Owner", "Work", "Work-1", "Work-2"), names());
        assertTrue(Inspect.texts(activity.body).contains("Work-1"));
    }

    /** Pick Maps (system and own apps not offered), then Work; it is installed, listed and auto-pinned. */
    @Test public void addCloneAppButtonClonesIntoPickedProfile() throws Exception {
        // Auto-pin is set before the activity is built, so the clone made below is expected to
        // come with exactly one pinned shortcut.
        Settings.autoPin(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = main();
        add(activity);
        // The app list loads asynchronously, so the picker may open before its ListView exists.
        DeviceHost.await(() -> !inDialog(ListView.class).isEmpty());
        assertEquals(List.of("Chat", "Maps", "Notes"), offered());
        pick("Maps");
        // The second picker labels existing profiles as name plus user id and ends with New
        // profile; picking Work installs straight away, with no confirmation step.
        assertEquals(List.of("Work (user 10)", "New profile"), offered());
        pick("Work (user 10)");
        DeviceHost.await(() -> Inspect.texts(activity.body).contains("Maps"));
        assertTrue(packages(10).contains("com.example.maps"));
        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        // The shortcut id joins the user id and the package: user 10 and com.example.maps give
        // clone-10-com.example.maps.
        assertEquals("clone-10-com.example.maps", pinned.get(0).getId());
    }

    /** The profile screen's add button offers only apps the profile lacks, and adds the confirmed one. */
    @Test public void profileScreenAddsAppToThatProfile() throws Exception {
        // The profile screen is opened for user 10 with serial 10, the same extras the row menu
        // sends when it opens a profile.
        CloneDetailActivity activity = Robolectric.buildActivity(CloneDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CloneDetailActivity.class)
                        .putExtra("id", 10).putExtra("serial", 10L)).setup().get();
        DeviceHost.await(() -> activity.inventory != null);
        add(activity);
        DeviceHost.await(() -> !inDialog(ListView.class).isEmpty());
        // Profile 10 already holds Chat and Notes from the installed state, so of the three apps
        // the main picker offers, only Maps remains.
        assertEquals(List.of("Maps"), offered());
        pick("Maps");
        // Unlike the main screen's flow, picking here opens a confirmation dialog that must be
        // accepted before anything is installed.
        assertTrue(Inspect.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Add clone?"));
        button(DialogInterface.BUTTON_POSITIVE);
        DeviceHost.await(() -> Inspect.texts(activity.body).contains("Maps"));
        assertTrue(packages(10).contains("com.example.maps"));
    }

    /** Another clone of Chat goes to a new profile made from the picker, which then holds Chat. */
    @Test public void anotherCloneGoesToNewProfile() throws Exception {
        MainActivity activity = main();
        // Calls chooseProfile directly with Chat, skipping the app picker; Work already holds Chat
        // and is the only clone profile, so New profile is the only choice.
        AddClone.chooseProfile(activity, activity.inventory.app("com.example.chat").app);
        assertEquals(List.of("New profile"), offered());
        pick("New profile");
        // Accepts the new-profile dialog with its prefilled values, which produce a profile named
        // Clone that gets user id 11.
        button(DialogInterface.BUTTON_POSITIVE);
        DeviceHost.await(() -> Inspect.texts(activity.body).contains("Clone"));
        assertEquals(List.of("Owner", "Work", "Clone"), names());
        assertTrue(packages(11).contains("com.example.chat"));
    }

    /**
     * The activity fills its inventory in the background, so callers only get it back once
     * inventory is set.
     */
    private static MainActivity main() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceHost.await(() -> activity.inventory != null);
        return activity;
    }

    /**
     * Clicks the first extended floating action button in the tree, so the pager page that is
     * selected decides which add flow runs.
     */
    private static void add(Activity activity) {
        Inspect.views(activity.getWindow().getDecorView(), ExtendedFloatingActionButton.class).get(0).performClick();
    }

    /** Clicks a button of the latest dialog once its show listeners ran, and lets the click's work post. */
    private static void button(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> List<T> inDialog(Class<T> type) {
        return Inspect.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type);
    }

    /** The labels the latest picker offers (first line of each item). */
    private static List<String> offered() {
        ListView list = inDialog(ListView.class).get(0);
        List<String> items = new ArrayList<>();
        // Items may carry more lines after the label, so only the text before the first newline is
        // kept; for example, an item reading Work (user 10) followed by a second line yields Work
        // (user 10).
        for (int i = 0; i < list.getCount(); i++) items.add(list.getItemAtPosition(i).toString().split("\n")[0]);
        return items;
    }

    private static void pick(String label) {
        ListView list = inDialog(ListView.class).get(0);
        // The position comes from offered(), which reads the same ListView in the same order, so
        // it lines up with the adapter.
        int position = offered().indexOf(label);
        list.performItemClick(null, position, position);
    }

    private static List<String> names() throws Exception {
        List<String> names = new ArrayList<>();
        // Names are read in the order the device state stores its users, so assertions on names()
        // also check that order.
        JSONArray users = DeviceHost.state().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) names.add(users.getJSONObject(i).getString("name"));
        return names;
    }

    private static String packages(int id) throws Exception {
        // Returns the package array as JSON text, so callers test membership with a substring
        // match rather than element by element.
        return Inspect.user(id).getJSONArray("packages").toString();
    }
}
