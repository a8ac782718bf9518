package cn.m4399.operate;

import java.util.LinkedHashMap;

/**
 * A map of request parameters built in a chain.
 */
public class ParamMap<K, V> extends LinkedHashMap<K, V> {
    public ParamMap<K, V> with(K key, V value) {
        put(key, value);
        return this;
    }
}
