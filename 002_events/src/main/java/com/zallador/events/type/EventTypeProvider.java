package com.zallador.events.type;

import com.zallador.events.common.EventException;

/**
 * Resolves a type reference by name; the variant key selects the variant whose content checksum
 * matches (see Type).
 */
public interface EventTypeProvider {

    /**
     * Find an EventType of name {@code eventTypeName}, if one exists.
     * @param eventTypeVariantKey String containing the Variant Key (see {@link Type}) of the EventType to find.
     * @param eventTypeName String containing the qualified name of the EventType to find.
     * @return The found EventType.
     * @throws EventException If resolver cannot parse or locate referenced type.
     */
    EventType getEventTypeByName(String eventTypeVariantKey, String eventTypeName) throws EventException;

}
