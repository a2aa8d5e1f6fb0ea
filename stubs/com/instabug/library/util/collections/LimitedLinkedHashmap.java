// Stand-in for the core SDK (com.instabug.library), which can't be had: a LinkedHashMap that holds at most a given number of entries.
package com.instabug.library.util.collections;

import java.util.LinkedHashMap;
import java.util.Map;

/** Insertion-ordered; when a put takes the size over the limit, the eldest entry is dropped. */
public class LimitedLinkedHashmap<K, V> extends LinkedHashMap<K, V> {
    private final int limit;

    public LimitedLinkedHashmap(int limit) {
        super();
        this.limit = limit;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > limit;
    }
}
