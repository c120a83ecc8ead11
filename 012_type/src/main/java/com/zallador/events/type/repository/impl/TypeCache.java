package com.zallador.events.type.repository.impl;

import com.zallador.events.type.EventType;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 
 * This class holds a mapping between full type names and EventType objects currently managed that have that name (or
 * are base types).
 *
  */
public class TypeCache {

    private Map<EventType, String> etdMapping = new WeakHashMap<EventType, String>();
    private Map<String, WeakReference<EventType>> nameKeyMapping = new HashMap<String, WeakReference<EventType>>();
   
    private boolean ignoreCache;
    
    /**
     * Add the given EventType to the type store cache. The indexing mechanisms will use the Fully Qualified Name and
     * the variant key of the EventType stored to index the etd. Searches by name will return the etd provided.
     * 
     * @param eventType the EventType to put into the cache
     * @return The etd already mapped to this name and key, or null if there was no such etd.
     */
    public synchronized EventType put(EventType eventType) {

        EventType result = null;

        if (!ignoreCache && eventType != null) {

            String nameKey;
            if (eventType.getEventTypeInfo().isUnique()) {

                nameKey = eventType.getFullyQualifiedName();

            } else {
                nameKey = computeKey(eventType.getFullyQualifiedName(), eventType.getVariantKey());

            }

            // Create the mappings
            etdMapping.putIfAbsent(eventType, nameKey);
            WeakReference<EventType> etdReference = nameKeyMapping.get(nameKey);

            EventType et = etdReference == null ? null : etdReference.get();

            if (et == null) {
                etdReference = nameKeyMapping.put(nameKey, new WeakReference<EventType>(eventType));
            }

            result = etdReference == null ? null : etdReference.get();
        }

        return result;
    }

    /**
     * Return the EventType previously associated with the name (or a rootname for base types) and key pair
     * 
     * @param name the typeNamePrefix in the case of EnsembleTypes or the full name for other events
     * @param variantKey the variant key of the ensemble instance or the base type version
     * @return the event type previously associated with the name key pair or null if no such EventType was found.
     */
    public synchronized EventType get(String name, String variantKey) {

        EventType result = null;
        if (!ignoreCache) {
            WeakReference<EventType> etdReference = nameKeyMapping.get(computeKey(name, variantKey));

            // If we find a direct match return it
            if (etdReference != null) {
                result = etdReference.get();
            } else {

                // Check for a unique occurrence in the store
                etdReference = nameKeyMapping.get(name);

                if (etdReference != null) {
                    result = etdReference.get();

                    if (result != null && !etdReference.get().getVariantKey().equals(variantKey)) {
                        result = null;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Return the EventType previously associated with the name or a rootname for base types.
     * 
     * @param name the fully qualified name of the etd or the rootname for base types.
     * @return the event type previously associated with the name or null if no such EventType was found.
     */
    public synchronized EventType get(String name) {

        EventType result = null;
        if (!ignoreCache) {
        WeakReference<EventType> etdReference = nameKeyMapping.get(name);
        result = (etdReference == null ? null : etdReference.get());
        }
        return result;
    }

    private String computeKey(String name, String variantKey) {

        return name + "_" + variantKey;
    }

    /**
     * Removes the EventType for the name and key pair from the cache if it is present.
     * 
     * @param name the typeNamePrefix in the case of EnsembleTypes or the full name for other events
     * @param variantKey the variant key of the ensemble instance or the base type version
     */
    public synchronized void remove(String name, String variantKey) {
        EventType toRemove = get(name, variantKey);

        if (toRemove != null) {
            remove(toRemove);
        }
    }

    /**
     * Removes the EventType for the name from the cache if it is present.
     * 
     * @param name the fully qualified name of the etd or the rootname for base types.
     */
    public synchronized void remove(String name) {
        EventType toRemove = get(name);

        if (toRemove != null) {
            remove(toRemove);
        }
    }

    /**
     * Removes the EventType from the cache.
     * 
     * @param eventType the event type to remove from the cache. The etd will no longer be returned from search
     *            requests.
     */
    public synchronized void remove(EventType eventType) {

        // The whole cache is cleared rather than only the given entry.
        etdMapping.clear();
        nameKeyMapping.clear();

    }

    /**
     * Sets whether the cache is bypassed; when ignored, nothing is stored and lookups return null.
     * 
     * @param ignoreCache true to ignore the cache, false to use it.
     */
    public synchronized void setIgnoreCache(boolean ignoreCache) {

        this.ignoreCache = ignoreCache;
    }
}
