/*
 * Lists the languages the app package declares and lets the user choose one for this app.
 * supported() reads them through LocaleConfig and sorts them; show() puts them after a
 * system-language entry in a single-choice dialog and hands the choice to LocaleManager, and
 * current() gives a label for the active choice. Runtime failures in show(), in supported(), or
 * while applying a choice end in a dialog saying language settings are unavailable.
 */
package com.garvaro.appclone;

import android.app.LocaleConfig;
import android.app.LocaleManager;
import android.content.Context;
import android.os.LocaleList;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Shows packaged languages and delegates persistence to the platform LocaleManager. */
final class LanguagePicker {
    static List<Locale> supported(Context c) {
        LocaleConfig config = new LocaleConfig(c);
        LocaleList tags = config.getSupportedLocales();
        // Throws instead of returning an empty list; show() catches this and shows the failure
        // dialog.
        if (config.getStatus() != LocaleConfig.STATUS_SUCCESS
                || tags == null || tags.isEmpty())
            throw new IllegalStateException("Packaged language list unavailable");
        List<Locale> locales = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) locales.add(tags.get(i));
        Collator collator = Collator.getInstance(c.getResources().getConfiguration().getLocales().get(0));
        // Each locale is named in its own language, e.g. German as "Deutsch", and ordered by a
        // collator for the first UI locale.
        locales.sort((a, b) -> collator.compare(a.getDisplayName(a), b.getDisplayName(b)));
        return locales;
    }

    static String current(Context c) {
        try {
            LocaleList locales = c.getSystemService(LocaleManager.class).getApplicationLocales();
            // An empty app locale list means the app follows the system language.
            return locales.isEmpty() ? c.getString(R.string.system_language)
                    : locales.get(0).getDisplayName(locales.get(0));
        } catch (RuntimeException e) {
            return c.getString(R.string.language_settings_unavailable);
        }
    }

    static void show(Context c) {
        try {
            List<Locale> locales = supported(c);
            LocaleManager manager = c.getSystemService(LocaleManager.class);
            LocaleList current = manager.getApplicationLocales();
            Locale first = current.isEmpty() ? null : current.get(0);
            String[] names = new String[locales.size() + 1]; names[0] = c.getString(R.string.system_language);
            // -1 leaves no entry checked when the app language is set but is not one of the
            // packaged locales.
            int selected = current.isEmpty() ? 0 : -1;
            for (int i = 0; i < locales.size(); i++) {
                names[i + 1] = locales.get(i).getDisplayName(locales.get(i));
                if (locales.get(i).equals(first)) selected = i + 1;
            }
            TextView helper = Ui.text(c, c.getString(R.string.app_language_help), 14, R.color.muted, false);
            int side = Ui.dp(c, 24), vertical = Ui.dp(c, 8);
            helper.setPadding(side, vertical, side, vertical);
            new MaterialAlertDialogBuilder(c).setTitle(R.string.app_language).setView(helper)
                    .setSingleChoiceItems(names, selected, (d, item) -> {
                try {
                    // Index 0 is the system language; the rest map to the packaged locales.
                    manager.setApplicationLocales(item == 0 ? LocaleList.getEmptyLocaleList()
                            : new LocaleList(locales.get(item - 1)));
                    // The dialog closes only after the platform call returns; on failure it stays
                    // open behind the failure dialog.
                    d.dismiss();
                } catch (RuntimeException e) { failure(c); }
            }).setNegativeButton(R.string.cancel, null).show();
        } catch (RuntimeException e) {
            failure(c);
        }
    }

    private static void failure(Context c) {
        new MaterialAlertDialogBuilder(c).setTitle(R.string.app_language)
                .setMessage(R.string.language_settings_unavailable)
                .setPositiveButton(R.string.close, null).show();
    }

    private LanguagePicker() {}
}
