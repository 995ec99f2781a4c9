/*
 * Drives MainActivity under Robolectric and records each screen it reaches. DeviceHost.install
 * fills the PackageManager before the activity is built, so the first app query already sees the
 * device's apps. The test then waits for the inventory, captures the apps page, switches the
 * ViewPager to page 1, captures it, fires toolbar menu item 1 and builds SettingsActivity from the
 * intent that action started. show renders each screen to target/start-<page>.png and prints its
 * visible texts.
 */
package com.garvaro.appclone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: runs the real app under Robolectric, its host here, against the rooted-device stand-in,
 * shows the apps page, the profiles page and the settings screen, writes a screenshot of each under
 * target/ and prints their visible texts. Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.Users.class, qualifiers = "w400dp-h760dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test public void start() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The inventory is set by background work that reports through the main looper, so await
        // idles that looper until the field is non-null, failing after 30 seconds.
        DeviceHost.await(() -> activity.inventory != null);
        show(activity, "apps");
        Inspect.views(activity.getWindow().getDecorView(), ViewPager.class).get(0).setCurrentItem(1, false);
        // Because the condition already holds, await skips its loop and idles the main looper
        // once, which flushes the page switch before the capture.
        DeviceHost.await(() -> true);
        show(activity, "profiles");
        Inspect.views(activity.getWindow().getDecorView(), MaterialToolbar.class).get(0)
                .getMenu().performIdentifierAction(1, 0);
        // Robolectric records the intent that the menu action started, and it becomes the settings
        // activity's launch intent.
        Intent settings = Shadows.shadowOf(activity).getNextStartedActivity();
        show(Robolectric.buildActivity(SettingsActivity.class, settings).setup().get(), "settings");
    }

    private static void show(Activity activity, String page) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // target/ must already exist, as it does under Maven; otherwise FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/start-" + page + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + page + " page (target/start-" + page + ".png)");
        // getGlobalVisibleRect returns false for a view clipped wholly out of the window, so texts
        // on the pager's off-screen page are not printed.
        for (TextView text : Inspect.views(root, TextView.class))
            if (text.getGlobalVisibleRect(new Rect()) && text.getText().length() > 0)
                System.out.println(text.getText());
    }
}
