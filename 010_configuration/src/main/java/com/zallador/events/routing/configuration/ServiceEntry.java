package com.zallador.events.routing.configuration;

/**
 * <p>
 * The interface for a service of a service group.
 *</p>
 *
 */
public interface ServiceEntry {
	
	/**
	 * sets the service name explicitly.
	 *
	 * @param serviceName the name of the service.
	 */
	public void setServiceName (String serviceName);

	/**
	 * returns the service name used to identify the entry.
	 *
	 * @return the name of the service.
	 */
	public String getServiceName ();

	/**
	 * Whether this service entry is for the In-process service or not.
	 * 
	 * @return true if an In-Process service, false if defined externally (e.g. RWI). Use {@link ServiceEntry#getServiceName()} 
	 * 		to retrieve the service name.
	 */
	public boolean isInProcess();
	
	/**
	 * sets how to use the service. it can be used for source or destination or both.
	 *
	 * @param usage the use the service.
	 */
	public void setUsage(ServiceUsage usage);

	/**
	 * returns how to use the service in this group. it can be used for source or destination or both.
	 *
	 * @return the entry usage
	 */
	public ServiceUsage getUsage();
	
}
