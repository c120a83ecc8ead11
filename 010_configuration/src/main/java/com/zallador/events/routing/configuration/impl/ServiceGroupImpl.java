/*
 * A named group of services and event types, with an optional description and a store-and-forward
 * flag, that Jackson reads and writes under the hyphenated keys defined as constants. Services are
 * held as ServiceEntryImpl and event types as EventTypeImpl, in lists owned by the object. The
 * JSON setters replace the list contents in place, and the JSON getters hand out the live lists,
 * whereas the list methods return new lists. The flag is stored as its raw string, so JSON
 * round-trips whatever text was given, and the typed accessors convert through
 * UseLocalStoreAndForwardQueue.
 */
package com.zallador.events.routing.configuration.impl;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.zallador.events.routing.configuration.ServiceEntry;
import com.zallador.events.routing.configuration.ServiceGroup;
import com.zallador.events.routing.configuration.ServiceUsage;
import com.zallador.events.routing.configuration.UseLocalStoreAndForwardQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * NON_EMPTY keeps null fields and empty lists out of the written JSON, so a flag that was never
 * set or read is omitted rather than written as its default.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ServiceGroupImpl implements ServiceGroup {

	public final static String SERVICE_GROUP_NAME = "service-group-name";
	public final static String SERVICE_GROUP_DESCRIPTION = "service-group-description";
	public final static String USE_LOCAL_STORE_AND_FORWARD_QUEUE = "use-local-store-and-forward-queue";
	/**
	 * Used when the stored flag is null. Once getUseLocalStoreAndForwardQueue has run, the JSON
	 * getter also reports "Yes".
	 */
	private final static String USE_LOCAL_STORE_AND_FORWARD_QUEUE_DEFAULT_VALUE = "Yes";
	public final static String SERVICES = "services";
	public final static String EVENT_TYPES = "event-types";

	private String name;
	private String description;
	private String useLocalStoreAndForwardQueue;

	public ServiceGroupImpl() {
		super();
	}

	public ServiceGroupImpl(String name) {
		super();
		this.name = name;
	}

	/**
	 * Field initialisers run before the constructor bodies continue, so both lists exist in every
	 * instance, whichever constructor was used.
	 */
	private List<ServiceEntryImpl> servicesList = new ArrayList<ServiceEntryImpl>();
	private List<EventTypeImpl> eventTypesList = new ArrayList<EventTypeImpl>();

	@Override
	@JsonGetter(SERVICE_GROUP_NAME)
	public String getName() {
		return this.name;
	}

	@JsonSetter(SERVICE_GROUP_NAME)
	public void setName(String name) {
		this.name = name;
	}

	@Override
	@JsonGetter(SERVICE_GROUP_DESCRIPTION)
	public String getDescription() {
		return this.description;
	}

	@Override
	@JsonSetter(SERVICE_GROUP_DESCRIPTION)
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	@JsonIgnore
	public UseLocalStoreAndForwardQueue getUseLocalStoreAndForwardQueue() {
		// Fills in the default on a read, so calling this getter changes the object's state.
		if (this.useLocalStoreAndForwardQueue == null) {
			this.useLocalStoreAndForwardQueue = USE_LOCAL_STORE_AND_FORWARD_QUEUE_DEFAULT_VALUE;
		}

		return UseLocalStoreAndForwardQueue
				.convert(this.useLocalStoreAndForwardQueue);
	}

	@Override
	@JsonIgnore
	public void setUseLocalStoreAndForwardQueue(
			UseLocalStoreAndForwardQueue useLocalStoreAndForwardQueue) {
		// getValue is called on the argument, so passing null throws NullPointerException.
		this.useLocalStoreAndForwardQueue = useLocalStoreAndForwardQueue
				.getValue();
	}

	@JsonGetter(USE_LOCAL_STORE_AND_FORWARD_QUEUE)
	public String getUseLocalSFQasString() {
		return this.useLocalStoreAndForwardQueue;
	}

	@JsonSetter(USE_LOCAL_STORE_AND_FORWARD_QUEUE)
	public void setUseLocalSFQasString(String use) {
		this.useLocalStoreAndForwardQueue = use;
	}

	@Override
	public void addService(String serviceName, ServiceUsage serviceUsage) {
		// Appends without checking names, so duplicate entries can exist. getService then returns
		// the first one, and removeService drops all of them.
		ServiceEntryImpl service = new ServiceEntryImpl();
		service.setServiceName(serviceName);
		service.setUsage(serviceUsage);
		this.servicesList.add(service);
	}

	@Override
	public void removeService(String serviceName) {
		// The iterator's own remove allows deletion during the loop without
		// ConcurrentModificationException, and every entry whose name matches is removed. An entry
		// with a null name throws NullPointerException at the equals call.
		ListIterator<ServiceEntryImpl> li = this.servicesList.listIterator();
		while (li.hasNext()) {
			ServiceEntry service = li.next();
			if (service.getServiceName().equals(serviceName)) {
				li.remove();
			}
		}
	}

	@Override
	public List<ServiceEntry> listServices() {
		// A new list: callers can add to it or remove from it without affecting the group,
		// although the entries in it are the same objects.
		List<ServiceEntry> result = new ArrayList<>(
				this.servicesList.size());
		result.addAll(this.servicesList);
		return result;
	}

	@Override
	@JsonIgnore
	public ServiceEntry getService(String serviceName) {
		// Linear search in insertion order; returns null when no name matches.
		for (ServiceEntry service : this.servicesList) {
			if (service.getServiceName().equals(serviceName)) {
				return service;
			}
		}
		return null;
	}

	@Override
	public List<String> listServiceNames() {
		List<String> serviceNames = new ArrayList<String>();
		for (ServiceEntry service : this.servicesList) {
			serviceNames.add(service.getServiceName());
		}
		return serviceNames;
	}

	@JsonGetter(SERVICES)
	public List<ServiceEntryImpl> getServices() {
		// Returns the internal list itself, so changes made through it alter the group.
		return this.servicesList;
	}

	@JsonSetter(SERVICES)
	public void setServices(List<ServiceEntryImpl> services) {
		// Clearing and then refilling keeps the same list instance that getServices handed out. A
		// null argument makes addAll throw after the list has already been cleared.
		this.servicesList.clear();
		this.servicesList.addAll(services);
	}

	@Override
	public void addEventType(String eventTypeName) {
		// No check for an existing name, so duplicate event types can be added; removeEventType
		// removes all matches.
		this.eventTypesList.add(new EventTypeImpl(eventTypeName));
	}

	@Override
	public void removeEventType(String eventTypeName) {
		ListIterator<EventTypeImpl> it = this.eventTypesList.listIterator();
		while (it.hasNext()) {
			EventTypeImpl et = it.next();
			if (et.getName().equals(eventTypeName)) {
				it.remove();
			}
		}
	}

	@Override
	public List<String> listEventTypes() {
		List<String> result = new ArrayList<>();
		for (EventTypeImpl eventType : this.eventTypesList) {
			result.add(eventType.getName());
		}
		return result;
	}

	@JsonGetter(EVENT_TYPES)
	public List<EventTypeImpl> getEventTypes() {
		return this.eventTypesList;
	}

	@JsonSetter(EVENT_TYPES)
	public void setEventTypes(List<EventTypeImpl> types) {
		// Same in-place replacement as setServices.
		this.eventTypesList.clear();
		this.eventTypesList.addAll(types);
	}

	@Override
	public String toString() {
		// Entries appear through their own toString; a null name or description prints as "null".
		return this.name + ", " + this.description + ", services: "
				+ this.servicesList + ", event types: " + this.eventTypesList
				+ ", use local Store&Forward queue:"
				+ this.useLocalStoreAndForwardQueue;
	}
}
