/*
 * Reads and writes the app's private "shortcuts" preferences: whether system apps are shown, label
 * prefixing, the label format and automatic pinning. Each getter has a setter overload, and each
 * getter falls back to a default while nothing is saved.
 */
package com.garvaro.appclone;

import android.content.Context;
import android.content.SharedPreferences;

final class Settings {
    private static final String NAME = "shortcuts";
    private static final String PREFIX = "prefix";
    private static final String FORMAT = "format";
    private static final String AUTO_PIN = "auto_pin";

    static boolean systemApps(Context context) {
        // The "system_apps" key is written inline, so both overloads must use the same spelling.
        return get(context).getBoolean("system_apps", false);
    }

    static void systemApps(Context context, boolean enabled) {
        get(context).edit().putBoolean("system_apps", enabled).apply();
    }

    /**
     * Every accessor opens the file by the same name. Android shares one instance per name in a
     * process, so a read right after apply() already sees the new value.
     */
    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    static boolean prefix(Context context) {
        return get(context).getBoolean(PREFIX, false);
    }

    static void prefix(Context context, boolean enabled) {
        get(context).edit().putBoolean(PREFIX, enabled).apply();
    }

    static String format(Context context) {
        // Labels.DEFAULT_FORMAT is returned until a format is saved. Setters use apply(), so the
        // write to disk is asynchronous.
        return get(context).getString(FORMAT, Labels.DEFAULT_FORMAT);
    }

    static void format(Context context, String format) {
        get(context).edit().putString(FORMAT, format).apply();
    }

    static boolean autoPin(Context context) {
        return get(context).getBoolean(AUTO_PIN, false);
    }

    static void autoPin(Context context, boolean enabled) {
        get(context).edit().putBoolean(AUTO_PIN, enabled).apply();
    }

    private Settings() {}
}
