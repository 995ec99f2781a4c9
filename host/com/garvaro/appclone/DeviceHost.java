package com.garvaro.appclone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, which stands in for Android here: joins the rooted-device
 * stand-in (stubs/device, state in $APPCLONE_DEVICE) to Robolectric's PackageManager and
 * UserManager, as the real platform would see that device.
 */
public final class DeviceHost {
    static final File STATE = new File(System.getenv().getOrDefault("APPCLONE_DEVICE", "/tmp/appclone-device"));

    /** Drops the device's state, so the next command starts again from stubs/device/seed.json. */
    public static void reset() {
        File[] files = STATE.listFiles();
        if (files != null) for (File file : files) file.delete();
        STATE.delete();
    }

    /** The device's current state; its seed while no command has run yet. */
    public static JSONObject state() {
        try {
            File state = new File(STATE, "state.json");
            return new JSONObject(Files.readString((state.exists() ? state : new File("stubs/device/seed.json")).toPath()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, as the app's background work reports back. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs the main user's apps of the device into the PackageManager and names the packaged locales. */
    public static void install(Context context) throws Exception {
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        JSONArray apps = state().getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            PackageInfo info = new PackageInfo();
            info.packageName = app.getString("pkg");
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.nonLocalizedLabel = app.getString("label");
            if (app.getBoolean("system")) info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
            packages.installPackage(info);
            ComponentName activity = new ComponentName(info.packageName, app.getString("activity"));
            packages.addActivityIfNotPresent(activity);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(activity, launcher);
        }
        // Robolectric's package parser does not read android:localeConfig (shared/BUILD-FACTS.md).
        ReflectionHelpers.setField(context.getApplicationInfo(), "localeConfigRes", R.xml._generated_res_locale_config);
    }

    /** Answers each user's serial number from the device, also for profiles created while the app runs. */
    @Implements(UserManager.class)
    public static final class Users extends ShadowUserManager {
        @Implementation
        @Override protected long getSerialNumberForUser(UserHandle user) {
            try {
                JSONArray users = state().getJSONArray("users");
                for (int i = 0; i < users.length(); i++)
                    if (users.getJSONObject(i).getInt("id") == user.getIdentifier())
                        return users.getJSONObject(i).getLong("serial");
            } catch (Exception ignored) {
            }
            return -1;
        }
    }

    private DeviceHost() {}
}
