/*
 * Gives time producers default notification handlers. Each handler throws when the event-creation
 * flag is set, so a subclass flagged that way must override both handlers.
 */
package com.zallador.events.generator.runtime.producer;

import com.zallador.events.generator.EventsGeneratorRuntimeException;

import java.util.Date;

abstract public class AbstractTimeProducer extends AbstractProducer implements TimeProducer {

	@Override
	public void notifyStartOfEventCreation() {
		if (isStartOfEventCreationRelevant) {
			throw new EventsGeneratorRuntimeException("");
		}
	}

	@Override
	public void notifyStartOfSequence(Date startTime) {
		if (isStartOfEventCreationRelevant) {
			throw new EventsGeneratorRuntimeException("");
		}
	}

}
