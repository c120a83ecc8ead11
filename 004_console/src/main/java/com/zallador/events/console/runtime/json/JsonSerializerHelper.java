/*
 * Checks whether every entry of a map has a non-null key and value, with all keys of one runtime
 * class and all values of one runtime class.
 */
package com.zallador.events.console.runtime.json;

import java.util.Iterator;
import java.util.Map;

public class JsonSerializerHelper {
  public boolean hasSameTypeOfKeyAndVal(Map<?, ?> map) {
    for (Iterator<?> iterator0 = map.entrySet().iterator(); iterator0.hasNext(); ) {
      Map.Entry<?, ?> entryI = (Map.Entry<?, ?>) iterator0.next();
      Object keyI = entryI.getKey();
      Object valueI = entryI.getValue();
      if (keyI == null || valueI == null) {
        return false;
      }
      for (Iterator<?> iterator1 = map.entrySet().iterator(); iterator1.hasNext(); ) {
        Map.Entry<?, ?> entryY = (Map.Entry<?, ?>) iterator1.next();
        Object keyY = entryY.getKey();
        Object valueY = entryY.getValue();
        if (keyY == null || valueY == null) {
          return false;
        }
        if (!checkType(keyI, keyY) || !checkType(valueI, valueY)) {
          return false;
        }
      }
      // Only the first entry is compared against every entry; since class-name equality is
      // transitive, that settles the whole map, and an empty map falls through to true.
      return true;
    }
    return true;
  }

  private boolean checkType(Object x, Object y) {
    // Compares exact runtime class names, so an Integer and a Long count as different types.
    return x.getClass().getTypeName().equals(y.getClass().getTypeName());
  }
}
