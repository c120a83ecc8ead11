/*
 * Pairs a service name with the ServiceAction applied to it, the entries that
 * ServiceChangeListener receives; with no setters, both values are fixed at construction.
 */
package com.zallador.events.routing.configuration;

public class ServiceStatus
{
	private String serviceName;
	private ServiceAction serviceAction;

	/**
	 * Neither argument is checked, so either may be null.
	 */
	public ServiceStatus(String serviceName, ServiceAction serviceAction)
	{
		this.serviceName = serviceName;
		this.serviceAction = serviceAction;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public ServiceAction getServiceAction()
	{
		return serviceAction;
	}

	@Override
	public String toString()
	{
		return "ServiceStatus [serviceName=" + serviceName + ", serviceAction="
				+ serviceAction + "]";
	}

}
