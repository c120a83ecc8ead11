/*
 * Records how one event type's routing differs between two service groups, a before state and an
 * after state. The constructor splits each group's services into a single source entry and a list
 * of destination entries, and copies each group's local store-and-forward queue setting; the
 * getters then only hand back these captured values. A null group on either side yields a null
 * source, an empty destination list and a null queue setting for that side.
 */
package com.zallador.events.routing.configuration.impl;

import com.zallador.events.routing.configuration.ChangedEventTypeEntry;
import com.zallador.events.routing.configuration.ServiceEntry;
import com.zallador.events.routing.configuration.ServiceGroup;
import com.zallador.events.routing.configuration.UseLocalStoreAndForwardQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChangedEventTypeEntryImpl implements ChangedEventTypeEntry
{

	private String eventType;
	private ServiceEntry sourceServiceBefore;		
	private List<ServiceEntry> destinationServicesBefore = new ArrayList<ServiceEntry>();
	private ServiceEntry sourceServiceAfter;
	private List<ServiceEntry> destinationServicesAfter = new ArrayList<ServiceEntry>();
	private ServiceGroup serviceGroupBefore;
	private ServiceGroup serviceGroupAfter;
	private UseLocalStoreAndForwardQueue useLocalStoreAndForwardQueueBefore;
	private UseLocalStoreAndForwardQueue useLocalStoreAndForwardQueueAfter;

	public ChangedEventTypeEntryImpl(String eventType, ServiceGroup serviceGroupBefore, ServiceGroup serviceGroupAfter)
	{
		this.eventType = eventType;
		// getServices clears and fills the given destination list in place and returns the source,
		// so each side's source and destinations come from the same pass over its group.
		sourceServiceBefore = getServices(serviceGroupBefore, destinationServicesBefore);		
		sourceServiceAfter = getServices(serviceGroupAfter, destinationServicesAfter);	
		this.serviceGroupBefore = serviceGroupBefore;
		this.serviceGroupAfter = serviceGroupAfter;
		if(serviceGroupBefore!=null)
		{
			useLocalStoreAndForwardQueueBefore=serviceGroupBefore.getUseLocalStoreAndForwardQueue();
		}
		if(serviceGroupAfter!=null)
		{
			useLocalStoreAndForwardQueueAfter=serviceGroupAfter.getUseLocalStoreAndForwardQueue();
		}
		
	}
	
	/**
	 * Returns the first service whose usage is a source and appends every destination-usage
	 * service to destinationServices in listing order; a service marked as both can be the source
	 * and also a destination. For example services A (source), B (source and destination), C
	 * (destination) give source A and destinations [B, C].
	 */
	private ServiceEntry getServices(ServiceGroup serviceGroup, List<ServiceEntry> destinationServices ) 
	{

		if (destinationServices == null)
		{
			throw new IllegalArgumentException(Messages.getMessage("DEVDERCE0000"));
		}
		destinationServices.clear();
		ServiceEntry sourceServiceBefore = null;		
		
		if(serviceGroup != null) 
		{
			for(ServiceEntry service: serviceGroup.listServices()) 
			{		
				//only the first source service is stored
				if(service.getUsage().isSource() && sourceServiceBefore==null) 
				{
					sourceServiceBefore = service;				
				}	
				if(service.getUsage().isDestination()) 
				{
					destinationServices.add(service);
				}
			}
		}
			
		return sourceServiceBefore;		
	}
	
	@Override
	public String getEventType() 
	{
		return eventType;
	}

	@Override
	public ServiceEntry getSourceServiceBefore() 
	{
		return sourceServiceBefore;
	}

	@Override
	public List<ServiceEntry> getDestinationServiceEntriesBefore() 
	{
		// Returns a read-only view, so callers cannot alter the captured destinations.
		return Collections.unmodifiableList(destinationServicesBefore);
	}

	@Override
	public ServiceEntry getSourceServiceAfter() 
	{
		return sourceServiceAfter;
	}

	@Override
	public List<ServiceEntry> getDestinationServiceEntriesAfter() 
	{
		return Collections.unmodifiableList(destinationServicesAfter);
	}
	
	@Override
	public UseLocalStoreAndForwardQueue getUseLocalStoreAndForwardQueueBefore()
	{
		return useLocalStoreAndForwardQueueBefore;
	}
	
	@Override
	public UseLocalStoreAndForwardQueue getUseLocalStoreAndForwardQueueAfter()
	{
		return useLocalStoreAndForwardQueueAfter;
	}
	
	public ServiceGroup getServiceGroupBefore() 
	{
		return serviceGroupBefore;
	}

	public ServiceGroup getServiceGroupAfter() 
	{
		return serviceGroupAfter;
	}

}
