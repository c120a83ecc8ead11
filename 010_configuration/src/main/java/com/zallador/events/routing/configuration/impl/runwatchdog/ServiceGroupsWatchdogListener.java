/*
 * Reacts to changes in a watched service-groups JSON file. It parses the old and new bytes into
 * ServiceGroups and tells the registered EventTypeChangeListeners, held in an inherited map keyed
 * by event type name, which event types now route to a different group. onFileContentChange
 * rejects a new configuration that cannot be unmarshalled or has no "Default" group. When the
 * previous bytes do not parse, it compares against the last remembered valid configuration
 * instead. It then maps each listened event type to its group in both configurations, sending
 * unmatched types to the Default group, and calls listeners only where the services or the
 * store-and-forward setting differ. onFileDelete instead calls onDelete on every distinct
 * registered listener.
 */
package com.zallador.events.routing.configuration.impl.runwatchdog;

import com.zallador.events.routing.configuration.EventTypeChangeListener;
import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.configuration.ServiceEntry;
import com.zallador.events.routing.configuration.ServiceGroup;
import com.zallador.events.routing.configuration.ServiceGroups;
import com.zallador.events.routing.configuration.UseLocalStoreAndForwardQueue;
import com.zallador.events.routing.configuration.impl.ChangedEventTypeEntryImpl;
import com.zallador.events.routing.configuration.impl.JsonMarshalling;
import com.zallador.events.routing.configuration.impl.Messages;
import com.zallador.events.routing.configuration.impl.ServiceGroupsImpl;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener to update internal service groups configuration if the monitored file changed.
 */
public class ServiceGroupsWatchdogListener extends AbstractFileWatchdogListener {

    private static final Logger log = LoggerFactory.getLogger(ServiceGroupsWatchdogListener.class);

    /**
     * Last previous configuration that parsed, kept across calls so that a later change can still
     * be compared when the previous file content is unparsable. It stays null until a change
     * arrives whose new configuration passes the Default check and whose previous content parses.
     */
    private ServiceGroups previousValidConfiguration;

    @Override
    public void onFileContentChange(byte[] previousContent, byte[] currentContent) {
        if (log.isDebugEnabled()) {
            log.debug("Entering onContentChange...");
            Charset defaultCharset = Charset.defaultCharset();
            log.debug("Previous content: size={} content: \"{}\"", String.format("%5s", previousContent.length), new String(previousContent, defaultCharset));
            log.debug("Current content:  size={} content: \"{}\"", String.format("%5s", currentContent.length), new String(currentContent, defaultCharset));
        }
        // Either result can be null, because unmarshalling failures are logged and turned into
        // null instead of being thrown.
        ServiceGroups newServiceGroupsConfiguration = unmarshalServiceGroupConfiguration(currentContent);
        ServiceGroups previousServiceGroupsConfiguration = unmarshalServiceGroupConfiguration(previousContent);
        if (log.isDebugEnabled()) {
            logServiceGroupConfigurationChanges(previousServiceGroupsConfiguration, newServiceGroupsConfiguration);
        }
        // Order matters here. The Default check runs before the previous configuration is
        // remembered, so a new file without a Default group leaves the remembered configuration
        // untouched. A null new configuration passes the Default check but is rejected two steps
        // later. Any rejection ends the callback without calling a listener, and the exception
        // itself is dropped.
        try {
            checkDefaultServiceGroupInConfiguration(newServiceGroupsConfiguration);
            rememberLastValidPreviousConfiguration(previousServiceGroupsConfiguration);
            checkOnInvalidNewConfiguration(newServiceGroupsConfiguration);
            // A null previous configuration is replaced by the remembered one, which may itself
            // still be null. In that case no event type has a previous group, so no listener is
            // called.
            previousServiceGroupsConfiguration = getValidPreviousConfiguration(newServiceGroupsConfiguration, previousServiceGroupsConfiguration);
        } catch (PersistedConfigurationException e) {
            return;
        }

        // Exceptions thrown while comparing or by a listener are logged with their cause. The
        // finally block writes the leaving debug line on both success and failure.
        try {
            callEventTypeListenerOnChange(newServiceGroupsConfiguration, previousServiceGroupsConfiguration);
        } catch (Exception e) {
            log.error(Messages.getMessage("DEVDERCE0025", e.getMessage()), e);
            return;
        } finally {
            if (log.isDebugEnabled()) {
                log.debug("Leaving onContentChange...");
            }
        }
    }

    @Override
    public void onFileDelete(byte[] previousContent) {

        log.error(Messages.getMessage("DEVDERCE0026"));

        Set<EventTypeChangeListener> eventTypeChangeListenersSet = new HashSet<>(); // listeners may be registered under more than one event type
        this.eventTypeChangeListeners.values().forEach((services) -> {
            eventTypeChangeListenersSet.addAll(services);
        });

        List<EventTypeChangeListener> eventTypeChangeListenersList = new ArrayList<>(eventTypeChangeListenersSet);

        // The set comes from a HashSet, so the onDelete calls run in no defined order. A null
        // registered listener collapses to one set element and is skipped.
        for (EventTypeChangeListener eventTypeChangeListener : eventTypeChangeListenersList) {
            if (eventTypeChangeListener != null) {
                eventTypeChangeListener.onDelete();
            } else if (log.isDebugEnabled()) {
                log.debug("Invalid listener (null)");
            }
        }
    }

    /**
     * A null here stands for new content that failed to unmarshal.
     */
    private void checkOnInvalidNewConfiguration(ServiceGroups newServiceGroupsConfiguration) throws PersistedConfigurationException {
        if (newServiceGroupsConfiguration == null) {
            log.debug("Invalid configuration (null) found; so return from onContentChange() callback");
            throw new PersistedConfigurationException(Messages.getMessage("DEVDERCE0024"));
        }
    }

    private void rememberLastValidPreviousConfiguration(ServiceGroups previousServiceGroupsConfiguration) {
        // remember last valid configuration
        if (previousServiceGroupsConfiguration != null) {
            previousValidConfiguration = previousServiceGroupsConfiguration;
        }
    }

    /**
     * Both maps are built from the same listened key set. A type is therefore skipped only when
     * one of its groups is null, for example when a configuration is null, or when an unmatched
     * type falls to a Default group that is not there. Each remaining type is passed on to the
     * listeners only if isServiceChanged finds a difference.
     */
    private void callEventTypeListenerOnChange(ServiceGroups newServiceGroupsConfiguration, ServiceGroups previousServiceGroupsConfiguration) {
        // now check which event types changed
        Set<String> relevantEventTypes = eventTypeChangeListeners.keySet();
        Map<String, ServiceGroup> previousEventTypes = getRelevantEventTypesMap(previousServiceGroupsConfiguration, relevantEventTypes);
        Map<String, ServiceGroup> newEventTypes = getRelevantEventTypesMap(newServiceGroupsConfiguration, relevantEventTypes);
        for (Map.Entry<String, ServiceGroup> newEntry : newEventTypes.entrySet()) {
            String qname = newEntry.getKey();
            ServiceGroup newServiceGroup = newEntry.getValue();
            ServiceGroup previousServiceGroup = previousEventTypes.get(qname);
            if (newServiceGroup != null && previousServiceGroup != null) {
                if (isServiceChanged(previousServiceGroup, newServiceGroup)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Call change for event type: {} for service group {}", qname, newServiceGroup.getName());
                    }
                    callListener(qname, previousServiceGroup, newServiceGroup);
                }
            } else {
                if (log.isDebugEnabled()) {
                    if (newServiceGroup == null) {
                        log.debug("newServiceGroup invalid (null)");
                    }
                    if (previousServiceGroup == null) {
                        log.debug("previousServiceGroup invalid (null)");
                    }
                }
            }
        }
    }

    /**
     * The remembered configuration is substituted only when the previous content did not parse.
     * When the previous configuration is non-null, the call just before has already stored it, so
     * both refer to the same object.
     */
    private ServiceGroups getValidPreviousConfiguration(ServiceGroups newServiceGroupsConfiguration, ServiceGroups previousServiceGroupsConfiguration) {
        if (previousServiceGroupsConfiguration == null) {
            previousServiceGroupsConfiguration = previousValidConfiguration;
            if (log.isDebugEnabled()) {
                log.debug("Use previous valid configuration for comparison:");
                logServiceGroupConfigurationChanges(previousServiceGroupsConfiguration, newServiceGroupsConfiguration);
            }
        }
        return previousServiceGroupsConfiguration;
    }

    /**
     * A null configuration passes this check. Only a parsed configuration without a group named
     * "Default" is rejected, and that group is the one unmatched event types are routed to.
     */
    private void checkDefaultServiceGroupInConfiguration(ServiceGroups serviceGroupsConfiguration) throws PersistedConfigurationException {
        if (serviceGroupsConfiguration != null && serviceGroupsConfiguration.getServiceGroup("Default") == null) {
            if (log.isDebugEnabled()) {
                log.debug("No Default service group available in configuration file! Configuration might be empty!");
            }
            throw new PersistedConfigurationException(Messages.getMessage("DEVDERCE0023", "Default"));
        }
    }

    /**
     * Returns null instead of throwing when the bytes cannot be unmarshalled into
     * ServiceGroupsImpl, so callers treat null as invalid content.
     */
    private static ServiceGroups unmarshalServiceGroupConfiguration(byte[] content) {
        ServiceGroups newServiceGroupsConfiguration = null;
        try {
            newServiceGroupsConfiguration = (ServiceGroups) JsonMarshalling.unmarshallFromByteArray(content, ServiceGroupsImpl.class);
        } catch (PersistedConfigurationException e1) {
            log.error(Messages.getMessage("DEVDERCE0027"));
        }
        return newServiceGroupsConfiguration;
    }

    /**
     * Debug-only dump of both configurations, previous first, separated by blank lines.
     */
    private static void logServiceGroupConfigurationChanges(ServiceGroups previousServiceGroupsConfiguration, ServiceGroups newServiceGroupsConfiguration) {
        if (log.isDebugEnabled()) {
            log.debug("\n");
            logServiceGroupConfiguration(previousServiceGroupsConfiguration, "previous service groups configuration");
            log.debug("\n");
            logServiceGroupConfiguration(newServiceGroupsConfiguration, "new service groups configuration");
            log.debug("\n");
        }
    }

    /**
     * The parameter is logged under the given header whether it holds the previous or the new
     * configuration, and a null configuration prints as (null).
     */
    private static void logServiceGroupConfiguration(ServiceGroups previousServiceGroupsConfiguration, String header) {
        if (log.isDebugEnabled()) {
            log.debug("**********************************************************************");
            log.debug(header);
            log.debug("**********************************************************************");
            if (previousServiceGroupsConfiguration == null) {
                log.debug("(null)");
            } else {
                for (ServiceGroup serviceGroup : previousServiceGroupsConfiguration.listServiceGroups()) {
                    log.debug("----------------------------------------------------------------------");
                    log.debug("Service Group:                   {}", serviceGroup.getName());
                    log.debug("Services:                        {}", serviceGroup.listServices());
                    log.debug("Use local Store&Forward queue:   {}", serviceGroup.getUseLocalStoreAndForwardQueue());
                    log.debug("Event types:                     {}", serviceGroup.listEventTypes());
                }
            }
            log.debug("**********************************************************************");
        }
    }

    /**
     * Works on a copy because removing from the listener map's key set would also remove entries
     * from that map. Each event type goes to the first group, in listServiceGroups order, that
     * lists it, and is then dropped from the copy, so later groups that list it are ignored. The
     * loop returns early once every type is found. Example: listened types {A, B, C}, where G1
     * lists A and B and no group lists C, gives A→G1, B→G1, C→Default group.
     */
    private static Map<String, ServiceGroup> getRelevantEventTypesMap(ServiceGroups serviceGroups, Set<String> relevantEventTypes) {
        // find service group of listen event types
        Set<String> copyOfRelevantEventTypes = new HashSet<>(relevantEventTypes);
        Map<String, ServiceGroup> result = new LinkedHashMap<>();
        // A null configuration yields an empty map, so every lookup in it finds no group.
        if (serviceGroups != null) {
            for (ServiceGroup serviceGroup : serviceGroups.listServiceGroups()) {
                for (String eventType : serviceGroup.listEventTypes()) {
                    if (copyOfRelevantEventTypes.contains(eventType)) {
                        result.put(eventType, serviceGroup);
                        copyOfRelevantEventTypes.remove(eventType);
                        if (copyOfRelevantEventTypes.isEmpty()) {
                            return result;
                        }
                    }
                }
            }
            // in case there are remaining event types assign the Default service group
            ServiceGroup defaultServiceGroup = serviceGroups.getServiceGroup("Default");
            for (String eventType : copyOfRelevantEventTypes) {
                result.put(eventType, defaultServiceGroup);
            }
        }
        return result;
    }

    /**
     * Reports a change as soon as any one of five checks fires. Because && short-circuits, the
     * later checks and their debug output are skipped after the first hit. Membership uses
     * List.contains, which relies on ServiceEntry.equals and ignores order. So [a, b] against [b,
     * a] counts as unchanged, while [a, b] against [a, c] has equal sizes and is caught by the
     * added check, since c was absent before.
     */
    private static boolean isServiceChanged(final ServiceGroup previousServiceGroup, final ServiceGroup newServiceGroup) {
        // Its only caller here already skips null groups, so this exception does not arise on that
        // path.
        checkArguments(newServiceGroup);
        List<ServiceEntry> previousServices = null;
        if (previousServiceGroup != null) {
            previousServices = previousServiceGroup.listServices();
        }
        List<ServiceEntry> newServices = newServiceGroup.listServices();

        if (!isNewConfiguration(previousServices, newServices) &&
            !isNumberOfServicesChanged(previousServices, newServices) &&
            !isAtLeastOneNewServiceAdded(previousServices, newServices) &&
            !isAtLeastOneServiceRemoved(previousServices, newServices) &&
            !isUseLocalStoreAndForwardQueueChanged(previousServiceGroup, newServiceGroup)) {

            if (log.isDebugEnabled()) {
                log.debug("isServiceChanged: no change found between {}", previousServiceGroup);
                log.debug("                                      and {}", newServiceGroup);
            }
            return false;
        } else {
            return true;
        }
    }

    private static void checkArguments(final ServiceGroup newServiceGroup) {
        if (newServiceGroup == null) {
            throw new IllegalArgumentException(Messages.getMessage("DEVDERCE0100"));
        }
    }

    /**
     * Returns true on the first previous entry that no new entry equals, so an entry whose fields
     * changed also counts as removed. With a null list on either side it reports no change.
     */
    private static boolean isAtLeastOneServiceRemoved(List<ServiceEntry> previousServices, List<ServiceEntry> newServices) {
        if (previousServices != null && newServices != null) {
            for (ServiceEntry previousServiceEntry : previousServices) {
                if (!newServices.contains(previousServiceEntry)) {
                    if (log.isDebugEnabled()) {
                        log.debug("At least one service removed/changed: {}", previousServiceEntry.getServiceName());
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Mirror of the removal check: it returns true on the first new entry that no previous entry
     * equals.
     */
    private static boolean isAtLeastOneNewServiceAdded(List<ServiceEntry> previousServices, List<ServiceEntry> newServices) {
        if (previousServices != null && newServices != null) {
            for (ServiceEntry newServiceEntry : newServices) {
                if (!previousServices.contains(newServiceEntry)) {
                    if (log.isDebugEnabled()) {
                        log.debug("At least one service added/changed: {}", newServiceEntry.getServiceName());
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only a missing previous service list paired with a present new list counts as new. A
     * non-null previous list, even an empty one, is left to the other checks.
     */
    private static boolean isNewConfiguration(List<ServiceEntry> previousServices, List<ServiceEntry> newServices) {
        if (previousServices == null && newServices != null) {
            if (log.isDebugEnabled()) {
                log.debug("New configuration: ");
                log.debug("Services before: (null)");
                log.debug("Services after:  {}", newServices);
            }
            return true;
        }
        return false;
    }

    /**
     * Example: two services before and three after return true here, before the per-entry checks
     * run.
     */
    private static boolean isNumberOfServicesChanged(List<ServiceEntry> previousServices, List<ServiceEntry> newServices) {
        if (previousServices != null && newServices != null && previousServices.size() != newServices.size()) {
            if (log.isDebugEnabled()) {
                log.debug("Number of services changed: ");
                log.debug("Services before: {}", previousServices);
                log.debug("Services after:  {}", newServices);
            }

            return true;
        }

        return false;
    }

    /**
     * The comparison uses equals called on the previous value. A change is reported only when both
     * groups are non-null.
     */
    private static boolean isUseLocalStoreAndForwardQueueChanged(ServiceGroup previousServiceGroup, ServiceGroup newServiceGroup) {
        if (previousServiceGroup != null && newServiceGroup != null) {
            UseLocalStoreAndForwardQueue previousValue = previousServiceGroup.getUseLocalStoreAndForwardQueue();
            UseLocalStoreAndForwardQueue newValue = newServiceGroup.getUseLocalStoreAndForwardQueue();
            if (!previousValue.equals(newValue)) {
                if (log.isDebugEnabled()) {
                    log.debug("Use local Store&Forward queue changed: ");
                    log.debug("Use local Store&Forward queue before: {}", previousValue);
                    log.debug("Use local Store&Forward queue after: {}", newValue);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * The listener list for the event type is copied while holding the lock on the listener map.
     * Listeners are then called outside that lock, so registrations made in the meantime do not
     * affect this round. Each listener receives its own ChangedEventTypeEntryImpl carrying the
     * type name and both groups. An exception from one listener stops the remaining listeners and
     * event types, and onFileContentChange logs it.
     */
    private void callListener(String qname, ServiceGroup previousServiceGroup, ServiceGroup newServiceGroup) {
        if (log.isDebugEnabled()) {
            log.debug("Calling listeners for event type {}...", qname);
        }

        List<EventTypeChangeListener> listenerlist = null;
        synchronized (eventTypeChangeListeners) {
            List<EventTypeChangeListener> originalList = eventTypeChangeListeners.get(qname);
            if (originalList != null) {
                listenerlist = new ArrayList<>(originalList);
            }
        }

        if (listenerlist != null && !listenerlist.isEmpty()) {
            for (EventTypeChangeListener listener : listenerlist) {
                if (log.isDebugEnabled()) {
                    log.debug("Calling onEventTypeChanged()...");
                }

                listener.onEventTypeChanged(new ChangedEventTypeEntryImpl(qname, previousServiceGroup, newServiceGroup));
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("No listeners found for event type {}.", qname);
            }
        }
    }
}
