/*
 * Checks the settings screen's language, after-reboot and shortcut label controls. Each test
 * resets and installs DeviceHost, builds SettingsActivity, and taps a row or option found by its
 * shown text. It then checks both the stored value, read through LocaleManager, BootPolicy or
 * Settings, and the summary or preview text the screen shows.
 */
package com.garvaro.appclone;

import android.app.LocaleManager;
import android.os.LocaleList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings screen's language, reboot and shortcut label controls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.Users.class)
public class SettingsTest {
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    @Before public void setUp() throws Exception {
        DeviceHost.reset();
        DeviceHost.install(RuntimeEnvironment.getApplication());
        // setup takes the activity through create, start and resume, so its views exist before the
        // tests search them.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
    }

    @Test public void languagePickSetsAppLocales() {
        TextView summary = tapSetting(R.string.app_language);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The language dialog lists exactly two choices: the system default and English.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("System default", list.getAdapter().getItem(0));
        assertEquals("English", list.getAdapter().getItem(1));
        // Position 1 is English, so the app's locales become the "en" list.
        list.performItemClick(null, 1, 1);
        assertEquals(LocaleList.forLanguageTags("en"),
                activity.getSystemService(LocaleManager.class).getApplicationLocales());
        // Pausing and resuming lets the screen refresh its summary from the stored locales.
        controller.pause().resume();
        assertEquals("English", summary.getText().toString());
    }

    @Test public void afterRebootChoiceIsSaved() {
        TextView summary = tapSetting(R.string.after_reboot);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class,
                activity.getString(R.string.boot_start)).performClick();
        assertEquals(BootPolicy.START, BootPolicy.get(activity).mode());
        assertEquals(activity.getString(R.string.boot_start), summary.getText().toString());
    }

    @Test public void shortcutLabelSettings() {
        View root = activity.getWindow().getDecorView();
        // A null text matches the first EditText, which is the label format field.
        EditText format = find(root, EditText.class, null);
        TextView preview = find(root, TextView.class, "Preview: 12: Messages");
        // The format field stays hidden until app-name prefixes are turned on.
        assertFalse(format.isShown());
        find(root, TextView.class, activity.getString(R.string.prefix_app_names)).performClick();
        assertTrue(Settings.prefix(activity));
        assertTrue(format.isShown());

        format.setText("{clone}:");
        // The preview fills {clone} with the sample name Work, then adds a space and the app name
        // Messages: "{clone}:" gives "Work: Messages".
        assertEquals("Preview: Work: Messages", preview.getText().toString());
        format.setSelection(format.length());
        // With the cursor at the end, tapping the {id} item inserts it there: "{clone}:" becomes
        // "{clone}:{id}", previewed as "Work:12 Messages" with sample id 12.
        find(root, TextView.class, "{id}").performClick();
        assertEquals("{clone}:{id}", Settings.format(activity));
        assertEquals("Preview: Work:12 Messages", preview.getText().toString());

        find(root, TextView.class, activity.getString(R.string.auto_pin)).performClick();
        assertTrue(Settings.autoPin(activity));
    }

    /** Taps the setting row titled by the string and returns its summary. */
    private TextView tapSetting(int title) {
        TextView text = find(activity.getWindow().getDecorView(), TextView.class, activity.getString(title));
        View row = text;
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        // The summary is the second child of the title's parent.
        return (TextView) ((ViewGroup) text.getParent()).getChildAt(1);
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        for (T found : Inspect.views(view, type))
            if (text == null || ((TextView) found).getText().toString().equals(text)) return found;
        return null;
    }
}
