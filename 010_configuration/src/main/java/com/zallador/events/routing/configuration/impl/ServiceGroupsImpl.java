/*
 * A list of ServiceGroupImpl objects that Jackson serialises under "service-groups", with lookup,
 * add and remove by group name. addServiceGroup removes any group of the same name first, so
 * groups added through it have unique names. The JSON setter copies the given list as it is,
 * without that check. Lookup returns the first group, in list order, whose name equals the
 * argument.
 */
package com.zallador.events.routing.configuration.impl;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.zallador.events.routing.configuration.ServiceGroup;
import com.zallador.events.routing.configuration.ServiceGroups;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ServiceGroupsImpl implements ServiceGroups {

	public final static String SERVICE_GROUPS = "service-groups";

	/**
	 * Package-private and returned directly by getServiceGroups, so changes through that getter
	 * alter this object.
	 */
	List<ServiceGroupImpl> serviceGroups = new ArrayList<ServiceGroupImpl>();

	@JsonGetter(SERVICE_GROUPS)
	public List<ServiceGroupImpl> getServiceGroups() {
		return this.serviceGroups;
	}

	@JsonSetter(SERVICE_GROUPS)
	public void setServiceGroups(List<ServiceGroupImpl> groups) {
		this.serviceGroups.clear();
		this.serviceGroups.addAll(groups);
	}

	@Override
	public void addServiceGroup(ServiceGroup serviceGroup) {
		// Removing first makes adding a group replace any group with the same name, and the new
		// group goes to the end of the list.
		removeServiceGroup(serviceGroup.getName());
		// The cast accepts only ServiceGroupImpl. Any other ServiceGroup throws ClassCastException
		// after a same-named group has already been removed.
		this.serviceGroups.add((ServiceGroupImpl) serviceGroup);
	}

	@Override
	@JsonIgnore
	public ServiceGroup getServiceGroup(String serviceGroupName) {
		for (ServiceGroup serviceGroup : this.serviceGroups) {
			// getName() is dereferenced, so a stored group with a null name throws
			// NullPointerException here.
			if (serviceGroup.getName().equals(serviceGroupName)) {
				return serviceGroup;
			}
		}
		return null;
	}

	/**
	 * 
	 * @param serviceGroupName
	 *            the service group name
	 * @return true iff service group has been deleted
	 */
	@Override
	public boolean removeServiceGroup(String serviceGroupName) {
		boolean reallyDeleted = false;
		ServiceGroup sg = getServiceGroup(serviceGroupName);
		if (sg != null) {
			// ServiceGroupImpl does not override equals, so remove(Object) matches by identity and
			// removes exactly the instance found above.
			this.serviceGroups.remove(sg);
			reallyDeleted = true;
		}
		return reallyDeleted;
	}

	@Override
	public List<String> listServiceGroupNames() {
		List<String> serviceGroupNames = new ArrayList<>();
		for (ServiceGroup serviceGroup : this.serviceGroups) {
			serviceGroupNames.add(serviceGroup.getName());
		}
		return serviceGroupNames;
	}

	@Override
	public List<ServiceGroup> listServiceGroups() {
		List<ServiceGroup> resultServiceGroups = new ArrayList<>();
		resultServiceGroups.addAll(this.serviceGroups);
		return resultServiceGroups;
	}

}
