/*
 * Checks LRUCache's eviction order, and InMemoryEvictionCache's time to live, removal and release
 * of expired values.
 */
package com.minelia.core.utils;

import java.lang.ref.WeakReference;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CachesTest {

    @Test
    void lruCacheEvictsTheLeastRecentlyUsed() {
        LRUCache<String, Integer> cache = new LRUCache<>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        // Reading a makes b the least recently used, so c pushes b out of the two-entry cache.
        cache.get("a");
        cache.put("c", 3);
        assertEquals(Set.of("a", "c"), cache.keySet());
    }

    @Test
    void evictionCacheKeepsAValueForItsTimeToLive() {
        InMemoryEvictionCache<String> cache = new InMemoryEvictionCache<>();
        cache.set("live", 60, "v");
        cache.set("gone", 0, "x");
        assertEquals("v", cache.get("live"));
        assertNull(cache.get("gone"));
        assertEquals("v", cache.remove("live"));
        assertNull(cache.get("live"));
    }

    @Test
    void evictionCacheLetsGoOfExpiredValues() throws Exception {
        InMemoryEvictionCache<Object> cache = new InMemoryEvictionCache<>();
        Object value = new Object();
        WeakReference<Object> expired = new WeakReference<>(value);
        cache.set("old", 0, value);
        // Drops the test's own strong reference. 'old' is never read again, so only the cache
        // could keep the value alive, and the weak reference clears once the cache lets go of it.
        value = null;
        cache.set("new", 60, "v");
        for (int i = 0; i < 50 && expired.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(expired.get());
    }
}
