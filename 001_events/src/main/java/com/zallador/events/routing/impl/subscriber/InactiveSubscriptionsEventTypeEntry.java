/*
 * Holds, for one event type, the durable subscriptions that are currently inactive, plus the name,
 * type and configuration of the source service, in a form Jackson reads and writes. Exclusive
 * in-order and any-order subscriptions are kept as sets of ids. Shared and serial subscriptions
 * are kept as maps from id to a count of inactive subscribers, raised by the add methods and
 * lowered by removeDurableSubscriptionId. The class-level NON_EMPTY rule leaves null fields and
 * empty collections out of the JSON. The configuration is stored as a JSON string and turned to
 * and from an object via JsonFileManager when a caller supplies one or asks for it with a concrete
 * class.
 */
package com.zallador.events.routing.impl.subscriber;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.zallador.events.routing.impl.json.JsonFileManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Transient object representing the situation that an event type has inactive durable subscriptions.
 * Contains also the information about the source service.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class InactiveSubscriptionsEventTypeEntry {

	/**
	 * JSON property names used by the Jackson getter and setter annotations below.
	 */
	public static final String TYPE_ENTRY_NAME = "name";
	public static final String TYPE_ENTRY_SOURCE_SERVICE_NAME = "source-service-name";
	public static final String TYPE_ENTRY_SOURCE_SERVICE_TYPE = "source-service-type";
	public static final String TYPE_ENTRY_SOURCE_SERVICE_CONFIGURATION = "source-service-configuration";
	public static final String TYPE_ENTRY_SHARED_SUBSCRIPTION_IDS = "sharedDurableSubscriptionIds";
	public static final String TYPE_ENTRY_SERIAL_SUBSCRIPTION_IDS = "serialDurableSubscriptionIds";
	public static final String TYPE_ENTRY_ENTRY = "entry";
	public static final String TYPE_ENTRY_KEY = "key";
	public static final String TYPE_ENTRY_VALUE = "value";
	public static final String TYPE_ENTRY_ANY_ORDER_IDS = "exclusive-any-order-durable-ids";
	public static final String TYPE_ENTRY_IN_ORDER_IDS = "exclusive-in-order-durable-ids";

	private String name;
	private String serviceName;
	private String serviceType;
	/**
	 * Object form of the configuration; the JSON property carries only the string form below.
	 */
	private Object serviceConfiguration;

	/**
	 * JSON text of the configuration, the form that is persisted; setSourceServiceConfiguration
	 * keeps it in step with serviceConfiguration.
	 */
	private String sourceServiceConfigurationString;

	private Set<String> exclusiveInOrderDurableSubscriptionIds = new HashSet<String>();
	private Set<String> exclusiveAnyOrderDurableSubscriptionIds = new HashSet<String>();
	/**
	 * Maps an id to its number of inactive subscribers; the add and remove methods never leave a
	 * count below one.
	 */
	private Map<String, Integer> sharedDurableSubscriptionIds = new HashMap<String, Integer>();
	private Map<String, Integer> serialDurableSubscriptionIds = new HashMap<String, Integer>();

	@JsonGetter(TYPE_ENTRY_NAME)
	public String getName() {
		return name;
	}

	@JsonSetter(TYPE_ENTRY_NAME)
	public void setName(String name) {
		this.name = name;
	}

	@JsonGetter(TYPE_ENTRY_SOURCE_SERVICE_NAME)
	public String getSourceServiceName() {
		return serviceName;
	}

	@JsonSetter(TYPE_ENTRY_SOURCE_SERVICE_NAME)
	public void setSourceServiceName(String sourceService) {
		this.serviceName = sourceService;
	}

	@JsonGetter(TYPE_ENTRY_SOURCE_SERVICE_TYPE)
	public String getSourceServiceType() {
		return serviceType;
	}

	@JsonSetter(TYPE_ENTRY_SOURCE_SERVICE_TYPE)
	public void setSourceServiceType(String sourceServiceType) {
		this.serviceType = sourceServiceType;
	}

	@JsonGetter(TYPE_ENTRY_SOURCE_SERVICE_CONFIGURATION)
	public String getSourceServiceConfigurationAsString() {
		return sourceServiceConfigurationString;
	}

	@JsonSetter(TYPE_ENTRY_SOURCE_SERVICE_CONFIGURATION)
	public void setSourceServiceConfigurationAsString(String config) {
		this.sourceServiceConfigurationString = config;
	}

	@JsonIgnore
	public Object getSourceServiceConfiguration(Class<?> configurationClass) throws IOException {
		// Reparses the string on every call while it is set, so each call yields a new object of
		// the given class; returns null when no string is set.
		if (sourceServiceConfigurationString != null) {
			generateSourceServiceConfigurationObject(configurationClass);
		}
		return serviceConfiguration;
	}

	public void setSourceServiceConfiguration(Object sourceServiceConfiguration) throws IOException {
		// The object is stored before serializing, so if serialization throws, this field holds
		// the new object while the string keeps its previous value.
		this.serviceConfiguration = sourceServiceConfiguration;
		if (sourceServiceConfiguration != null) {
			generateSourceServiceConfigurationString();
		} else {
			// Null clears both forms.
			this.sourceServiceConfigurationString = null;
		}
	}

	@JsonGetter(TYPE_ENTRY_IN_ORDER_IDS)
	public Collection<String> getExclusiveInOrderDurableSubscriptionIds() {
		// Getters return copies, so callers cannot change the stored ids through them.
		return new HashSet<String>(exclusiveInOrderDurableSubscriptionIds);
	}

	@JsonSetter(TYPE_ENTRY_IN_ORDER_IDS)
	public void setExclusiveInOrderDurableSubscriptionIds(List<String> inOrderIds) {
		// Replaces the whole set; a null list makes addAll throw a NullPointerException after the
		// set has already been cleared.
		exclusiveInOrderDurableSubscriptionIds.clear();
		exclusiveInOrderDurableSubscriptionIds.addAll(inOrderIds);
	}

	@JsonGetter(TYPE_ENTRY_ANY_ORDER_IDS)
	public Collection<String> getExclusiveAnyOrderDurableSubscriptionIds() {
		return new HashSet<String>(exclusiveAnyOrderDurableSubscriptionIds);
	}

	@JsonSetter(TYPE_ENTRY_ANY_ORDER_IDS)
	public void setExclusiveAnyOrderDurableSubscriptionIds(List<String> anyOrderIds) {
		exclusiveAnyOrderDurableSubscriptionIds.clear();
		exclusiveAnyOrderDurableSubscriptionIds.addAll(anyOrderIds);
	}

	/**
	 * Ids only, without counts; ignored by Jackson so that the map getter below supplies the
	 * shared property.
	 */
	@JsonIgnore
	public Collection<String> getSharedDurableSubscriptionIds() {
		return new HashSet<String>(sharedDurableSubscriptionIds.keySet());
	}

	@JsonGetter(TYPE_ENTRY_SHARED_SUBSCRIPTION_IDS)
	public Map<String, Integer> getSharedDurableSubscriptions() {
		return new HashMap<String, Integer>(sharedDurableSubscriptionIds);
	}

	@JsonSetter(TYPE_ENTRY_SHARED_SUBSCRIPTION_IDS)
	public void setSharedDurableSubscriptions(Map<String, Integer> subscriptions) {
		sharedDurableSubscriptionIds.clear();
		sharedDurableSubscriptionIds.putAll(subscriptions);
	}

	@JsonIgnore
	public Collection<String> getSerialDurableSubscriptionIds() {
		return new HashSet<String>(serialDurableSubscriptionIds.keySet());
	}

	@JsonGetter(TYPE_ENTRY_SERIAL_SUBSCRIPTION_IDS)
	public Map<String, Integer> getSerialDurableSubscriptions() {
		return new HashMap<String, Integer>(serialDurableSubscriptionIds);
	}

	@JsonSetter(TYPE_ENTRY_SERIAL_SUBSCRIPTION_IDS)
	public void setSerialDurableSubscriptions(Map<String, Integer> subscriptions) {
		serialDurableSubscriptionIds.clear();
		serialDurableSubscriptionIds.putAll(subscriptions);
	}

	@JsonIgnore
	public int getInactiveSharedSubscriberCount(String subscriberId) {
		// Returns 0 for an id that has no entry.
		return sharedDurableSubscriptionIds.get(subscriberId) != null ? sharedDurableSubscriptionIds.get(subscriberId) : 0;
	}

	@JsonIgnore
	public int getInactiveSerialSubscriberCount(String subscriberId) {
		return serialDurableSubscriptionIds.get(subscriberId) != null ? serialDurableSubscriptionIds.get(subscriberId) : 0;
	}

	public void addExclusiveInOrderDurableSubscriptionId(String subscriptionId) {
		exclusiveInOrderDurableSubscriptionIds.add(subscriptionId);
	}

	public void addExclusiveAnyOrderDurableSubscriptionId(String subscriptionId) {
		exclusiveAnyOrderDurableSubscriptionIds.add(subscriptionId);
	}

	/**
	 * Each call adds one inactive subscriber for the id; for example, two calls for "a" store a→2.
	 */
	public void addSharedDurableSubscriptionId(String subscriptionId) {
		Integer subscribersCount = sharedDurableSubscriptionIds.get(subscriptionId);
		if (subscribersCount != null) {
			sharedDurableSubscriptionIds.put(subscriptionId, subscribersCount + 1);
		} else {
			sharedDurableSubscriptionIds.put(subscriptionId, 1);
		}
	}

	public void addSerialDurableSubscriptionId(String subscriptionId) {
		Integer subscribersCount = serialDurableSubscriptionIds.get(subscriptionId);
		if (subscribersCount != null) {
			serialDurableSubscriptionIds.put(subscriptionId, subscribersCount + 1);
		} else {
			serialDurableSubscriptionIds.put(subscriptionId, 1);
		}
	}

	/**
	 * Removes the id from every category at once: the exclusive sets drop it outright, while
	 * shared and serial counts go down by one. Example: shared a→2 becomes a→1, and a second call
	 * removes a.
	 */
	public void removeDurableSubscriptionId(String subscriptionId) {
		exclusiveInOrderDurableSubscriptionIds.remove(subscriptionId);
		exclusiveAnyOrderDurableSubscriptionIds.remove(subscriptionId);
		removeSharedDurableSubscriptionId(subscriptionId);
		removeSerialDurableSubscriptionId(subscriptionId);
	}

	private void removeSharedDurableSubscriptionId(String subscriptionId) {
		Integer subscribersCount = sharedDurableSubscriptionIds.get(subscriptionId);
		// A count of one, or no entry at all, removes the key instead of storing zero, which keeps
		// areThereInactiveSubscribers accurate.
		if (subscribersCount != null && subscribersCount > 1) {
			sharedDurableSubscriptionIds.put(subscriptionId, subscribersCount - 1);
		} else {
			sharedDurableSubscriptionIds.remove(subscriptionId);
		}
	}

	private void removeSerialDurableSubscriptionId(String subscriptionId) {
		Integer subscribersCount = serialDurableSubscriptionIds.get(subscriptionId);
		if (subscribersCount != null && subscribersCount > 1) {
			serialDurableSubscriptionIds.put(subscriptionId, subscribersCount - 1);
		} else {
			serialDurableSubscriptionIds.remove(subscriptionId);
		}
	}

	/**
	 * Clears all source service fields but keeps every subscription id and count.
	 */
	public void resetSourceService() {
		this.serviceName = null;
		this.serviceType = null;
		this.serviceConfiguration = null;
		this.sourceServiceConfigurationString = null;
	}

	/**
	 * True when any of the four collections is non-empty.
	 */
	public boolean areThereInactiveSubscribers() {
		return !(exclusiveInOrderDurableSubscriptionIds.isEmpty() && exclusiveAnyOrderDurableSubscriptionIds.isEmpty()
				&& sharedDurableSubscriptionIds.isEmpty() && serialDurableSubscriptionIds.isEmpty());
	}

	private void generateSourceServiceConfigurationString() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JsonFileManager.marshalToStream(serviceConfiguration, out);
		// Decoded as UTF-8, the encoding Jackson writes to a byte stream by default and the one
		// generateSourceServiceConfigurationObject uses to parse it back.
		sourceServiceConfigurationString = new String(out.toByteArray(), Charset.forName("UTF-8"));
	}

	private void generateSourceServiceConfigurationObject(Class<?> clazz) throws IOException {
		byte[] fileContents = sourceServiceConfigurationString.getBytes(Charset.forName("UTF-8"));
		// Overwrites serviceConfiguration with a freshly parsed object; the string must be
		// non-null, which the only caller checks.
		serviceConfiguration = JsonFileManager.unmarshalFromByteArray(fileContents, clazz);
	}
}
