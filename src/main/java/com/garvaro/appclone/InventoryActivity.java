/*
 * Base screen that shows an Inventory from the app-wide InventoryCache and runs root actions
 * behind a progress dialog. read subscribes to the cache's current load and shows the cache's last
 * good inventory while that load runs or after it fails. When the load completes, it either
 * displays the result or records the error for the status line and retry button. work runs one
 * action at a time on a background thread, marks the cache dirty, reports a failure in a dialog
 * and then reads again. Subclasses draw in renderInventory and must call useList before onResume,
 * since body and status are used there.
 */
package com.garvaro.appclone;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/** Base for screens that show the clone inventory; failed refreshes keep the
 *  data already shown. */
abstract class InventoryActivity extends AppCompatActivity {
    InventoryList body;
    TextView status;
    Inventory inventory;
    /**
     * The future this screen last subscribed to; completions from any other future are ignored.
     */
    private CompletableFuture<Inventory> request;
    private AlertDialog progress;
    /**
     * Null while no error is pending; when set, the status line becomes clickable and the retry
     * button shows.
     */
    private String readError;
    /**
     * The system-apps setting as of the last render, compared in onResume.
     */
    private boolean systemApps;

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the held data when the setting changed on another screen, before the reload
        // finishes.
        if (inventory != null && systemApps != Settings.systemApps(this))
            display(inventory);
        read(false);
    }

    final void useList(InventoryList list) {
        body = list;
        status = list.status;
        status.setOnClickListener(v -> {
            if (readError != null)
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.could_not_refresh)
                        .setMessage(getString(R.string.error_details, readError))
                        .setNegativeButton(R.string.close, null)
                        .setPositiveButton(R.string.retry,
                                (dialog, which) -> refresh()).show();
        });
    }

    final void refresh() {
        read(true);
    }

    private void read(boolean refresh) {
        InventoryCache cache = CloneApplication.inventory(this);
        CompletableFuture<Inventory> pending = cache.read(refresh);
        // Already waiting on this future, so no second callback is added on each resume while one
        // load runs.
        if (request == pending)
            return;
        request = pending;
        readError = null;
        // With nothing shown yet, the cache's last good inventory fills the screen while the load
        // is pending or after it failed. A load that already succeeded is shown by the callback
        // instead.
        if (inventory == null && (!pending.isDone() || pending.isCompletedExceptionally())
                && cache.peek() != null)
            display(cache.peek());
        showReadState();
        // The callback can run on the loader's thread, so the UI work is posted to the main
        // thread.
        pending.whenComplete((next, error) -> runOnUiThread(() -> {
            if (isFinishing() || isDestroyed() || request != pending)
                return;
            // The cache was invalidated or moved to a newer load, so this result is stale;
            // read(false) joins the newer one.
            if (!cache.current(pending)) {
                read(false);
                return;
            }
            if (error == null) {
                display(next);
            } else {
                // Shows the cause when there is one, since the future can wrap the failure from
                // Inventory.load in another exception.
                readError = (error.getCause() != null ? error.getCause() : error).toString();
                showReadState();
                // The snackbar appears only when older data stays on screen; otherwise the status
                // line alone reports the error.
                if (inventory != null)
                    Snackbar.make(body, R.string.refresh_failed_kept, Snackbar.LENGTH_LONG)
                            .setAction(R.string.retry, view -> refresh()).show();
            }
        }));
    }

    private void display(Inventory next) {
        inventory = next;
        render();
    }

    /** Shows a root result before reloading. Multiple in-flight actions are
     *  rejected so every progress-dismiss sequence remains one-to-one. */
    final void work(String message, Supplier<Shell.Result> action,
            Runnable afterSuccess) {
        work(message, action, afterSuccess, true);
    }

    final void work(String message, Supplier<Shell.Result> action,
            Runnable afterSuccess, boolean refreshAfter) {
        // A second action while the dialog is showing is dropped without notice.
        if (progress != null && progress.isShowing())
            return;
        progress = Ui.progress(this, message);
        InventoryCache cache = CloneApplication.inventory(this);
        new Thread(() -> {
            Shell.Result result;
            try {
                result = action.get();
            } catch (RuntimeException fault) {
                // A runtime exception from the action becomes a -1 result with the exception text,
                // so the dialog still reports it.
                result = new Shell.Result(-1, fault.toString());
            } finally {
                // In finally, so the cache is marked dirty even when the action threw.
                if (refreshAfter)
                    cache.invalidate();
            }
            Shell.Result finished = result;
            runOnUiThread(() -> {
                // Once the screen is finishing or gone, no UI is touched here; onDestroy has
                // already dismissed the dialog.
                if (isFinishing() || isDestroyed())
                    return;
                progress.dismiss();
                if (!finished.ok())
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.action_failed)
                            .setMessage(finished.trim().isEmpty()
                                    ? getString(R.string.root_command_failed)
                                    : getString(R.string.error_details, finished.trim()))
                            .setPositiveButton(R.string.close, null).show();
                else if (afterSuccess != null)
                    afterSuccess.run();
                // Reads again after a failure too, since a failed action may still have changed
                // profiles.
                if (refreshAfter && !isFinishing())
                    read(false);
            });
        }, "clone-action").start();
    }

    final void render() {
        // Recorded on every render, a toggle here included, so onResume sees a change made on
        // another screen.
        systemApps = Settings.systemApps(this);
        renderInventory();
        showReadState();
    }

    abstract void renderInventory();

    /**
     * Sets the retry button, the clickability of the status line and its text from readError and
     * the pending request.
     */
    private void showReadState() {
        body.retry.setVisibility(readError == null ? View.GONE : View.VISIBLE);
        status.setClickable(readError != null);
        status.setFocusable(readError != null);
        // Cleared on each call so an old error description does not outlive the error.
        status.setContentDescription(null);
        if (readError != null) {
            status.setText(inventory == null ? R.string.read_failed_details
                    : R.string.refresh_failed_details);
            // Expose the error detail to accessibility services.
            status.setContentDescription(status.getText() + " " + readError);
            return;
        }
        // With no error and no load running, the status text is left as it is.
        if (request != null && !request.isDone())
            status.setText(inventory == null ? R.string.reading_clone_apps : R.string.refreshing_kept);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // body must already be set by useList.
        outState.putParcelable("listPosition", body.position());
    }

    @Override
    protected void onDestroy() {
        if (progress != null)
            progress.dismiss();
        super.onDestroy();
    }
}
