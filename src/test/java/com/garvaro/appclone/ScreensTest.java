/*
 * Drives MainActivity, CloneDetailActivity and their dialogs against the DeviceHost device. Each
 * test resets DeviceHost and installs it into the app, builds a screen with Robolectric, and waits
 * with DeviceHost.await until the screen's inventory is loaded. It then acts through search
 * fields, toolbar menu item ids and dialog buttons, and checks what the screen shows as well as
 * the device state read through Inspect. The private texts helper joins the visible, non-empty
 * TextView texts, one per line, so a whole row can be matched as a substring.
 */
package com.garvaro.appclone;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens' jobs through the app against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.Users.class, qualifiers = "w400dp-h1000dp")
public class ScreensTest {
    @Before public void device() throws Exception {
        // Resetting before installing gives every test the same starting users and apps.
        DeviceHost.reset();
        DeviceHost.install(RuntimeEnvironment.getApplication());
    }

    @Test public void appsPageGroupsSearchesAndShowsSystemApps() throws Exception {
        // Installs Chrome into profile 10 before the screen opens; it stays hidden until system
        // apps are shown.
        Shell.root("pm install-existing --user 10 com.android.chrome");
        ActivityController<MainActivity> screen = main();
        MainActivity main = screen.get();
        String rows = texts(main.body);
        // A row reads label, package, clone count, then the profile's name and its id and state.
        assertTrue(rows, rows.contains("Chat\ncom.example.chat\n1 clone\nWork\nUser 10 · Running\n"));
        assertTrue(rows, rows.contains("Notes\n") && !rows.contains("Chrome") && !rows.contains("Maps"));
        EditText search = find(main.body.header, EditText.class);
        search.setText("work");
        // The always-true condition only lets pending work, such as the search filter, run before
        // the rows are read.
        DeviceHost.await(() -> true);
        // "work" matches the profile name, so both apps that have a clone in Work still show.
        assertTrue(texts(main.body).contains("Chat\n") && texts(main.body).contains("Notes\n"));
        search.setText("owner");
        DeviceHost.await(() -> true);
        assertFalse(texts(main.body).contains("Chat\n"));
        search.setText("");
        // Menu item 2 shows system apps, so Chrome, installed in profile 10 above, appears with
        // its clone.
        menu(main, 2);
        DeviceHost.await(() -> true);
        assertTrue(texts(main.body).contains("Chrome\ncom.android.chrome\n1 clone\nWork\n"));
        // Hidden again on the profile screen: back on the apps page, they are hidden there too.
        menu(detail(10).get(), 2);
        // Pausing and resuming makes the apps page read the setting again after the profile screen
        // changed it.
        screen.pause().resume();
        DeviceHost.await(() -> true);
        assertFalse(texts(main.body).contains("Chrome\n"));
    }

    @Test public void profilesPageShowsStateAndCountAndSearchesById() throws Exception {
        MainActivity main = main().get();
        // Page index 1 of the pager is the profiles page.
        find(main.getWindow().getDecorView(), ViewPager.class).setCurrentItem(1, false);
        DeviceHost.await(() -> true);
        // "2 apps" counts Chat and Notes in profile 10.
        assertTrue(texts(main.body), texts(main.body).contains("Work\nUser 10 · Running · 2 apps\n"));
        EditText search = find(main.body.header, EditText.class);
        // Searching "11" hides Work, whose id is 10; searching "10" finds it again.
        search.setText("11");
        DeviceHost.await(() -> true);
        assertFalse(texts(main.body).contains("Work\n"));
        search.setText("10");
        DeviceHost.await(() -> true);
        assertTrue(texts(main.body).contains("Work\n"));
    }

    @Test public void profileScreenShowsAppsOrUnavailable() throws Exception {
        CloneDetailActivity work = detail(10).get();
        String rows = texts(work.body);
        assertTrue(rows, rows.contains("User 10 · Running · 2 apps") && rows.contains("Chat\n") && rows.contains("Notes\n"));
        // The intent names id 10 with serial 99, which differs from profile 10's own, so the
        // screen shows the unavailable text and none of the apps.
        String replaced = texts(detail(99).get().body);
        assertTrue(replaced, replaced.contains(work.getString(R.string.profile_unavailable)) && !replaced.contains("Chat"));
    }

    @Test public void renameRefusesNewlinesAndRenamesOnTheDevice() throws Exception {
        MainActivity main = main().get();
        ProfileControls.rename(main, main.inventory.profile(10));
        AlertDialog dialog = dialog();
        EditText field = find(dialog.getWindow().getDecorView(), EditText.class);
        // A name with a newline is refused: the field shows an error, the dialog stays open and
        // the device keeps "Work".
        field.setText("Work\nHome");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(field.getError());
        assertTrue(dialog.isShowing());
        assertEquals("Work", Inspect.user(10).getString("name"));
        field.setText("Home");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the reloaded inventory shows the new name before checking the device.
        DeviceHost.await(() -> main.inventory.profile(10).clone.name.equals("Home"));
        assertEquals("Home", Inspect.user(10).getString("name"));
    }

    /** From the profile screen, turned while deleting: that screen still closes once the profile is gone. */
    @Test public void removeDeletesTheProfile() throws Exception {
        ActivityController<CloneDetailActivity> screen = detail(10);
        // Menu item 3 opens the delete confirmation.
        menu(screen.get(), 3);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Configuration turned = new Configuration(screen.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change recreates the activity, so screen.get() afterwards returns the
        // new instance, and that one must still finish.
        screen.configurationChange(turned);
        DeviceHost.await(() -> screen.get().isFinishing());
        assertNull(Inspect.user(10));
    }

    @Test public void deleteAllNeedsTheTokenThenRemovesEveryClone() throws Exception {
        // Adds a second clone, giving three users: 0, 10 and the new one.
        Shell.root("pm create-user --profileOf 0 --user-type android.os.usertype.profile.CLONE Home");
        MainActivity main = main().get();
        menu(main, 5);
        AlertDialog dialog = dialog();
        EditText token = find(dialog.getWindow().getDecorView(), EditText.class);
        // "delete" does not match the token string, so the dialog stays open with an error and no
        // user is removed.
        token.setText("delete");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing() && token.getError() != null);
        assertEquals(3, DeviceHost.state().getJSONArray("users").length());
        token.setText(main.getString(R.string.delete_token));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DeviceHost.await(() -> main.inventory.profiles.isEmpty());
        // Only user 0 remains once every clone is removed.
        assertEquals(1, DeviceHost.state().getJSONArray("users").length());
    }

    @Test public void exportWritesTheReportToThePickedDocument() throws Exception {
        MainActivity main = main().get();
        menu(main, 4);
        // Menu item 4 starts a document picker for the report.
        DeviceHost.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        File file = File.createTempFile("report", ".txt");
        file.deleteOnExit();
        // Answers the picker with a temporary file, which the app then writes the report to.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        String report = Files.readString(file.toPath());
        assertTrue(report, report.startsWith("App Clone diagnostics") && report.contains("\nApp: 1.0 (1)\n")
                && report.contains("id=10, name=Work"));
    }

    private static ActivityController<MainActivity> main() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the first inventory load, so tests can read rows and inventory right away.
        DeviceHost.await(() -> main.get().inventory != null);
        return main;
    }

    private static ActivityController<CloneDetailActivity> detail(long serial) throws Exception {
        ActivityController<CloneDetailActivity> detail = Robolectric.buildActivity(CloneDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CloneDetailActivity.class)
                .putExtra("id", 10).putExtra("serial", serial)).setup();
        DeviceHost.await(() -> detail.get().inventory != null);
        return detail;
    }

    /** Taps the screen's toolbar menu item as a user would. */
    private static void menu(Activity screen, int id) {
        find(screen.getWindow().getDecorView(), MaterialToolbar.class).getMenu().performIdentifierAction(id, 0);
    }

    /** The latest dialog, once its show listener has run. */
    private static AlertDialog dialog() throws Exception {
        DeviceHost.await(() -> true);
        // The cast holds because every dialog these tests open is an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The texts shown under the view, one a line, in layout order. */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        for (TextView text : Inspect.views(view, TextView.class))
            if (text.isShown() && text.getText().length() > 0) out.append(text.getText()).append('\n');
        return out.toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Returns the first match in layout order and throws IndexOutOfBoundsException when there
        // is none.
        return Inspect.views(view, type).get(0);
    }
}
