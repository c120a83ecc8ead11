/*
 * Checks that an event type and each type from getChildEventTypes agree on the unique flag of
 * their type info, and throws EventException naming both types at the first mismatch.
 */
package com.zallador.events.common;

import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.EventType;

public final class EventTypeValidation {

	private EventTypeValidation() {
		// Hide me
	}

	public static void checkUniqueness(EventType eventType) throws EventException {
		boolean thisUniqueness = eventType.getEventTypeInfo().isUnique();
		for (EventType other : eventType.getChildEventTypes()) {
			boolean otherUniqueness = other.getEventTypeInfo().isUnique();
			if (otherUniqueness != thisUniqueness) {		
				throw new EventException(
						Messages.getMessage("DEVDTE0033", eventType.getFullyQualifiedName(), other.getFullyQualifiedName()));
			}
		}
	}
}
