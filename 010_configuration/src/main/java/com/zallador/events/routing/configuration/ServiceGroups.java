package com.zallador.events.routing.configuration;

import java.util.List;

/**
 * <p>
 * Main container for service groups information. Retrieve this object with PersistedConfiguration#getServiceGroups and
 * then retrieve configurations for the service groups with getServiceGroup. Save the service groups configurations with
 * PersistedConfiguration#saveServiceGroups.
 *</p>
 *  <p>
 * This value object serves as a facade for the serviceGroups.xsd
 *
 * @see ServiceGroup
 *</p>
 *
 */
public interface ServiceGroups {

	/**
	 * <p>
	 * Adds the given service group. A service group has to have a unique name and at most one source service.
	 *</p>
	 *  <p>
	 * @param serviceGroup service group object
	 *</p>
	 */
	public void addServiceGroup(ServiceGroup serviceGroup);

	/**
	 * 
	 * @param name unique name of the service group
	 * @return the service group by name
	 */
	public ServiceGroup getServiceGroup(String name);

	/**
	 * 
	 * @param name unique name of the service group to remove
	 * @return if found and removed true
	 */
	public boolean removeServiceGroup(String name);

	/**
	 * 
	 * @return list of service group names of all service groups
	 */
	public List<String> listServiceGroupNames();

	/**
	 * 
	 * @return list of service groups
	 */
	public List<ServiceGroup> listServiceGroups();
}
