/*
 * Stores a small property map for each pair of outer and inner keys, built from alternating key
 * and value arguments, and reads back either the whole map or one property.
 */
package com.zallador.events.generator.definition;

import java.util.HashMap;
import java.util.Map;

public class Definition<X, Y, A, B> {

    MultiMap<X, Y, Map<A, B>> map = new MultiMap<>();

    public void put(X x, Y y, Object... z) {
        Map<A, B> valueMap = new HashMap<>();
        for (int i = 0; i < z.length; ) {
            A key = (A) z[i++];
            // An odd argument count leaves the last key without a value, so it is stored with
            // null; put(x, y, "a", 1, "b") gives {a=1, b=null}.
            if (i >= z.length) {
                valueMap.put(key, null);
                break;
            }

            B value = (B) z[i++];
            valueMap.put(key, value);
        }

        map.put(x, y, valueMap);
    }

    public Map<A, B> getValueMap(X x, Y y) {
        return map.get(x, y);
    }

    public B getValue(X x, Y y, A key) {
        Map<A, B> valueMap = map.get(x, y);
        if (valueMap == null)
            return null;

        return valueMap.get(key);
    }

}
