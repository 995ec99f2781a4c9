/*
 * Builds the settings screen in code: language and after-reboot rows that open pickers, a
 * shortcut-label section (prefix switch, format field, token chips, live preview), an auto-pin
 * switch and an about section. Each control writes straight to Settings or BootPolicy as it
 * changes, so there is no save step. Views get their stored values before any listener is
 * attached, so filling them in does not write anything back. updateEnabled then syncs the format
 * section with the prefix switch, and onResume re-reads both summaries whenever the screen
 * returns.
 */
package com.garvaro.appclone;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.radiobutton.MaterialRadioButton;

public final class SettingsActivity extends AppCompatActivity {
    private MaterialSwitch prefix;
    private LinearLayout formatFields;
    private TextView languageSummary, bootSummary;
    private EditText format;
    private TextView preview;
    private ChipGroup tokenRow;

    @Override protected void onCreate(Bundle state) {
        // page is the outer column holding the toolbar and the scroll area; root is the scrolled
        // content column.
        super.onCreate(state); var page = Ui.column(this);
        Ui.applyInsets(page, 0, 0, 0, 0); Ui.toolbar(this, page, getString(R.string.settings), true);
        var root = Ui.column(this); root.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 24));

        // The returned summary view is kept in a field so onResume can refresh it.
        languageSummary = Ui.setting(this, root, R.string.app_language,
                LanguagePicker.current(this),
                () -> LanguagePicker.show(this));
        root.addView(Ui.divider(this));
        // bootLabel throws for a stored mode it does not recognise, so such a mode stops the
        // screen here.
        bootSummary = Ui.setting(this, root, R.string.after_reboot, bootLabel(), this::bootChoices);

        root.addView(Ui.divider(this));
        root.addView(Ui.label(this, getString(R.string.shortcut_labels)), Ui.margins(this, 0, 24, 0, 8));
        prefix = toggle(root, R.string.prefix_app_names, R.string.prefix_help, Settings.prefix(this));
        // The field, token chips and preview share this column so updateEnabled can hide them
        // together.
        formatFields = Ui.column(this); root.addView(formatFields);
        format = Ui.input(this, formatFields, getString(R.string.shortcut_format));
        // The text is restored before the TextWatcher is attached below, so this does not save or
        // re-render.
        format.setText(Settings.format(this));
        formatFields.addView(Ui.text(this, getString(R.string.format_tokens), 13, R.color.muted, false));
        tokenRow = new ChipGroup(this);
        tokenRow.setChipSpacingHorizontal(Ui.dp(this, 8));
        tokenRow.addView(tokenButton("{id}")); tokenRow.addView(tokenButton("{name}")); tokenRow.addView(tokenButton("{clone}"));
        formatFields.addView(tokenRow, Ui.margins(this, 0, 4, 0, 0));
        // Starts empty; updateEnabled at the end of onCreate fills it through updatePreview.
        preview = Ui.text(this, "", 14, R.color.accent, true);
        formatFields.addView(preview, Ui.margins(this, 0, 8, 0, 8));
        root.addView(Ui.text(this, getString(R.string.shortcut_labels_help), 13, R.color.muted, false),
                Ui.margins(this, 0, 8, 0, 16));
        MaterialSwitch autoPin = toggle(root,R.string.auto_pin, R.string.auto_pin_help, Settings.autoPin(this));

        root.addView(Ui.divider(this, 0, 24));
        root.addView(Ui.label(this, getString(R.string.about)), Ui.margins(this, 0, 24, 0, 8));
        root.addView(Ui.text(this, getString(R.string.app_version, versionName()), 16, R.color.ink, false));
        root.addView(Ui.text(this, getString(R.string.appearance_help), 14, R.color.muted, false),
                Ui.margins(this, 0, 4, 0, 8));
        var source = Ui.text(this, getString(R.string.source_code), 14, R.color.accent, false);
        source.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
        source.setMinHeight(Ui.dp(this, 48));
        source.setBackground(Ui.selectable(this));
        source.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://code.example/appclone"))));
        root.addView(source);

        var scroll = new ScrollView(this); scroll.addView(root);
        // Height 0 with weight 1 makes the scroll view take all height left under the toolbar.
        page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
        // Saving first matters because updateEnabled reads the switch state, not Settings, but
        // both must agree afterwards.
        prefix.setOnCheckedChangeListener((button, checked) -> { Settings.prefix(this, checked); updateEnabled();});
        autoPin.setOnCheckedChangeListener((button, checked) -> Settings.autoPin(this, checked));
        format.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // The whole text is saved on every edit, including edits made by the token chips.
            public void afterTextChanged(Editable s) { Settings.format(SettingsActivity.this, s.toString()); updatePreview();}
        });
        updateEnabled();
    }

    /**
     * Adds a full-width switch with a 48dp minimum touch height, then its muted help text, to
     * parent, and returns the switch so the caller attaches its own listener.
     */
    private MaterialSwitch toggle(LinearLayout parent, int title, int detail, boolean checked) {
        var s = new MaterialSwitch(this); s.setText(title); s.setMinHeight(Ui.dp(this, 48));
        s.setChecked(checked); parent.addView(s, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        parent.addView(Ui.text(this, getString(detail), 14, R.color.muted, false)); return s;
    }

    /**
     * Looks the mode up in the parallel VALUES and LABELS arrays by index, so both must stay in
     * the same order; a mode equal to VALUES[1] yields the string for LABELS[1].
     */
    private String bootLabel() {
        String mode = BootPolicy.get(this).mode();
        for (int i = 0; i < BootPolicy.VALUES.length; i++) {
            if (BootPolicy.VALUES[i].equals(mode)) return getString(BootPolicy.LABELS[i]);
        }
        throw new IllegalStateException("Unknown reboot policy: " + mode);
    }

    private void bootChoices() {
        BootPolicy policy = BootPolicy.get(this);
        LinearLayout content = Ui.column(this);
        content.setPadding(Ui.dp(this, 24), 0, Ui.dp(this, 24), Ui.dp(this, 16));
        RadioGroup group = new RadioGroup(this);
        for (int i = 0; i < BootPolicy.VALUES.length; i++) {
            RadioButton choice = new MaterialRadioButton(this);
            // Ids start at 1 so the listener can map back with id - 1; the -1 that clearCheck
            // reports falls outside the range checked below.
            choice.setId(i + 1); choice.setText(BootPolicy.LABELS[i]);
            choice.setMinHeight(Ui.dp(this, 48)); group.addView(choice);
            // The current mode is checked before the listener is set, so preselecting it does not
            // trigger a save.
            if (BootPolicy.VALUES[i].equals(policy.mode())) group.check(choice.getId());
        }
        content.addView(group);
        content.addView(Ui.text(this, getString(R.string.boot_help), 14, R.color.muted, false));
        TextView status = Ui.text(this, policy.status(this), 13, R.color.muted, false);
        content.addView(status, Ui.margins(this, 0, 16, 0, 0));
        group.setOnCheckedChangeListener((radioGroup, id) -> {
            // Ignores ids outside 1..VALUES.length, including the -1 from clearCheck in the
            // failure path.
            if (id < 1 || id > BootPolicy.VALUES.length) return;
            String mode = BootPolicy.VALUES[id - 1];
            try {
                policy.save(mode);
                var jobs = getSystemService(JobScheduler.class);
                // This runs only after the save succeeds. A failed save leaves any scheduled reboot
                // job in place.
                if (jobs != null) jobs.cancel(BootReceiver.JOB_ID);
            } catch (RuntimeException error) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.boot_save_failed)
                        .setMessage(getString(R.string.error_details, error.toString()))
                        .setPositiveButton(R.string.close, null)
                        .show();
                // On failure no choice is left checked, and the summary is rebuilt from whatever
                // mode is still stored.
                status.setText(R.string.boot_save_retry);
                radioGroup.clearCheck();
                bootSummary.setText(bootLabel());
                return;
            }
            bootSummary.setText(bootLabel());
            // The status line is refreshed only after a successful save.
            status.setText(policy.status(this));
        });
        var scroll = new ScrollView(this); scroll.addView(content);
        // The dialog has only a Close button because each choice takes effect when tapped.
        new MaterialAlertDialogBuilder(this).setTitle(R.string.after_reboot)
                .setView(scroll).setPositiveButton(R.string.close, null).show();
    }

    @Override protected void onResume() {
        super.onResume();
        languageSummary.setText(LanguagePicker.current(this));
        bootSummary.setText(bootLabel());
    }

    /**
     * Chip that replaces the field's current selection with token; a missing cursor (-1) becomes 0
     * and end is clamped to at least start, so selecting 3..7 swaps those characters for the token
     * and no cursor inserts it at the start.
     */
    private Chip tokenButton(String token) {
        var chip = new Chip(this); chip.setText(token); chip.setCheckable(false); chip.setEnsureMinTouchTargetSize(true);
        // The spoken description wraps the token with Ui.bidi before inserting it into the
        // localized string.
        chip.setContentDescription(getString(R.string.insert_format_token, Ui.bidi(this, token)));
        chip.setOnClickListener(v -> {
            int start = Math.max(0, format.getSelectionStart()), end = Math.max(start, format.getSelectionEnd());
            // This edit fires the TextWatcher, which saves the format and updates the preview.
            format.getText().replace(start, end, token);
        });
        return chip;
    }
    /**
     * Returns an empty string if the package manager cannot find this app's own package.
     */
    private String versionName() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (PackageManager.NameNotFoundException e) { return ""; }
    }
    /**
     * With the prefix off the format section is hidden and its field and chips are disabled; the
     * preview is re-rendered either way.
     */
    private void updateEnabled() {
        boolean on = prefix.isChecked(); formatFields.setVisibility(on ? View.VISIBLE : View.GONE);
        format.setEnabled(on); for (int i = 0; i < tokenRow.getChildCount(); i++) tokenRow.getChildAt(i).setEnabled(on);
        updatePreview();
    }
    /**
     * Renders the current format with the sample user id 12 and the sample app and profile names
     * from resources.
     */
    private void updatePreview() {
        preview.setText(getString(R.string.label_preview, Ui.bidi(this,
            Labels.format(format.getText().toString(), 12,
                    getString(R.string.preview_app_name),
                    getString(R.string.preview_profile_name)))));
    }
}
