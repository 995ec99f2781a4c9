/*
 * Opens an app inside a clone profile, with the user id, serial and app details taken from intent
 * extras, while a progress dialog shows. The launch runs on a background thread, the inventory is
 * told whether it worked, and then the UI thread either finishes the activity or shows the error
 * output in a dialog that finishes it on dismiss.
 */
package com.garvaro.appclone;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** Shows launch progress and reports launch health. */
public final class LaunchActivity extends AppCompatActivity {
    static final String EXTRA_USER = "user", EXTRA_PKG = "pkg";
    static final String EXTRA_ACTIVITY = "activity", EXTRA_LABEL = "label";
    static final String EXTRA_SERIAL = "serial";
    private AlertDialog progress;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Missing user or serial extras fall back to -1, and these values are passed on unchanged.
        final int user = getIntent().getIntExtra(EXTRA_USER, -1);
        String pkg = getIntent().getStringExtra(EXTRA_PKG);
        String activity = getIntent().getStringExtra(EXTRA_ACTIVITY);
        String label = getIntent().getStringExtra(EXTRA_LABEL);
        final Apps.App app = new Apps.App(label == null ? "" : label, pkg, activity);
        final long serial = getIntent().getLongExtra(EXTRA_SERIAL, -1);
        progress = Ui.progress(this, getString(R.string.opening_clone_app));
        new Thread(() -> {
            Shell.Result r;
            try {
                r = Apps.launch(user, serial, app);
            } catch (RuntimeException e) {
                // An exception becomes a failed result carrying its text, so it takes the same
                // error-dialog path.
                r = new Shell.Result(-1, e.toString());
            }
            // Runs on the background thread for both success and failure.
            CloneApplication.inventory(this).afterLaunch(user, r.ok());
            final Shell.Result result = r;
            runOnUiThread(() -> {
                // The activity may have closed while the launch ran, so no UI is touched then.
                if (isFinishing() || isDestroyed()) return;
                progress.dismiss();
                if (result.ok()) finish();
                else new MaterialAlertDialogBuilder(this).setTitle(R.string.could_not_open_clone_app)
                        .setMessage(result.trim().isEmpty() ? getString(R.string.root_command_failed)
                                : getString(R.string.error_details, result.trim()))
                        .setPositiveButton(R.string.close, null)
                        .setOnDismissListener(d -> finish()).show();
            });
        }, "clone-launch").start();
    }

    @Override protected void onDestroy() {
        // Closes the progress dialog if the activity ends before the launch finishes.
        if (progress != null) progress.dismiss();
        super.onDestroy();
    }
}
