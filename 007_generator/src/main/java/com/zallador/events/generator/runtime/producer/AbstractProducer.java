/*
 * Holds the state every producer shares: the settings it was built from and two flags saying
 * whether it must be told when a sequence starts and when an event creation starts. Subclasses
 * fill all three through setSettings and read them back through the accessors.
 */
package com.zallador.events.generator.runtime.producer;

import com.zallador.events.generator.configuration.model.Settings;

public abstract class AbstractProducer implements Producer {

	protected boolean isStartOfEventCreationRelevant = false;

	protected boolean isStartOfSequenceRelevant = false;

	protected Settings settings;

	public AbstractProducer() {
	}

	@Override
	public void setSettings(Settings settings, boolean isStartOfSequenceRelevant,
			boolean isStartOfEventCreationRelevant) {
		this.settings = settings;
		this.isStartOfSequenceRelevant = isStartOfSequenceRelevant;
		this.isStartOfEventCreationRelevant = isStartOfEventCreationRelevant;
	}

	@Override
	public boolean isStartOfSequenceRelevant() {
		return this.isStartOfSequenceRelevant;
	}

	@Override
	public boolean isStartOfEventCreationRelevant() {
		return this.isStartOfEventCreationRelevant;
	}

	@Override
	public Settings getSettings() {
		return this.settings;
	}

	@Override
	public String toString() {
		// Needs setSettings to have run first, because settings.getName() is dereferenced. The
		// result reads like "name, isStartOfEventCreationRelevant=true,
		// isStartOfSequenceRelevant=false".
		StringBuilder sb = new StringBuilder(61);
		sb.append(settings.getName()).append(", ").append("isStartOfEventCreationRelevant=")
				.append(isStartOfEventCreationRelevant).append(", ").append("isStartOfSequenceRelevant=")
				.append(isStartOfSequenceRelevant);
		return sb.toString();
	}
}
