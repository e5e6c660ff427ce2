package com.velmeren.UI.Shared.Components;

import java.util.Map;

/**
 * A key and a value kept together (a Map.Entry that is not in a map); setValue replaces the
 * value.
 */
public class KeyValueHolder<K, V> implements Map.Entry<K, V> {

    private final K mKey;
    private V mValue;

    public KeyValueHolder(K key, V value) {
        mKey = key;
        mValue = value;
    }

    @Override
    public K getKey() {
        return mKey;
    }

    @Override
    public V getValue() {
        return mValue;
    }

    @Override
    public V setValue(V value) {
        V previous = mValue;
        mValue = value;
        return previous;
    }
}
