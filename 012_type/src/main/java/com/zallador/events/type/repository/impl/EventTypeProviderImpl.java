/*
 * Looks up event types by name through the type repository fetched from the given Repositories on
 * every call. A non-null variant key selects that variant, while a null key requests the unique
 * type. Any exception, including a failing repository fetch, is wrapped in an EventException.
 */
package com.zallador.events.type.repository.impl;

import com.zallador.events.common.EventException;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.TypeRepository;

public class EventTypeProviderImpl implements EventTypeProvider {

    private Repositories repositories;
    
    public EventTypeProviderImpl(Repositories repositories) {
        this.repositories = repositories;
    }

    public EventType getEventTypeByName(String name, String variantKey) throws EventException {
        try {
            TypeRepository typeRepository = repositories.getTypeRepository();
            if (variantKey != null) {
                return typeRepository.getEventType(name, variantKey);
            } else {
                return typeRepository.getUniqueEventType(name);
            }
        } catch(Exception e) {
            throw new EventException(e);
        }
    }

}
