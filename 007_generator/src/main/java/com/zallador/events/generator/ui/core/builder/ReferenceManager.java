/*
 * Maps each resource to the names it refers to; a name counts as referenced while any resource's
 * collection contains it.
 */
package com.zallador.events.generator.ui.core.builder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IResource;

public class ReferenceManager {
  private Map<IResource, Collection<String>> references = new HashMap<>();
  
  public void set(IResource resource, Collection<String> ids) {
    references.put(resource, ids);
  }
  
  /**
   * Scans every stored collection in turn.
   */
  public boolean hasReference(String id) {
    for (Collection<String> col : references.values()) {
      if (col.contains(id)) {
        return true;
      }
    }
    return false;
  }
  
  public void clear() {
    references.clear();
  }
}
