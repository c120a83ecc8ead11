/*
 * Stores durable subscription records for event types in a JSON file: each subscription id sits in
 * one of three groups together with a stored last data event key. Every public method except
 * getJsonFile is synchronized on the manager and runs a full read-modify-write. It unmarshals a
 * DurableIpSubscriptionsRoot from jsonFile, finds the EventTypeEntry by name, changes it, and
 * marshals the whole root back. The add methods work even before the file exists, while updating,
 * reading keys and removing do nothing when the file or the event type is absent.
 */
package com.zallador.events.routing.impl.ip.durable;

import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.zallador.events.routing.impl.json.JsonFileManager;
import com.zallador.events.routing.service.SubscriberInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DurableIpSubscriptionsManager extends JsonFileManager {

    public DurableIpSubscriptionsManager(final File durableSubscriptionIdsFile) {
        super(durableSubscriptionIdsFile);
    }

    /**
     * Registers the id in the exclusive group with its key set to 0, creating the event type entry
     * if needed; re-adding an existing id also zeroes its key.
     */
    public synchronized void addExclusiveDurableSubscription(final String eventTypeName, final String subscriptionId)
            throws IOException {
        final DurableIpSubscriptionsRoot root = getRoot();
        final EventTypeEntry eventTypeEntry = getEventTypeEntry(root, eventTypeName);
        eventTypeEntry.addExclusiveDurableSubscriptionId(subscriptionId);
        marshal(root, jsonFile);
    }

    /**
     * Same sequence as the exclusive variant, filing the id in the shared group.
     */
    public synchronized void addSharedDurableSubscription(final String eventTypeName, final String subscriptionId)
            throws IOException {
        final DurableIpSubscriptionsRoot root = getRoot();
        final EventTypeEntry eventTypeEntry = getEventTypeEntry(root, eventTypeName);
        eventTypeEntry.addSharedDurableSubscriptionId(subscriptionId);
        marshal(root, jsonFile);
    }

    /**
     * Same sequence again, filing the id in the serial group.
     */
    public synchronized void addSerialDurableSubscription(final String eventTypeName, final String subscriptionId)
            throws IOException {
        final DurableIpSubscriptionsRoot root = getRoot();
        final EventTypeEntry eventTypeEntry = getEventTypeEntry(root, eventTypeName);
        eventTypeEntry.addSerialDurableSubscriptionId(subscriptionId);
        marshal(root, jsonFile);
    }

    public synchronized void addDurableSubscription(
            final String eventTypeName,
            final String subscriptionId,
            final SubscriberInfo.SubscriberType subscriberType) throws IOException {
        final DurableIpSubscriptionsRoot root = getRoot();
        final EventTypeEntry eventTypeEntry = getEventTypeEntry(root, eventTypeName);
        // The constant is the receiver of equals, so a null subscriberType is allowed; like any
        // type other than SHARED_DURABLE or SERIAL_DURABLE, it falls through to the exclusive
        // group.
        if (SubscriberInfo.SubscriberType.SHARED_DURABLE.equals(subscriberType)) {
            eventTypeEntry.addSharedDurableSubscriptionId(subscriptionId);
        } else if (SubscriberInfo.SubscriberType.SERIAL_DURABLE.equals(subscriberType)) {
            eventTypeEntry.addSerialDurableSubscriptionId(subscriptionId);
        } else {
            eventTypeEntry.addExclusiveDurableSubscriptionId(subscriptionId);
        }
        marshal(root, jsonFile);
    }

    /**
     * Records the key against whichever group already holds the id. It never creates the file or
     * an event type, and an unregistered id leaves the content unchanged even though the root is
     * still marshalled.
     */
    public synchronized void addDurableLastDataEventKey(
            final String eventTypeName,
            final String subscriptionId,
            final long lastDataEventKey) throws IOException {
        if (jsonFile.exists()) {
            final DurableIpSubscriptionsRoot root = (DurableIpSubscriptionsRoot) unmarshal(jsonFile,
                    DurableIpSubscriptionsRoot.class);
            final EventTypeEntry eventTypeEntry = root.getEventType(eventTypeName);
            if (eventTypeEntry != null) {
                eventTypeEntry.addDurableSubscriptionLastDataEventKey(subscriptionId, lastDataEventKey);
                marshal(root, jsonFile);
            }
        }
    }

    /**
     * Read-and-clear: returns the stored key and, if it was nonzero, leaves 0 in its place, which
     * the following marshal persists. For example, a stored 42 is returned once and the next call
     * yields 0; a missing file, event type or id also yields 0.
     */
    public synchronized long getExclusiveDurableSubscriptionLastDataEventKey(
            final String eventTypeName,
            final String subscriptionId) throws IOException {
        long lastDataEventKey = 0l;
        if (jsonFile.exists()) {
            final DurableIpSubscriptionsRoot root = (DurableIpSubscriptionsRoot) unmarshal(jsonFile,
                    DurableIpSubscriptionsRoot.class);
            final EventTypeEntry eventTypeEntry = root.getEventType(eventTypeName);
            if (eventTypeEntry != null) {
                lastDataEventKey = eventTypeEntry.getExclusiveDurableSubscriptionLastDataEventKey(subscriptionId);
                // Runs even when the key was already 0, so the file is rewritten on every call
                // that finds the event type.
                marshal(root, jsonFile);
            }
        }
        return lastDataEventKey;
    }

    /**
     * Shared counterpart of the exclusive read-and-clear, with the same 0 results for anything
     * missing.
     */
    public synchronized long getSharedDurableSubscriptionLastDataEventKey(
            final String eventTypeName,
            final String subscriptionId) throws IOException {
        long lastDataEventKey = 0l;
        if (jsonFile.exists()) {
            final DurableIpSubscriptionsRoot root = (DurableIpSubscriptionsRoot) unmarshal(jsonFile,
                    DurableIpSubscriptionsRoot.class);
            final EventTypeEntry eventTypeEntry = root.getEventType(eventTypeName);
            if (eventTypeEntry != null) {
                lastDataEventKey = eventTypeEntry.getSharedDurableSubscriptionLastDataEventKey(subscriptionId);
                marshal(root, jsonFile);
            }
        }
        return lastDataEventKey;
    }

    /**
     * Serial counterpart of the exclusive read-and-clear.
     */
    public synchronized long getSerialDurableSubscriptionLastDataEventKey(
            final String eventTypeName,
            final String subscriptionId) throws IOException {
        long lastDataEventKey = 0l;
        if (jsonFile.exists()) {
            final DurableIpSubscriptionsRoot root = (DurableIpSubscriptionsRoot) unmarshal(jsonFile,
                    DurableIpSubscriptionsRoot.class);
            final EventTypeEntry eventTypeEntry = root.getEventType(eventTypeName);
            if (eventTypeEntry != null) {
                lastDataEventKey = eventTypeEntry.getSerialDurableSubscriptionLastDataEventKey(subscriptionId);
                marshal(root, jsonFile);
            }
        }
        return lastDataEventKey;
    }

    /**
     * Drops the id from all three groups, because the caller gives no subscriber type.
     */
    public synchronized void removeDurableSubscription(
            final String eventTypeName,
            final String subscriptionId) throws IOException {
        if (jsonFile.exists()) {
            final DurableIpSubscriptionsRoot root = (DurableIpSubscriptionsRoot) unmarshal(jsonFile,
                    DurableIpSubscriptionsRoot.class);
            final EventTypeEntry eventTypeEntry = root.getEventType(eventTypeName);
            if (eventTypeEntry != null) {
                eventTypeEntry.removeDurableSubscriptionId(subscriptionId);
                // An event type left with no subscriptions is removed from the root, so the file
                // keeps no empty entries.
                if (eventTypeEntry.isEmpty()) {
                    root.clearEventTypeEntry(eventTypeName);
                }
                marshal(root, jsonFile);
            }
        }
    }

    /**
     * Collects ids in group order (exclusive, then shared, then serial) into a new list, which is
     * empty when the file or event type is missing.
     */
    public synchronized List<String> getDurableSubscriptionIds(final String eventTypeName) throws IOException {
        final List<String> durableSubscriptionIds = new ArrayList<>();
        if (jsonFile.exists()) {
            DurableIpSubscriptionsRoot root = null;
            try {
                root = (DurableIpSubscriptionsRoot) unmarshal(jsonFile, DurableIpSubscriptionsRoot.class);
            } catch (MismatchedInputException e) {
                root = new DurableIpSubscriptionsRoot();
            }
            final EventTypeEntry eventTypeEntry = root.getEventType(eventTypeName);
            if (eventTypeEntry != null) {
                durableSubscriptionIds.addAll(eventTypeEntry.getExclusiveDurableSubscriptionIds());
                durableSubscriptionIds.addAll(eventTypeEntry.getSharedDurableSubscriptionIds());
                durableSubscriptionIds.addAll(eventTypeEntry.getSerialDurableSubscriptionIds());
            }
        }
        return durableSubscriptionIds;
    }

    /**
     * Returns the entry as read at call time, or null when the file or event type is absent;
     * nothing is written, so changing the returned object does not affect the file.
     */
    public synchronized EventTypeEntry getEventTypeEntry(final String eventTypeName) throws IOException {
        return getRoot().getEventType(eventTypeName);
    }

    @Override
    public String getJsonFile() {
        return jsonFile.getAbsolutePath();
    }

    /**
     * A missing file means no subscriptions yet, so an empty root is returned instead of reading.
     */
    private DurableIpSubscriptionsRoot getRoot() throws IOException {
        if (jsonFile.exists()) {
            return (DurableIpSubscriptionsRoot) unmarshal(jsonFile, DurableIpSubscriptionsRoot.class);
        } else {
            return new DurableIpSubscriptionsRoot();
        }
    }

    /**
     * Find-or-create: a new entry is attached to the root before it is returned, so the caller's
     * later marshal saves it along with the change.
     */
    private EventTypeEntry getEventTypeEntry(final DurableIpSubscriptionsRoot root, final String eventTypeName) {
        EventTypeEntry eventTypeEntry = root.getEventType(eventTypeName);
        if (eventTypeEntry == null) {
            eventTypeEntry = new EventTypeEntry();
            eventTypeEntry.setName(eventTypeName);
            root.addEventType(eventTypeEntry);
        }
        return eventTypeEntry;
    }

}
