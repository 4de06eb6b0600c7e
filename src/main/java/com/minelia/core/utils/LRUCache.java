/*
 * Map whose overridden methods forward to an access-ordered LinkedHashMap, which drops its least
 * recently used entry once a put makes its size exceed maxElements.
 */
package com.minelia.core.utils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LRUCache<K,V> implements Map<K,V>{

    private final Map<K,V> cacheStore;

    public LRUCache(final int maxElements) {

        // The true flag orders entries by access, so get also moves an entry to the most-recent
        // end; with maxElements 2, put a, put b, get a, put c evicts b.
        cacheStore = new LinkedHashMap<K,V>(16, 0.75f, true) {
            private static final long serialVersionUID = -285617760349622327L;
            @Override
            protected boolean removeEldestEntry(Map.Entry<K,V> eldest)
            {
                // Checked after each insertion and removes at most one eldest entry, so a
                // maxElements of 0 or less leaves the map empty after every put.
                return size() > maxElements;
            }
        };

    }

    @Override
    public V put(K key, V elem) {
        return cacheStore.put(key, elem);
    }

    @Override
    public V get(Object key) {
        return cacheStore.get(key);
    }

    @Override
    public void clear() {
        cacheStore.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        return cacheStore.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return cacheStore.containsValue(value);
    }

    @Override
    public Set<Entry<K,V>> entrySet() {
        return cacheStore.entrySet();
    }

    @Override
    public boolean isEmpty() {
        return cacheStore.isEmpty();
    }

    @Override
    public Set<K> keySet() {
        return cacheStore.keySet();
    }

    @Override
    public void putAll(Map<? extends K,? extends V> map) {
        cacheStore.putAll(map);
    }

    @Override
    public V remove(Object key) {
        return cacheStore.remove(key);
    }

    @Override
    public int size() {
        return cacheStore.size();
    }

    @Override
    public Collection<V> values() {
        return cacheStore.values();
    }
}
