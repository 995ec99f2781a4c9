package com.garvaro.appclone;

import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

import java.util.List;

/** Launcher access for apps installed in a profile. */
final class CloneApps {
    private CloneApps() {}

    static final class Target {
        final int userId;
        final String name;
        final Apps.App app;
        final long serial;

        Target(int userId, String name, Apps.App app, long serial) {
            this.userId = userId;
            this.name = name;
            this.app = app;
            this.serial = serial;
        }
    }

    // Builds the handle from the user's base UID; the bound keeps userId * 100000 within int range.
    static UserHandle userHandle(int userId) {
        // 21474 * 100000 = 2147400000 still fits in int, while 21475 would pass Integer.MAX_VALUE.
        if (userId < 0 || userId > 21474) return null;
        return UserHandle.getUserHandleForUid(userId * 100000);
    }

    /** Draws the badged launcher icon of a package in the given user, or returns null. */
    static Bitmap icon(Context c, String pkg, int userId) {
        UserHandle user = userHandle(userId);
        if (user == null) return null;
        LauncherApps apps = c.getSystemService(LauncherApps.class);
        if (apps == null) return null;
        try {
            List<LauncherActivityInfo> activities = apps.getActivityList(pkg, user);
            // A package with no launcher activity in that user has no icon.
            if (activities.isEmpty()) return null;
            int size = c.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
            Bitmap bitmap = Bitmap.createBitmap(
                    size, size, Bitmap.Config.ARGB_8888);
            // Density 0 requests the default density. The badged icon carries the profile badge.
            Drawable icon = activities.get(0).getBadgedIcon(0);
            icon.setBounds(0, 0, size, size);
            icon.draw(new Canvas(bitmap));
            return bitmap;
        } catch (RuntimeException e) { return null; }
    }
}
