/*
 * Holds one event type's durable subscriptions: a name plus three maps, for exclusive, shared and
 * serial subscriptions, from subscription id to the last data event key recorded for it. Jackson
 * reads and writes the name and the three maps under the property names held in the constants, and
 * NON_EMPTY omits empty maps and a null name. Stored keys follow a set-then-consume cycle: adding
 * an id stores 0, addDurableSubscriptionLastDataEventKey stores a key, and the group's getter
 * returns that key and puts 0 back.
 */
package com.zallador.events.routing.impl.ip.durable;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class EventTypeEntry {

    public static final String TYPE_ENTRY_NAME = "name";
    public static final String TYPE_ENTRY_EXCLUSIVE_SUBSCRIPTION_IDS = "exclusiveDurableSubscriptionIds";
    public static final String TYPE_ENTRY_SHARED_SUBSCRIPTION_IDS = "sharedDurableSubscriptionIds";
    public static final String TYPE_ENTRY_SERIAL_SUBSCRIPTION_IDS = "serialDurableSubscriptionIds";
    public static final String TYPE_ENTRY_ENTRY = "entry";
    public static final String TYPE_ENTRY_KEY = "key";
    public static final String TYPE_ENTRY_VALUE = "value";

    private String name;
    /**
     * A value of 0 is what a newly added id holds and what the key getters leave behind after
     * returning a nonzero key.
     */
    private Map<String, Long> exclusiveDurableSubscriptionIds = new HashMap<>();
    private Map<String, Long> sharedDurableSubscriptionIds = new HashMap<>();
    private Map<String, Long> serialDurableSubscriptionIds = new HashMap<>();

    @JsonGetter(TYPE_ENTRY_NAME)
    public String getName() {
        return name;
    }

    @JsonSetter(TYPE_ENTRY_NAME)
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The key set is a live view of the map, so it reflects later adds and removes.
     */
    @JsonIgnore
    public Collection<String> getExclusiveDurableSubscriptionIds() {
        return exclusiveDurableSubscriptionIds.keySet();
    }

    /**
     * Hands out the live map, not a copy.
     */
    @JsonGetter(TYPE_ENTRY_EXCLUSIVE_SUBSCRIPTION_IDS)
    public Map<String, Long> getExclusiveDurableSubscriptions() {
        return exclusiveDurableSubscriptionIds;
    }

    @JsonSetter(TYPE_ENTRY_EXCLUSIVE_SUBSCRIPTION_IDS)
    public void setExclusiveDurableSubscriptions(final Map<String, Long> subscriptions) {
        // Clears and copies, so the field keeps its own map rather than the one passed in.
        exclusiveDurableSubscriptionIds.clear();
        exclusiveDurableSubscriptionIds.putAll(subscriptions);
    }

    @JsonIgnore
    public Collection<String> getSharedDurableSubscriptionIds() {
        return sharedDurableSubscriptionIds.keySet();
    }

    @JsonGetter(TYPE_ENTRY_SHARED_SUBSCRIPTION_IDS)
    public Map<String, Long> getSharedDurableSubscriptions() {
        return sharedDurableSubscriptionIds;
    }

    @JsonSetter(TYPE_ENTRY_SHARED_SUBSCRIPTION_IDS)
    public void setSharedDurableSubscriptions(final Map<String, Long> subscriptions) {
        sharedDurableSubscriptionIds.clear();
        sharedDurableSubscriptionIds.putAll(subscriptions);
    }

    @JsonIgnore
    public Collection<String> getSerialDurableSubscriptionIds() {
        return serialDurableSubscriptionIds.keySet();
    }

    @JsonGetter(TYPE_ENTRY_SERIAL_SUBSCRIPTION_IDS)
    public Map<String, Long> getSerialDurableSubscriptions() {
        return serialDurableSubscriptionIds;
    }

    @JsonSetter(TYPE_ENTRY_SERIAL_SUBSCRIPTION_IDS)
    public void setSerialDurableSubscriptions(final Map<String, Long> subscriptions) {
        serialDurableSubscriptionIds.clear();
        serialDurableSubscriptionIds.putAll(subscriptions);
    }

    public void addExclusiveDurableSubscriptionId(final String subscriptionId) {
        addDurableSubscriptionId(exclusiveDurableSubscriptionIds, subscriptionId);
    }

    public void addSharedDurableSubscriptionId(String subscriptionId) {
        addDurableSubscriptionId(sharedDurableSubscriptionIds, subscriptionId);
    }

    public void addSerialDurableSubscriptionId(String subscriptionId) {
        addDurableSubscriptionId(serialDurableSubscriptionIds, subscriptionId);
    }

    /**
     * Checks the groups in order (exclusive, shared, serial) and updates only the first that holds
     * the id; an id in no group is ignored rather than added.
     */
    public void addDurableSubscriptionLastDataEventKey(
            final String subscriptionId,
            final long lastDataEventKey) {
        if (exclusiveDurableSubscriptionIds.containsKey(subscriptionId)) {
            exclusiveDurableSubscriptionIds.put(subscriptionId, lastDataEventKey);
        } else if (sharedDurableSubscriptionIds.containsKey(subscriptionId)) {
            sharedDurableSubscriptionIds.put(subscriptionId, lastDataEventKey);
        } else if (serialDurableSubscriptionIds.containsKey(subscriptionId)) {
            serialDurableSubscriptionIds.put(subscriptionId, lastDataEventKey);
        }
    }

    /**
     * Returns the stored key, or 0 for an unknown id, and zeroes a nonzero key so it is handed out
     * once. For example, with "a" mapped to 42 the first call returns 42 and the next returns 0.
     * An unknown id is not added, because the put runs only for a nonzero value.
     */
    public long getExclusiveDurableSubscriptionLastDataEventKey(final String subscriptionId) {
        final long lastDataEventKey = exclusiveDurableSubscriptionIds.getOrDefault(subscriptionId, 0l);
        if (lastDataEventKey != 0l) {
            exclusiveDurableSubscriptionIds.put(subscriptionId, 0l);
        }
        return lastDataEventKey;
    }

    public long getSharedDurableSubscriptionLastDataEventKey(final String subscriptionId) {
        final long lastDataEventKey = sharedDurableSubscriptionIds.getOrDefault(subscriptionId, 0l);
        if (lastDataEventKey != 0l) {
            sharedDurableSubscriptionIds.put(subscriptionId, 0l);
        }
        return lastDataEventKey;
    }

    public long getSerialDurableSubscriptionLastDataEventKey(final String subscriptionId) {
        final long lastDataEventKey = serialDurableSubscriptionIds.getOrDefault(subscriptionId, 0l);
        if (lastDataEventKey != 0l) {
            serialDurableSubscriptionIds.put(subscriptionId, 0l);
        }
        return lastDataEventKey;
    }

    /**
     * Removes the id from every group, so the caller needs no subscriber type; an absent id
     * changes nothing.
     */
    public void removeDurableSubscriptionId(String subscriptionId) {
        exclusiveDurableSubscriptionIds.remove(subscriptionId);
        sharedDurableSubscriptionIds.remove(subscriptionId);
        serialDurableSubscriptionIds.remove(subscriptionId);
    }

    /**
     * True only when all three maps are empty; the name is not considered.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return exclusiveDurableSubscriptionIds.isEmpty()
                && sharedDurableSubscriptionIds.isEmpty()
                && serialDurableSubscriptionIds.isEmpty();
    }

    /**
     * Uses put, so adding an id that is already present overwrites its key with 0.
     */
    private void addDurableSubscriptionId(
            final Map<String, Long> durableSubscriptionIds,
            final String subscriptionId) {
        durableSubscriptionIds.put(subscriptionId, 0l);
    }
}
