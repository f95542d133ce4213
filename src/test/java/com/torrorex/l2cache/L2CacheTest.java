/*
 * Exercises L2Cache against a live Redis, building caches directly so that several nodes can share
 * one namespace as separate processes would. Each instance uses a nanoTime prefix.
 */
package com.torrorex.l2cache;

import com.torrorex.l2cache.exception.L1CacheSizeLimitException;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class L2CacheTest {
    private final String prefix = "test" + System.nanoTime();

    /**
     * Nodes have an L1 limit of 2 and a default expiry of 200 ms; read loads "loaded" for an hour
     * with cacheNull on.
     */
    private L2Cache<String> node(String prefix, boolean version, boolean broadcast) {
        L2CacheConfig config = new L2CacheConfig();
        config.setName("c");
        config.setL2Prefix(prefix);
        config.setL1Limit(2);
        config.setVersion(version);
        config.setBroadcast(broadcast);
        config.setDefaultExpireAfterWrite(200);
        config.setDefaultExpireAfterWriteTimeUnit(TimeUnit.MILLISECONDS);
        return new L2Cache<>(config);
    }

    private static String read(L2Cache<String> cache, String key) {
        return cache.computeIfAbsent(key, k -> "loaded", true, 1, TimeUnit.HOURS);
    }

    @Test
    void nullIsCachedOnlyWithCacheNull() {
        L2Cache<String> cache = node(prefix, true, false);
        // The null is stored for the 200 ms default, so the next read finds it instead of loading.
        assertNull(cache.computeIfAbsent("kept", k -> null, true, 0, null));
        assertNull(read(cache, "kept"));
        assertNull(cache.computeIfAbsent("dropped", k -> null, false, 0, null));
        assertEquals("loaded", read(cache, "dropped"));
    }

    @Test
    void bothLevelsExpire() throws InterruptedException {
        // Version mode is off, so L1 hits are returned without asking Redis.
        L2Cache<String> cache = node(prefix, false, false);
        cache.put("default", "old", 0, null);
        cache.put("hour", "old", 1, TimeUnit.HOURS);
        Thread.sleep(300);
        assertEquals("loaded", read(cache, "default"));
        // A fresh node has an empty L1, so this read goes to L2, where the one-hour entry is still
        // present.
        assertEquals("old", read(node(prefix, false, false), "hour"));
    }

    @Test
    void fullL1RefusesNewKeysBeforeLoading() {
        L2Cache<String> cache = node(prefix, true, false);
        read(cache, "a");
        read(cache, "b");
        // The loader throws if reached, which proves the limit is checked before loading.
        assertThrows(L1CacheSizeLimitException.class, () -> cache.computeIfAbsent("c", k -> { throw new AssertionError("loaded"); }, true, 0, null));
        assertThrows(L1CacheSizeLimitException.class, () -> cache.put("c", "v", 0, null));
        // A key already in L1 is replaced without needing room.
        cache.put("a", "v", 0, null);
    }

    @Test
    void prefixesDoNotShareKeys() {
        node(prefix, true, false).put("k", "mine", 0, null);
        assertEquals("loaded", read(node(prefix + "-other", true, false), "k"));
    }

    @Test
    void versionShowsOtherNodesWrites() {
        L2Cache<String> a = node(prefix, true, false);
        L2Cache<String> b = node(prefix, true, false);
        a.put("k", "1", 1, TimeUnit.HOURS);
        assertEquals("1", read(b, "k"));
        a.put("k", "2", 1, TimeUnit.HOURS);
        // a's second put raised the version, so b's L1 copy fails the check and is reread from L2.
        assertEquals("2", read(b, "k"));
        a.remove("k");
        // After DEL the HGET returns null, which matches no version.
        assertEquals("loaded", read(b, "k"));
    }

    @Test
    void broadcastDropsOtherNodesCopies() throws InterruptedException {
        L2Cache<String> a = node(prefix, false, true);
        L2Cache<String> b = node(prefix, false, true);
        L2Cache<String> deaf = node(prefix, false, false);
        a.put("k", "1", 1, TimeUnit.HOURS);
        read(b, "k");
        read(deaf, "k");
        a.remove("k");
        // Delivery is asynchronous, so b is polled up to 50 times, 100 ms apart.
        for (int i = 0; i < 50 && !"loaded".equals(read(b, "k")); i++) {
            Thread.sleep(100);
        }
        assertEquals("loaded", read(b, "k"));
        // deaf has neither broadcast nor version checks, so it keeps its stale L1 copy.
        assertEquals("1", read(deaf, "k"));
    }
}
