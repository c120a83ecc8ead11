/*
 * Returns the event creation time handed in by the last event-creation notice. The producer sets
 * its event-creation flag so that it receives that notice instead of the base handler throwing.
 */
package com.zallador.events.generator.runtime.producer;

import com.zallador.events.generator.configuration.model.Settings;

import java.util.Date;
import java.util.List;

public class EventCreationTimeProducer extends AbstractValueProducer {

	private Date eventCreateTime;

	@Override
	public void setSettings(Settings settings, List<ValueProducer> producers) {
		super.setSettings(settings, producers, false, true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T nextValue() {
		// This stays null until the first notice arrives.
		return (T) this.eventCreateTime;
	}

	@Override
	public void notifyStartOfEventCreation(Date eventCreationTime) {
		this.eventCreateTime = eventCreationTime;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{').append(super.toString()).append(", ").append(eventCreateTime).append('}');
		return sb.toString();
	}
}
