/*
 * Creates pinned home-screen shortcuts that launch an app in a given user profile through
 * LaunchActivity. label chooses the shortcut text from the prefix setting and format, pin gathers
 * an icon, that label and the launch intent and asks ShortcutManager to pin them, and intent
 * carries the package, user, serial, activity and label to LaunchActivity.
 */
package com.garvaro.appclone;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.widget.Toast;

final class Shortcuts {
    static String label(Context c, CloneApps.Target t) {
        if (!Settings.prefix(c)) return t.app.label;
        String s = Labels.format(Settings.format(c), t.userId, t.app.label, t.name);
        // A blank formatted label falls back to the package name.
        return s == null || s.trim().isEmpty() ? t.app.pkg : s;
    }

    static void pin(Context c, CloneApps.Target t) {
        var manager = (ShortcutManager) c.getSystemService(Context.SHORTCUT_SERVICE);
        // Shows a toast and stops when there is no shortcut service or the launcher cannot pin.
        if (manager == null || !manager.isRequestPinShortcutSupported()) {
            Toast.makeText(c, R.string.cannot_pin_shortcuts, Toast.LENGTH_SHORT).show();
            return;
        }
        var icon = CloneApps.icon(c, t.app.pkg, t.userId);
        // Fall back to the installed app's own icon, drawn at 96x96.
        if (icon == null) try {
            Drawable drawable = c.getPackageManager().getApplicationIcon(
                    c.getPackageManager().getApplicationInfo(t.app.pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES));
            icon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, 96, 96); drawable.draw(new Canvas(icon));
        } catch (PackageManager.NameNotFoundException e) {
            // Without any icon the shortcut is not requested at all.
            Toast.makeText(c, R.string.app_icon_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        var label = label(c, t);
        var intent = intent(c, t, label);
        // The id joins user id and package, so user 10 and package com.x give "clone-10-com.x";
        // the long label appends the profile name after a middle dot.
        manager.requestPinShortcut(new ShortcutInfo.Builder(c, "clone-" + t.userId + "-" + t.app.pkg)
                .setShortLabel(label).setLongLabel(label + " \u00b7 " + t.name)
                .setIcon(Icon.createWithBitmap(icon)).setIntent(intent).build(), null);
    }

    static Intent intent(Context c, CloneApps.Target t, String label) {
        return new Intent(c, LaunchActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra(LaunchActivity.EXTRA_PKG, t.app.pkg)
                .putExtra(LaunchActivity.EXTRA_USER, t.userId)
                .putExtra(LaunchActivity.EXTRA_SERIAL, t.serial)
                .putExtra(LaunchActivity.EXTRA_ACTIVITY, t.app.activity)
                .putExtra(LaunchActivity.EXTRA_LABEL, label);
    }

    private Shortcuts() {}
}
