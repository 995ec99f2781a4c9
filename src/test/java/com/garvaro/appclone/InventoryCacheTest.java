/*
 * Checks that InventoryCache shares one pending load among readers, queues a fresh load after
 * invalidation, and judges a cached inventory by the profile a launch touched. The cache's loader
 * records every Inventory it builds in loaded, and its executor only queues work in tasks. Each
 * load therefore finishes only when runNext runs it, and a result can be matched to a load by its
 * index in loaded. JUnit creates a new instance for each test method, so tasks, loaded and cache
 * start empty every time.
 */
package com.garvaro.appclone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

/** Loads run only when the test runs the queued task, so their order is under the test's control. */
public class InventoryCacheTest {
    final List<Runnable> tasks = new ArrayList<>();
    final List<Inventory> loaded = new ArrayList<>();
    /**
     * The first argument is the loader and tasks::add is the executor, so building the cache or
     * calling read never runs a load by itself.
     */
    final InventoryCache cache = new InventoryCache(() -> {
        // Profile 10 is shown running, 11 stopped.
        Inventory inventory = new Inventory(List.of(profile(10, " (running)"), profile(11, "")), List.of());
        loaded.add(inventory);
        return inventory;
    }, tasks::add);

    static Inventory.Profile profile(int id, String flags) {
        return new Inventory.Profile(new Clones.Clone(id, "P", "(parentId=0)" + flags), id, Set.of(), Set.of());
    }

    void runNext() {
        // Runs the oldest queued task first, keeping loads in queue order; with nothing queued,
        // remove throws IndexOutOfBoundsException.
        tasks.remove(0).run();
    }

    @Test public void loadsOneAtATime() {
        CompletableFuture<Inventory> first = cache.read(false);
        // A read made while a load is pending returns that same future, even when the read is
        // forced.
        assertSame(first, cache.read(false));
        assertSame(first, cache.read(true));
        cache.invalidate();
        assertFalse(cache.current(first));
        CompletableFuture<Inventory> second = cache.read(false);
        assertNotSame(first, second);
        // Two futures exist but only one task is queued: the load for second is queued only after
        // the first finishes, as the next two runNext calls show.
        assertEquals(1, tasks.size());
        runNext();
        assertTrue(first.isDone() && !second.isDone());
        runNext();
        // loaded.get(1) is the second load, so peek gives the newest finished inventory rather
        // than the first.
        assertSame(loaded.get(1), cache.peek());
        assertTrue(cache.current(second));
        CompletableFuture<Inventory> third = cache.read(true);
        // A forced read after a finished load starts a new one, yet peek still returns the
        // previous inventory until that load runs.
        assertNotSame(second, third);
        assertSame(loaded.get(1), cache.peek());
        runNext();
        assertSame(loaded.get(2), third.join());
    }

    @Test public void afterLaunchKeepsOnlyALoadedRunningProfile() {
        // Each case is {launched profile id, 1 if the launch succeeded, 1 if the read should stay
        // current}. For example, {11, 1, 0}: profile 11 is listed as stopped, so launching it
        // makes the cache stale; {12, 1, 0}: 12 is not in the inventory at all; {10, 0, 0}: a
        // failed launch also makes it stale.
        int[][] cases = {{10, 1, 1}, {10, 0, 0}, {11, 1, 0}, {12, 1, 0}};
        for (int[] launch : cases) {
            CompletableFuture<Inventory> read = cache.read(false);
            while (!tasks.isEmpty()) runNext();
            assertTrue(cache.current(read));
            cache.afterLaunch(launch[0], launch[1] == 1);
            // The message names the failing case as "success id", for example "0 10".
            assertEquals(launch[1] + " " + launch[0], launch[2] == 1, cache.current(read));
        }
        // While a load runs, the last good inventory (showing 10 running) is not trusted.
        CompletableFuture<Inventory> pending = cache.read(true);
        cache.afterLaunch(10, true);
        // pending has not completed, so a successful launch of 10 still leaves it not current.
        assertFalse(cache.current(pending));
    }
}
