/*
 * Runs inventory loads one at a time on the given executor and remembers the last good result.
 * read starts a load on first use or when dirty; a later load is chained after the previous one
 * whichever way it ended. peek gives the finished successful result, or else the inventory saved
 * when the latest load began. All methods lock on the instance.
 */
package com.garvaro.appclone;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/** Serializes inventory loads and keeps the last good inventory for
 *  non-blocking reads. */
final class InventoryCache {
    private final Supplier<Inventory> load;
    private final Executor executor;
    private CompletableFuture<Inventory> pending;
    private Inventory previous;
    /**
     * Set by invalidate or a forced read; the next read then starts a new load.
     */
    private boolean dirty;

    InventoryCache(Supplier<Inventory> load, Executor executor) {
        this.load = load;
        this.executor = executor;
    }

    synchronized CompletableFuture<Inventory> read(boolean forceFresh) {
        // A forced read while a load is running joins that load instead of queueing another.
        if (forceFresh && (pending == null || pending.isDone()))
            dirty = true;
        if (pending == null || dirty) {
            // Saved before pending is replaced, so peek still has data while the new load runs.
            previous = peek();
            dirty = false;
            pending = pending == null
                    ? CompletableFuture.supplyAsync(load, executor)
                    : pending.handleAsync((ignored, error) -> load.get(), executor);
        }
        return pending;
    }

    synchronized Inventory peek() {
        return pending != null && pending.isDone()
                && !pending.isCompletedExceptionally()
                ? pending.getNow(null) : previous;
    }

    /**
     * False once a newer load exists or the cache was marked dirty.
     */
    synchronized boolean current(CompletableFuture<Inventory> generation) {
        return pending == generation && !dirty;
    }

    synchronized void invalidate() {
        dirty = true;
    }

    /** Keeps the cached inventory only after a successful launch into a
     *  profile it already shows as running. */
    synchronized void afterLaunch(int profile, boolean active) {
        Inventory current = peek();
        Inventory.Profile state = current == null ? null : current.profile(profile);
        // Any failed launch, unfinished or failed load, or profile the snapshot does not show as
        // running marks the cache dirty.
        if (!active || pending == null || !pending.isDone()
                || pending.isCompletedExceptionally() || state == null
                || !state.clone.running)
            invalidate();
    }
}
