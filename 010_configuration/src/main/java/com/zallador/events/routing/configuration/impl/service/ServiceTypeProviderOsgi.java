/*
 * Supplies ServiceType objects from the OSGi service registry through a ServiceTracker filtered on
 * the ServiceType class name. setBundleContext must come before initialize, which builds and opens
 * the tracker; the lookup methods read from that tracker, and destroy closes it. getServiceTypes
 * and getServiceTypeForClass take a single snapshot of the tracked services, while
 * getServiceTypeForName keeps polling until a service with the requested name appears or the
 * timeout runs out.
 */
package com.zallador.events.routing.configuration.impl.service;

import com.zallador.events.routing.configuration.service.ServiceType;
import com.zallador.events.routing.configuration.service.ServiceTypeProvider;

import java.util.Arrays;
import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceTypeProviderOsgi implements ServiceTypeProvider {
	private static final Logger log = LoggerFactory.getLogger(ServiceTypeProviderOsgi.class);
    /**
     * Milliseconds, so getServiceTypeForName waits at most about 30 seconds for a matching
     * service.
     */
    private static final int WAIT_FOR_SERVICE_TIMEOUT = 30000;

	private ServiceTracker<ServiceType, ServiceType> tracker;
	private BundleContext bundleContext;

	/**
	 * Empty constructor.
	 */
	public ServiceTypeProviderOsgi() {
		if (log.isDebugEnabled())
			log.debug("ServiceTypeProviderOsgi constructor");
	}

	/**
	 * Set the bundle context to be used to obtain service types.
	 * 
	 * @param bundleContext
	 */
	public void setBundleContext(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	/**
	 * Initialize the component by opening the service tracker.
	 * 
	 * @throws InvalidSyntaxException
	 */
	public void initialize() throws InvalidSyntaxException {
		// The null customizer means the tracker holds the registered service objects themselves.
		tracker = new ServiceTracker<ServiceType, ServiceType>(this.bundleContext, this.bundleContext.createFilter("(objectClass="
				 + ServiceType.class.getName() + ")"), null);
		
		tracker.open();
		
		if (log.isDebugEnabled())
			log.debug("Initialized service tracker for '{}' objects.", ServiceType.class.getName());
	}

	/**
	 * Destroy the instance.
	 * 
	 * @throws Exception
	 */
	public void destroy() throws Exception {
		// The null check lets destroy run even when initialize was never called.
		if (tracker != null) {
			tracker.close();
		}
		if (log.isDebugEnabled())
			log.debug("Closed service tracker for '{}' objects.", ServiceType.class.getName());
	}
	
	@Override
	public Collection<ServiceType> getServiceTypes() {
		// Passing an empty typed array yields a ServiceType[]; with nothing tracked the result is
		// an empty list.
		ServiceType[] serviceTypes = tracker.getServices(new ServiceType[0]);
		return Arrays.asList(serviceTypes);
	}
	
	@Override
	public ServiceType getServiceTypeForClass(Class<? extends Object> clazz) {
		// Matches on exact class equality, so a subclass of the configuration class does not
		// match; returns the first hit.
		for (ServiceType serviceType : this.getServiceTypes()) {
			if (serviceType.getServiceConfigurationObjectClass().equals(clazz)) {
				return serviceType;
			}
		}
		
		return null;
	}

	@Override
	public ServiceType getServiceTypeForName(String serviceTypeName) {
		if (log.isDebugEnabled()) {
			log.debug("Looking up an OSGi service for a service type with name '{}'...", serviceTypeName);
		}

		ServiceType serviceType = null;

		try {
            long startTime = System.currentTimeMillis();
            long endTime = startTime + WAIT_FOR_SERVICE_TIMEOUT;
            // With 50 ms between polls, a service registered 2 seconds after the call is found
            // after roughly 40 polls, and at most about 600 polls run before giving up.
            while (System.currentTimeMillis() <= endTime) { 

                // getServices() returns null while no service is tracked, so that case skips
                // straight to the sleep.
                Object[] services = tracker.getServices();
                if (services != null) {
                    
                    for (Object service : services) {
                        if (ServiceType.class.isInstance(service)) {
                            ServiceType tempServiceType = ServiceType.class.cast(service);
                            if (serviceTypeName.equals(tempServiceType.getName())) {
                                if (log.isDebugEnabled()) {
                                    log.debug("Found an OSGi service for service type with name '{}'.", serviceTypeName);
                                }
                                serviceType = tempServiceType;
                                break;
                            }
                        }
                    } 
                    // Ends the polling loop once the inner loop has found a match.
                    if (serviceType != null) {
                        break;
                    }
                }
                Thread.sleep(50);
            }
            if (log.isDebugEnabled()) {
                log.debug("Found service: {}; time taken: {} ms",
                        serviceType, System.currentTimeMillis() - startTime);
            }

		} catch (InterruptedException e) {
			if (log.isDebugEnabled()) {
				log.debug("The OSGi service lookup was interrupted.");
			}
			// Restores the interrupt flag for callers; the method then returns null, because a
			// match always breaks out before the sleep.
			Thread.currentThread().interrupt();
		}

		return serviceType;
	}
}
