/*
 * Creates one inventory cache per process, which loads through Inventory.load on a new thread. At
 * startup it gives ProfileStart the APK path and turns on dynamic colors.
 */
package com.garvaro.appclone;

import android.app.Application;
import android.content.Context;

import com.google.android.material.color.DynamicColors;

/** Holds the app-wide inventory cache. */
public final class CloneApplication extends Application {
    final InventoryCache inventory = new InventoryCache(() -> Inventory.load(this),
            work -> new Thread(work, "clone-inventory").start());

    static InventoryCache inventory(Context c) {
        // Requires the application context to be a CloneApplication.
        return ((CloneApplication) c.getApplicationContext()).inventory;
    }

    @Override public void onCreate() {
        super.onCreate();
        ProfileStart.apkPath = getApplicationInfo().sourceDir;
        DynamicColors.applyToActivitiesIfAvailable(this);
    }
}
