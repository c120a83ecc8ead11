/*
 * Configuration of one event type: an optional event type name, the rule settings that describe
 * the event, and the settings that control its rate. The constructor requires at least a name or
 * rule settings. EventGeneratorConfiguration reads both settings when this object is added to it.
 * Equality and hashing cover all three members, and accept passes the object to a model visitor.
 */
package com.zallador.events.generator.configuration.model;

import static com.zallador.events.generator.messages.Messages.getMessage;

import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.settings.FixedEventSettings;
import com.zallador.events.generator.configuration.model.visitor.ModelVisitor;
import com.zallador.events.generator.configuration.model.visitor.Visitable;

public class EventTypeConfiguration implements Visitable {

	private Settings eventRateSettings;
	private FixedEventSettings eventRuleSettings;
	private String eventTypeName;

	/**
	 * Fails with DEVDEGE0039 when both the name and the rule settings are null; null rate settings
	 * are allowed.
	 */
	public EventTypeConfiguration(String eventTypeName, FixedEventSettings eventRuleSettings,
			Settings eventRateSettings) {
		this.eventTypeName = eventTypeName;
		this.eventRateSettings = eventRateSettings;
		this.eventRuleSettings = eventRuleSettings;
		if (this.eventRuleSettings == null && this.eventTypeName == null) {
			throw new EventsGeneratorRuntimeException(getMessage("DEVDEGE0039"));
		}
	}

	/**
	 * Without a name, the rule settings become mandatory, because the delegated constructor
	 * rejects the case where both are null.
	 */
	public EventTypeConfiguration(FixedEventSettings eventRuleSettings,
			Settings eventRateSettings) {
			this(null, eventRuleSettings, eventRateSettings);
	}

	public Settings getEventRateSettings() {
		return eventRateSettings;
	}

	public FixedEventSettings getEventRuleSettings() {
		return eventRuleSettings;
	}
	
	public String getEventTypeName() {
		return eventTypeName;
	}

	@Override
	public String toString() {
		// Gives text such as {eventTypeName = null, event rate = ..., event rule = ...}; null
		// members print as null.
		StringBuilder sb = new StringBuilder();
		sb.append('{').append("eventTypeName = ").append(eventTypeName).append(", event rate = ").append(eventRateSettings)
				.append(", event rule = ").append(eventRuleSettings).append('}');
		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((eventRateSettings == null) ? 0 : eventRateSettings.hashCode());
		result = prime * result + ((eventRuleSettings == null) ? 0 : eventRuleSettings.hashCode());
		result = prime * result + ((eventTypeName == null) ? 0 : eventTypeName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		EventTypeConfiguration other = (EventTypeConfiguration) obj;
		if (eventRateSettings == null) {
			if (other.eventRateSettings != null) {
				return false;
			}
		} else if (!eventRateSettings.equals(other.eventRateSettings)) {
			return false;
		}
		if (eventRuleSettings == null) {
			if (other.eventRuleSettings != null) {
				return false;
			}
		} else if (!eventRuleSettings.equals(other.eventRuleSettings)) {
			return false;
		}
		if (eventTypeName == null) {
			if (other.eventTypeName != null) {
				return false;
			}
		} else if (!eventTypeName.equals(other.eventTypeName)) {
			return false;
		}
		return true;
	}

	/**
	 * Settings replaced here after this object was added to an EventGeneratorConfiguration are not
	 * collected into its maps, because collection happens only in addEventTypeConfiguration.
	 */
	public void setEventRateSettings(Settings settings) {
		this.eventRateSettings = settings;
	}

	public void setEventRuleSettings(FixedEventSettings settings) {
		this.eventRuleSettings = settings;
	}

	@Override
	public void accept(ModelVisitor visitor) {
		visitor.visit(this);
	}
}
