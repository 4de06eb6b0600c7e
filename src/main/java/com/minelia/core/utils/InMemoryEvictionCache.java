/*
 * Stores string-keyed values with a per-entry time to live in seconds in a ConcurrentHashMap; get
 * hides expired entries, and only set purges them.
 */
package com.minelia.core.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class InMemoryEvictionCache<T> {

    private final ConcurrentMap<String, CacheEntry<T>> _cache;

    public InMemoryEvictionCache() {
        super();
        _cache = new ConcurrentHashMap<String, CacheEntry<T>>();
    }

    public void set(String id, int timeToLive, T value) {
        // Expired entries are dropped here, so that ids that are never read again do not stay in memory.
        long now = System.currentTimeMillis();
        _cache.values().removeIf(entry -> entry.getExpiryTime() <= now);
        CacheEntry<T> cacheEntry = new CacheEntry<T>(id, value, timeToLive);
        _cache.put(id, cacheEntry);
    }

    public T get(String id) {
        CacheEntry<T> cacheEntry = _cache.get(id);
        // An expired entry is reported as absent but stays in the map until the next set or
        // remove.
        if (cacheEntry != null && cacheEntry.getExpiryTime() > System.currentTimeMillis()) {
            return cacheEntry.getValue();
        } else {
            return null;
        }
    }

    /**
     * Returns the stored value even if the entry has expired, unlike get.
     */
    public T remove(String id) {
        CacheEntry<T> currentEntry = _cache.remove(id);
        return currentEntry!=null?currentEntry.getValue():null;
    }

    private class CacheEntry<V> {

        private final V value;
        private final long createTime;
        private final long expiryTime;

        public CacheEntry(String id, V value, int ttlInSeconds) {
            this.value = value;
            createTime = System.currentTimeMillis();
            // The 1000L keeps the multiplication in long arithmetic, so a large ttl does not
            // overflow int; a ttl of 0 or less makes the entry already expired for get.
            expiryTime = createTime + ttlInSeconds * 1000L;
        }

        public V getValue() {
            return value;
        }

        public long getExpiryTime() {
            return expiryTime;
        }
    }

}
