/*
 * Validates per-event-type routing settings against the type repository reached through the
 * inherited erConfig provider. For each type, being listed in the repository and being publishable
 * are hard preconditions that abort with an EventRoutingConfigurationException. Capacity problems
 * are gathered as ValidationMessage entries, and a missing reliability setting aborts again.
 * validateAllEventTypeSettings runs the single-type check once per map entry and merges the
 * results, while RoutingException and RepositoryException are rewrapped so callers see one
 * exception type.
 */
package com.zallador.events.routing.configuration.impl.validation;

import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.EventTypeSettings;
import com.zallador.events.routing.configuration.impl.ConfigurationPropertiesProvider;
import com.zallador.events.routing.configuration.impl.Messages;
import com.zallador.events.routing.configuration.service.RoutingException;
import com.zallador.events.routing.configuration.service.ValidationMessage;
import com.zallador.events.routing.configuration.validation.BasicValidator;
import com.zallador.events.routing.configuration.validation.Capacity;
import com.zallador.events.routing.configuration.validation.EventTypesValidator;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.TypeRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class EventTypesValidatorImpl extends BasicValidator implements EventTypesValidator {
    
    
    public EventTypesValidatorImpl(ConfigurationPropertiesProvider erConfig) {
        super(erConfig);
    }
    
    
    @Override
    public Collection<ValidationMessage>  validateEventTypeSettings(String eventTypeName, EventTypeSettings eventTypeSettings) throws EventRoutingConfigurationException {
        Collection<ValidationMessage> validationMessages = new ArrayList<>();
        
        try{
            // Membership is tested before publishability, so getEventTypeInfo is only asked about
            // a name the repository lists.
            if(!isEventTypeInRepository(eventTypeName)){
                throw new EventRoutingConfigurationException(Messages.getMessage("DEVDERCE0083", eventTypeName));                
            }
            if(!isEventTypePublishable(eventTypeName)){
                throw new EventRoutingConfigurationException(Messages.getMessage("DEVDERCE0101", eventTypeName));
            }
            
            // Both capacities are optional; each one present is wrapped in a Capacity and its
            // findings are appended rather than thrown, so both can contribute messages in one
            // pass.
            Capacity capacity;
            if (eventTypeSettings.getInMemoryCapacity() != null) {
                capacity = new Capacity(eventTypeSettings.getInMemoryCapacity());
                validationMessages.addAll(capacity.check(eventTypeName));
            }
            if (eventTypeSettings.getOnDiskCapacity() != null) {
                capacity = new Capacity(eventTypeSettings.getOnDiskCapacity());
                validationMessages.addAll(capacity.check(eventTypeName));
            }
            // Reliability is required and is checked after the capacities, so when it is null the
            // messages already gathered above are dropped by the throw.
            if (eventTypeSettings.getReliability() == null) {
                throw new EventRoutingConfigurationException(Messages.getMessage("DEVDERCE0058", eventTypeName));
            }
            
            return validationMessages;
            
        } catch (RoutingException | RepositoryException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }
    
    
    
    @Override
    public Collection<ValidationMessage> validateAllEventTypeSettings(Map<String, EventTypeSettings> eventTypeSettings) throws EventRoutingConfigurationException {
        
        Collection<ValidationMessage> validationMessages = new ArrayList<>();
        
        // Entries are handled in the map's iteration order; the first entry that throws ends the
        // loop and loses the messages from earlier entries, and an empty map yields an empty list.
        for (Map.Entry<String, EventTypeSettings> currentEntry : eventTypeSettings.entrySet()) {
            validationMessages.addAll(validateEventTypeSettings(currentEntry.getKey(), currentEntry.getValue()));
        }
        
        return validationMessages;
    }
    
    
    
    /**
     * Fetches the repository's full collection of type names on each call and tests membership
     * with contains.
     */
    private boolean isEventTypeInRepository(String eventTypeName) throws com.zallador.events.type.repository.RepositoryException {
        TypeRepository typeRepository = erConfig.getRepositories().getTypeRepository();
        
        return typeRepository.getEventTypeNames().contains(eventTypeName);
    }
    
    private boolean isEventTypePublishable(String eventTypeName) throws com.zallador.events.type.repository.RepositoryException {
        TypeRepository typeRepository = erConfig.getRepositories().getTypeRepository();
        
        return typeRepository.getEventTypeInfo(eventTypeName).isPublishable();
    }
}
