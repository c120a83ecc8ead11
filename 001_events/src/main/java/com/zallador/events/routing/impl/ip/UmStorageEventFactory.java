package com.zallador.events.routing.impl.ip;

import com.zallador.events.type.repository.TypeRepository;
import com.zallador.um.storage.Event;
import com.zallador.um.storage.EventFactory;

/**
 * The implementation of the {@link EventFactory} class that creates destination and data events.
 * 
 */
public final class UmStorageEventFactory extends EventFactory {

    private TypeRepository typeRepository;
    private String eventTypeName;

    public UmStorageEventFactory(TypeRepository typeRepository, String eventTypeName) {
        this.typeRepository = typeRepository;
        this.eventTypeName = eventTypeName;
    }

    @Override
    public Event getEvent(int eventId) {
        // Id 0 gives a DestinationEvent and id 1 gives a DataEvent bound to the repository and
        // type name. Every call creates a new instance, and any other id throws
        // IllegalStateException.
        Event event;

        // Events are identified by integer ids.

        if (eventId == 0) {
            event = new DestinationEvent();
        } else if (eventId == 1) {
            event = new DataEvent(typeRepository, eventTypeName);
        } else {
            throw new IllegalStateException();
        }

        return event;
    }

}
