/*
 * Validates the runtime-wide settings: the storage location and the default in-memory and on-disk
 * capacities.
 */
package com.zallador.events.routing.configuration.impl.validation;

import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.impl.ConfigurationPropertiesProvider;
import com.zallador.events.routing.configuration.service.RoutingException;
import com.zallador.events.routing.configuration.service.ValidationMessage;
import com.zallador.events.routing.configuration.validation.BasicValidator;
import com.zallador.events.routing.configuration.validation.Capacity;
import com.zallador.events.routing.configuration.validation.RuntimeValidator;
import com.zallador.events.routing.configuration.validation.StorageLocation;

import java.util.ArrayList;
import java.util.Collection;

public class RuntimeValidatorImpl  extends BasicValidator implements RuntimeValidator {
    
    
    
    public RuntimeValidatorImpl(ConfigurationPropertiesProvider erConfig) {
        super(erConfig);
    }
    
    
    
    @Override
    public Collection<ValidationMessage> checkRuntimeConfigurationData(StorageLocation storageLocation, Capacity defaultInMemoryCapacity, Capacity defaultOnDiskCapacity) throws EventRoutingConfigurationException  {
        try {
            // Each check runs in turn and its messages are appended in that order, storage first,
            // then in-memory, then on-disk, so problems in all three are reported together; a
            // RoutingException from any check ends the run and is rewrapped as
            // EventRoutingConfigurationException.
            Collection<ValidationMessage> messages  = new ArrayList<>();
            
            messages.addAll(storageLocation.check());
            // Capacity.check is called here without an event-type name, unlike the per-type calls
            // in EventTypesValidatorImpl.
            messages.addAll(defaultInMemoryCapacity.check());
            messages.addAll(defaultOnDiskCapacity.check());
            
            return messages;
            
        } catch(RoutingException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }
}
