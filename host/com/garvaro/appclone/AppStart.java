package com.garvaro.appclone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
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
        DeviceHost.await(() -> activity.inventory != null);
        show(activity, "apps");
        ((ViewPager) find(activity.getWindow().getDecorView(), ViewPager.class)).setCurrentItem(1, false);
        DeviceHost.await(() -> true);
        show(activity, "profiles");
        ((MaterialToolbar) find(activity.getWindow().getDecorView(), MaterialToolbar.class))
                .getMenu().performIdentifierAction(1, 0);
        Intent settings = Shadows.shadowOf(activity).getNextStartedActivity();
        show(Robolectric.buildActivity(SettingsActivity.class, settings).setup().get(), "settings");
    }

    private static void show(Activity activity, String page) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start-" + page + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + page + " page (target/start-" + page + ".png)");
        print(root);
    }

    private static void print(View view) {
        if (view instanceof TextView text && view.getGlobalVisibleRect(new Rect()) && text.getText().length() > 0)
            System.out.println(text.getText());
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
