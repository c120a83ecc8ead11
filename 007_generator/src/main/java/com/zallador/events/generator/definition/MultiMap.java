/*
 * Two-level hash map keyed by an outer key and an inner key; writes create the inner map on
 * demand, and reads return null when either level is missing.
 */
package com.zallador.events.generator.definition;

import java.util.HashMap;
import java.util.Map;

public class MultiMap<X, Y, Z> {
    /* map of map*/
    private Map<X, Map<Y, Z>> data;

    public MultiMap() {
        data = new HashMap<>();
    }

    public void put(X x, Y y, Z z) {
        Map<Y, Z> map = getSecondMap(x);
        map.put(y, z);
    }

    /**
     * Creates and registers the inner map lazily, so put works for an outer key that was never
     * seen.
     */
    private Map<Y, Z> getSecondMap(X xelem) {
        Map<Y, Z> map = data.get(xelem);
        if (map == null) {
            map = new HashMap<>();
            data.put(xelem, map);
        }
        return map;
    }

    public Z get(X x, Y y) {
        Map<Y, Z> map = data.get(x);
        if (map == null)
            return null;

        return map.get(y);
    }

    /**
     * Returns the stored inner map itself, so changes made through it show up in later lookups;
     * returns null if the outer key was never put.
     */
    public Map<Y, Z> get(X x) {
        return data.get(x);
    }

    @Override
    public String toString() {
        // Prints one line per outer key as {outer={inner=value}}, in HashMap iteration order.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<X, Map<Y, Z>> elem : data.entrySet())
            sb.append('{').append(elem.getKey()).append('=').append(elem.getValue().toString()).append("}\n");

        return sb.toString();
    }
}
