package com.zallador.events.routing.impl.subscriber;

import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.impl.EventRoutingInternal;
import com.zallador.events.routing.impl.ReceivingInfrastructureUtils;
import com.zallador.events.routing.impl.json.JsonFileManager;
import com.zallador.events.routing.service.ExclusiveDurableAnyOrderAckSubscriberInfo;
import com.zallador.events.routing.service.ExclusiveDurableInOrderAckSubscriberInfo;
import com.zallador.events.routing.service.SerialDurableSubscriberInfo;
import com.zallador.events.routing.service.SharedDurableSubscriberInfo;
import com.zallador.events.routing.service.SubscriberInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps, per event type, the durable subscription ids of inactive subscribers and the source
 * service, in one JSON file. Every call reads the file afresh and writes the whole root back, so
 * nothing is cached between calls; synchronized only orders calls on this one instance.
 */
public class InactiveSubscriptionsManager extends JsonFileManager {

	private static final Logger log = LoggerFactory.getLogger(InactiveSubscriptionsManager.class);

	/**
	 * Used only to look up the class that a stored source service configuration is read as.
	 */
	private EventRoutingInternal evenRouting;

	public InactiveSubscriptionsManager(File durableSubscriptionIdsFile, EventRoutingInternal evenRouting) {
		super(durableSubscriptionIdsFile);
		this.evenRouting = evenRouting;
	}

	/**
	 * Sets the name of the source service to the in-memory model and saves it
	 * to the durable subscription Ids file.
	 * 
	 * @param eventTypeName
	 *            the event type name of the service
	 * @param sourceServiceName
	 *            the name of the service.
	 */
	public synchronized void setSourceServiceName(String eventTypeName, String sourceServiceName) throws IOException {
		// getRoot gives an empty root when the file is absent or zero-length, and
		// getEventTypeEntry adds the event type if missing, so this setter can create both the
		// file and the entry.
		InactiveSubscriptionsRoot root = getRoot();
		InactiveSubscriptionsEventTypeEntry inactiveSubscriptionsEventTypeEntry = getEventTypeEntry(root, eventTypeName);
		inactiveSubscriptionsEventTypeEntry.setSourceServiceName(sourceServiceName);
		marshal(root, jsonFile);
	}

	/**
	 * Sets the type of the source service to the in-memory model and saves it
	 * to the durable subscription Ids file.
	 * 
	 * @param eventTypeName
	 *            the event type name of the service
	 * @param sourceServiceType
	 *            the type of the service.
	 */
	public synchronized void setSourceServiceType(String eventTypeName, String sourceServiceType) throws IOException {
		InactiveSubscriptionsRoot root = getRoot();
		InactiveSubscriptionsEventTypeEntry inactiveSubscriptionsEventTypeEntry = getEventTypeEntry(root, eventTypeName);
		inactiveSubscriptionsEventTypeEntry.setSourceServiceType(sourceServiceType);
		marshal(root, jsonFile);
	}

	/**
	 * Sets the configuration of the source service to the in-memory model and
	 * saves it to the durable subscription Ids file.
	 * 
	 * @param eventTypeName
	 *            the event type name of the service
	 * @param sourceServiceConfiguration
	 *            the configuration of the service.
	 */
	public synchronized void setSourceServiceConfiguration(String eventTypeName, Object sourceServiceConfiguration) throws IOException {
		InactiveSubscriptionsRoot root = getRoot();
		InactiveSubscriptionsEventTypeEntry inactiveSubscriptionsEventTypeEntry = getEventTypeEntry(root, eventTypeName);
		inactiveSubscriptionsEventTypeEntry.setSourceServiceConfiguration(sourceServiceConfiguration);
		marshal(root, jsonFile);
	}

	/**
	 * Sets the source service to the in-memory model and saves it to the
	 * durable subscription Ids file.
	 * 
	 * @param eventTypeName
	 *            the event type name of the service
	 * @param serviceName
	 *            the name of the service.
	 * @param serviceType
	 *            the type of the service.
	 * @param sourceServiceConfiguration
	 *            the configuration of the service
	 */
	public synchronized void setSourceService(String eventTypeName, String serviceName, String serviceType, Object sourceServiceConfiguration) throws IOException {
		// All three fields are set on the same root before one write, so the file never holds only
		// some of them.
		InactiveSubscriptionsRoot root = getRoot();
		InactiveSubscriptionsEventTypeEntry inactiveSubscriptionsEventTypeEntry = getEventTypeEntry(root, eventTypeName);
		inactiveSubscriptionsEventTypeEntry.setSourceServiceName(serviceName);
		inactiveSubscriptionsEventTypeEntry.setSourceServiceType(serviceType);
		inactiveSubscriptionsEventTypeEntry.setSourceServiceConfiguration(sourceServiceConfiguration);
		marshal(root, jsonFile);
	}

	/**
	 * Adds the given durable subscriber Id to the in-memory model and saves it
	 * to the durable subscription Ids file.
	 * 
	 * @param eventTypeName
	 *            the event type name of the subscriber
	 * @param subscriberInfo
	 *            the subscription information from which the durable subscriber
	 *            id will be extracted.
	 */
	public synchronized void addInactiveDurableSubscription(String eventTypeName, SubscriberInfo subscriberInfo) throws IOException {
		InactiveSubscriptionsRoot root = getRoot();
		// The id is taken from the subscriber params before the type checks; if subscriberInfo
		// matches none of the four types, no id is added, but a newly created empty entry is still
		// written.
		String subscriberId = ReceivingInfrastructureUtils.getDurableSubscriberId(subscriberInfo.getSubscriberParams());
		InactiveSubscriptionsEventTypeEntry inactiveSubscriptionsEventTypeEntry = getEventTypeEntry(root, eventTypeName);
		// The first matching type wins, so the order of these checks decides the list for a class
		// that is an instance of more than one type.
		if (ExclusiveDurableInOrderAckSubscriberInfo.class.isInstance(subscriberInfo)) {
			inactiveSubscriptionsEventTypeEntry.addExclusiveInOrderDurableSubscriptionId(subscriberId);
		} else if (ExclusiveDurableAnyOrderAckSubscriberInfo.class.isInstance(subscriberInfo)) {
			inactiveSubscriptionsEventTypeEntry.addExclusiveAnyOrderDurableSubscriptionId(subscriberId);
		} else if (SharedDurableSubscriberInfo.class.isInstance(subscriberInfo)) {
			inactiveSubscriptionsEventTypeEntry.addSharedDurableSubscriptionId(subscriberId);
		} else if (SerialDurableSubscriberInfo.class.isInstance(subscriberInfo)) {
			inactiveSubscriptionsEventTypeEntry.addSerialDurableSubscriptionId(subscriberId);
		}

		marshal(root, jsonFile);
	}

	/**
	 * Removes the given durable subscriber Id from the durable subscription Ids
	 * file.
	 * 
	 * @param eventTypeName
	 *            the event type name of the subscriber
	 * @param subscriptionId
	 *            the durable subscriber Id to remove.
	 */
	public synchronized void removeDurableSubscription(String eventTypeName, String subscriptionId) throws IOException {
		// Unlike the setters, this reads with unmarshal directly, so a zero-length file is not
		// deleted here and the parse exception (an IOException) propagates. A missing file or
		// entry leaves the file untouched.
		if (jsonFile.exists()) {
			InactiveSubscriptionsRoot root = unmarshal(jsonFile, InactiveSubscriptionsRoot.class);
			InactiveSubscriptionsEventTypeEntry inactiveSubscriptionsEventTypeEntry = root.getEventType(eventTypeName);
			if (inactiveSubscriptionsEventTypeEntry != null) {
				inactiveSubscriptionsEventTypeEntry.removeDurableSubscriptionId(subscriptionId);
				// Once the last id is gone, the whole entry is removed, and the source service
				// name, type and configuration stored on it go with it.
				if (!inactiveSubscriptionsEventTypeEntry.areThereInactiveSubscribers()) {
					root.clearEventTypeEntry(eventTypeName);
				}
				marshal(root, jsonFile);
			}
		}
	}

	/**
	 * Deletes the source service from the persisted file.
	 * 
	 * @param eventTypeName
	 *            the event type name of the service
	 */
	public synchronized void deleteSourceService(String eventTypeName) throws IOException {
		if (jsonFile.exists()) {
			InactiveSubscriptionsRoot root = unmarshal(jsonFile, InactiveSubscriptionsRoot.class);
			InactiveSubscriptionsEventTypeEntry inactiveSubscriptionsEventTypeEntry = root.getEventType(eventTypeName);
			if (inactiveSubscriptionsEventTypeEntry != null) {
				// Only the source service fields are reset; the entry and its subscription ids
				// stay even if it has no inactive subscribers.
				inactiveSubscriptionsEventTypeEntry.resetSourceService();
				marshal(root, jsonFile);
			}
		}
	}

	/**
	 * Gets the name of the service of the given event type from the durable
	 * subscriptions Ids file.
	 * 
	 * @param eventTypeName
	 *            the event type name of the service
	 * 
	 * @return String the name of the service
	 */
	public synchronized String getSourceServiceName(String eventTypeName) throws IOException {
		// Stays null when the file or the event type entry does not exist.
		String sourceServiceName = null;
		if (jsonFile.exists()) {
			InactiveSubscriptionsRoot root = unmarshal(jsonFile, InactiveSubscriptionsRoot.class);
			InactiveSubscriptionsEventTypeEntry inactiveSubscriptionsEventTypeEntry = root.getEventType(eventTypeName);
			if (inactiveSubscriptionsEventTypeEntry != null) {
				sourceServiceName = inactiveSubscriptionsEventTypeEntry.getSourceServiceName();
			}
		}
		return sourceServiceName;
	}

	/**
	 * Gets the type of the service of the given event type from the durable
	 * subscriptions Ids file.
	 * 
	 * @param eventTypeName
	 *            the event type name of the service
	 * 
	 * @return String the type of the service
	 */
	public synchronized String getSourceServiceType(String eventTypeName) throws IOException {
		String sourceServiceType = null;
		if (jsonFile.exists()) {
			InactiveSubscriptionsRoot root = unmarshal(jsonFile, InactiveSubscriptionsRoot.class);
			InactiveSubscriptionsEventTypeEntry inactiveSubscriptionsEventTypeEntry = root.getEventType(eventTypeName);
			if (inactiveSubscriptionsEventTypeEntry != null) {
				sourceServiceType = inactiveSubscriptionsEventTypeEntry.getSourceServiceType();
			}
		}
		return sourceServiceType;
	}

	/**
	 * Gets the configuration of the service of the given event type from the
	 * durable subscriptions Ids file.
	 * 
	 * @param eventTypeName
	 *            the event type name of the service
	 * 
	 * @return Object the configuration of the service
	 */
	public synchronized Object getSourceServiceConfiguration(String eventTypeName) throws IOException, EventRoutingException, PersistedConfigurationException {
		Object sourceServiceConfiguration = null;
		if (jsonFile.exists()) {
			InactiveSubscriptionsRoot root = unmarshal(jsonFile, InactiveSubscriptionsRoot.class);
			InactiveSubscriptionsEventTypeEntry eventTypeEntry = root.getEventType(eventTypeName);
			if (eventTypeEntry != null) {
				String sourceServiceName = eventTypeEntry.getSourceServiceName();
				String sourceServiceType = eventTypeEntry.getSourceServiceType();
				// Without a service name there is no configuration class to resolve, so null is
				// returned.
				if (sourceServiceName != null) {
					// An "In-Process" service type never yields a configuration; null is returned
					// for it.
					if (!"In-Process".equals(sourceServiceType)) {
						// The stored configuration is read as the class that evenRouting reports
						// for this service name and type.
						sourceServiceConfiguration = eventTypeEntry.getSourceServiceConfiguration(evenRouting.getServiceConfigurationClass(sourceServiceName, sourceServiceType));
					}
				}
			}
		}
		return sourceServiceConfiguration;
	}

	/**
	 * Gets a list of exclusive in-order durable subscriber Ids from the durable
	 * subscriptions Ids file.
	 * 
	 * @param eventTypeName
	 *            the event type name of the subscribers
	 * 
	 * @return List<String> a list of durable subscriber Ids
	 */
	public synchronized List<String> getExclusiveInOrderSubscriberIds(String eventTypeName) throws IOException {
		// Always a new list, empty when the file or entry is missing, so callers may change it
		// without touching the file.
		List<String> durableSubscriptionIds = new ArrayList<String>();
		if (jsonFile.exists()) {
			InactiveSubscriptionsRoot root = unmarshal(jsonFile, InactiveSubscriptionsRoot.class);
			InactiveSubscriptionsEventTypeEntry inactiveSubscriptionsEventTypeEntry = root.getEventType(eventTypeName);
			if (inactiveSubscriptionsEventTypeEntry != null) {
				durableSubscriptionIds.addAll(inactiveSubscriptionsEventTypeEntry.getExclusiveInOrderDurableSubscriptionIds());
			}
		}
		return durableSubscriptionIds;
	}

	/**
	 * Gets a list of exclusive any order durable subscriber Ids from the
	 * durable subscriptions Ids file.
	 * 
	 * @param eventTypeName
	 *            the event type name of the subscribers
	 * 
	 * @return List<String> a list of durable subscriber Ids
	 */
	public synchronized List<String> getExclusiveAnyOrderSubscriberIds(String eventTypeName) throws IOException {
		List<String> durableSubscriptionIds = new ArrayList<String>();
		if (jsonFile.exists()) {
			InactiveSubscriptionsRoot root = unmarshal(jsonFile, InactiveSubscriptionsRoot.class);
			InactiveSubscriptionsEventTypeEntry inactiveSubscriptionsEventTypeEntry = root.getEventType(eventTypeName);
			if (inactiveSubscriptionsEventTypeEntry != null) {
				durableSubscriptionIds.addAll(inactiveSubscriptionsEventTypeEntry.getExclusiveAnyOrderDurableSubscriptionIds());
			}
		}
		return durableSubscriptionIds;
	}

	/**
	 * Retrieves the shared durable subscriptions ids for the given event type
	 * from the durable subscriptions Ids file.
	 * 
	 * @param eventTypeName
	 *            the event type name of the subscribers
	 * 
	 * @return the shared durable subscriptions ids
	 */
	public synchronized List<String> getSharedInactiveSubscriberIds(String eventTypeName) throws IOException {
		List<String> durableSubscriptionIds = new ArrayList<String>();
		if (jsonFile.exists()) {
			InactiveSubscriptionsRoot root = unmarshal(jsonFile, InactiveSubscriptionsRoot.class);
			InactiveSubscriptionsEventTypeEntry inactiveSubscriptionsEventTypeEntry = root.getEventType(eventTypeName);
			if (inactiveSubscriptionsEventTypeEntry != null) {
				durableSubscriptionIds.addAll(inactiveSubscriptionsEventTypeEntry.getSharedDurableSubscriptionIds());
			}
		}
		return durableSubscriptionIds;
	}
	
	/**
	 * Retrieves the serial durable subscriptions ids for the given event type
	 * from the durable subscriptions Ids file.
	 * 
	 * @param eventTypeName
	 *            the event type name of the subscribers
	 * 
	 * @return the serial durable subscriptions ids
	 */
	public synchronized List<String> getSerialInactiveSubscriberIds(String eventTypeName) throws IOException {
		List<String> durableSubscriptionIds = new ArrayList<String>();
		if (jsonFile.exists()) {
			InactiveSubscriptionsRoot root = unmarshal(jsonFile, InactiveSubscriptionsRoot.class);
			InactiveSubscriptionsEventTypeEntry inactiveSubscriptionsEventTypeEntry = root.getEventType(eventTypeName);
			if (inactiveSubscriptionsEventTypeEntry != null) {
				durableSubscriptionIds.addAll(inactiveSubscriptionsEventTypeEntry.getSerialDurableSubscriptionIds());
			}
		}
		return durableSubscriptionIds;
	}

	/**
	 * Gets a list of durable subscriber Ids from the durable subscriptions Ids
	 * file. This list includes exclusive in-order subscribers, exclusive any
	 * order subscribers, shared subscribers and serial subscribers for the
	 * given event type.
	 * 
	 * @param eventTypeName
	 *            the event type name of the subscribers
	 * 
	 * @return List<String> a list of subscriber Ids for the eventTypeName
	 */
	public synchronized List<String> getInactiveSubscriberIds(String eventTypeName) throws IOException {
		// Ids come in the order exclusive in-order, exclusive any-order, shared, serial; an id
		// present in more than one list appears more than once.
		List<String> durableSubscriptionIds = new ArrayList<String>();
		if (jsonFile.exists()) {
			InactiveSubscriptionsRoot root = unmarshal(jsonFile, InactiveSubscriptionsRoot.class);
			InactiveSubscriptionsEventTypeEntry inactiveSubscriptionsEventTypeEntry = root.getEventType(eventTypeName);
			if (inactiveSubscriptionsEventTypeEntry != null) {
				durableSubscriptionIds.addAll(inactiveSubscriptionsEventTypeEntry.getExclusiveInOrderDurableSubscriptionIds());
				durableSubscriptionIds.addAll(inactiveSubscriptionsEventTypeEntry.getExclusiveAnyOrderDurableSubscriptionIds());
				durableSubscriptionIds.addAll(inactiveSubscriptionsEventTypeEntry.getSharedDurableSubscriptionIds());
				durableSubscriptionIds.addAll(inactiveSubscriptionsEventTypeEntry.getSerialDurableSubscriptionIds());
			}
		}
		return durableSubscriptionIds;
	}

	/**
	 * Gets the number of inactive shared durable subscribers for the given
	 * event type and subscriber Id from the durable subscriptions Ids file.
	 * 
	 * @param eventTypeName
	 *            the event type name of the subscribers
	 * @param subscriberId
	 *            the shared subscriber Id of the subscribers
	 * 
	 * @return the number of inactive shared durable subscribers
	 */
	public synchronized int getInactiveSharedSubscriberCount(String eventTypeName, String subscriberId) throws IOException {
		// Zero when the file or entry is missing.
		int sharedSubscribersCount = 0;
		if (jsonFile.exists()) {
			InactiveSubscriptionsRoot root = unmarshal(jsonFile, InactiveSubscriptionsRoot.class);
			InactiveSubscriptionsEventTypeEntry inactiveSubscriptionsEventTypeEntry = root.getEventType(eventTypeName);
			if (inactiveSubscriptionsEventTypeEntry != null) {
				sharedSubscribersCount = inactiveSubscriptionsEventTypeEntry.getInactiveSharedSubscriberCount(subscriberId);
			}
		}
		return sharedSubscribersCount;
	}

	/**
	 * Gets the number of inactive serial durable subscribers for the given
	 * event type and subscriber Id from the durable subscriptions Ids file.
	 * 
	 * @param eventTypeName
	 *            the event type name of the subscribers
	 * @param subscriberId
	 *            the serial subscriber Id of the subscribers
	 * 
	 * @return the number of inactive serial durable subscribers
	 */
	public synchronized int getInactiveSerialSubscriberCount(String eventTypeName, String subscriberId) throws IOException {
		int serialSubscribersCount = 0;
		if (jsonFile.exists()) {
			InactiveSubscriptionsRoot root = unmarshal(jsonFile, InactiveSubscriptionsRoot.class);
			InactiveSubscriptionsEventTypeEntry inactiveSubscriptionsEventTypeEntry = root.getEventType(eventTypeName);
			if (inactiveSubscriptionsEventTypeEntry != null) {
				serialSubscribersCount = inactiveSubscriptionsEventTypeEntry.getInactiveSerialSubscriberCount(subscriberId);
			}
		}
		return serialSubscribersCount;
	}

	/**
	 * Returns null when the event type is absent and never writes; changes made to the returned
	 * entry are not saved.
	 */
	public synchronized InactiveSubscriptionsEventTypeEntry getEventTypeEntry(String eventTypeName) throws IOException {
		InactiveSubscriptionsRoot root = getRoot();
		return root.getEventType(eventTypeName);
	}

	/**
	 * Also true when the file is missing or was just deleted for being zero-length.
	 */
	public synchronized boolean isFileEmpty() throws IOException {
		InactiveSubscriptionsRoot root = getRoot();
		return root.isFileEmpty();
	}

	public synchronized List<String> getEventTypeNames() throws IOException {
		InactiveSubscriptionsRoot root = getRoot();
		return root.getEventTypeNames();
	}

	public synchronized List<InactiveSubscriptionsEventTypeEntry> getEventTypeEntries() throws IOException {
		InactiveSubscriptionsRoot root = getRoot();
		return root.getEventTypeEntries();
	}

	/**
	 * Returns the absolute path as a string rather than the File itself.
	 */
	@Override
	public String getJsonFile() {
		return jsonFile.getAbsolutePath();
	}

	/**
	 * A zero-length file makes Jackson throw MismatchedInputException; the file is then deleted
	 * and an empty root returned. A non-empty file that throws the same exception is kept, yet an
	 * empty root is still returned, so a following write replaces its content.
	 */
	private InactiveSubscriptionsRoot getRoot() throws IOException {
		if (jsonFile.exists()) {
			try {
				return unmarshal(jsonFile, InactiveSubscriptionsRoot.class);
			} catch (MismatchedInputException e) {
				handleFileBeingEmpty();
			}
		}
		return new InactiveSubscriptionsRoot();
	}

	/**
	 * Get-or-create: a new entry is added only to the in-memory root and reaches the file only
	 * when the caller marshals it.
	 */
	private InactiveSubscriptionsEventTypeEntry getEventTypeEntry(InactiveSubscriptionsRoot root, String eventTypeName) {
		InactiveSubscriptionsEventTypeEntry inactiveSubscriptionsEventTypeEntry = root.getEventType(eventTypeName);
		if (inactiveSubscriptionsEventTypeEntry == null) {
			inactiveSubscriptionsEventTypeEntry = new InactiveSubscriptionsEventTypeEntry();
			inactiveSubscriptionsEventTypeEntry.setName(eventTypeName);
			root.addEventType(inactiveSubscriptionsEventTypeEntry);
		}
		return inactiveSubscriptionsEventTypeEntry;
	}

	private void handleFileBeingEmpty() {
		// Only a zero-length file is deleted, after a warning with its path.
		if (jsonFile != null && jsonFile.length() == 0l) {
			log.warn(Messages.getMessage("DEVDERW0143", jsonFile.getAbsolutePath()));
			jsonFile.delete();
		}

	}
}
