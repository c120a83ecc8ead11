package com.zallador.events.routing.configuration.service;

import java.util.Collection;

/**
 * Provides Service Types which are available in the product.
 */
public interface ServiceTypeProvider {
    /**
     * Returns the available service types.
     * 
     * @return collection of {@link ServiceType}
     */
    Collection<ServiceType> getServiceTypes();

    /**
     * Retrieve an instance of service type that can be used to create a service 
     * of the given implementation class.
     * @param clas service implementation class
     * @return service type that can extract service of the implementation class
     */
    ServiceType getServiceTypeForClass(Class<?> clas);

    /**
     * Retrieve an instance of service type identified by the given name.
     * @param name service type name 
     * @return instance of service type implementation identified by the name
     */
    ServiceType getServiceTypeForName(String name);
    
}
