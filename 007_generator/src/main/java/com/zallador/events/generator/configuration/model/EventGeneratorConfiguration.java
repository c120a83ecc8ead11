/*
 * Root of the generator configuration model: an ordered list of event type configurations plus two
 * maps, keyed by name, of event rate settings and rule settings. Adding an event type
 * configuration also collects its rate settings and rule settings into those maps through
 * collectSettings, so the maps index named settings reachable from the list. Both maps are
 * LinkedHashMaps, which keep insertion order; they can also be merged from outside or replaced
 * outright. The class takes part in the model visitor pattern through accept.
 */
package com.zallador.events.generator.configuration.model;

import static com.zallador.events.generator.messages.Messages.getMessage;

import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.settings.FixedEventSettings;
import com.zallador.events.generator.configuration.model.visitor.ModelVisitor;
import com.zallador.events.generator.configuration.model.visitor.Visitable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventGeneratorConfiguration implements Visitable {
	private List<EventTypeConfiguration> eventTypeConfigurationsList;
	private Map<String, Settings> eventRatesConfiguration;
	private Map<String, Settings> rulesConfiguration;

	public EventGeneratorConfiguration() {
		eventTypeConfigurationsList = new ArrayList<EventTypeConfiguration>();
		eventRatesConfiguration = new LinkedHashMap<String, Settings>();
		rulesConfiguration = new LinkedHashMap<String, Settings>();
	}

	public List<EventTypeConfiguration> getEventTypeConfigurations() {
		return eventTypeConfigurationsList;
	}

	public Map<String, Settings> getEventRatesConfiguration() {
		return eventRatesConfiguration;
	}

	public Map<String, Settings> getRulesConfiguration() {
		return rulesConfiguration;
	}

	/**
	 * Merges into the existing map, so an entry whose name is already present replaces the earlier
	 * one; a null argument is ignored.
	 */
	public void addEventRatesConfiguration(Map<String, Settings> eventRatesConfiguration) {
		if (eventRatesConfiguration == null) {
			return;
		}
		this.eventRatesConfiguration.putAll(eventRatesConfiguration);
	}

	/**
	 * Clears the list, then re-adds each entry through addEventTypeConfiguration, so its settings
	 * are collected into the maps again. The maps themselves are not cleared, and a null argument
	 * leaves the list empty.
	 */
	public void setEventTypeConfiguration(List<EventTypeConfiguration> eventTypeConfigurationsList) {
		this.eventTypeConfigurationsList.clear();
		if (eventTypeConfigurationsList == null) {
			return;
		}
		for (EventTypeConfiguration etc : eventTypeConfigurationsList) {
			addEventTypeConfiguration(etc);
		}
	}

	public void addRulesConfiguration(Map<String, Settings> rulesConfiguration) {
		if (rulesConfiguration == null) {
			return;
		}
		this.rulesConfiguration.putAll(rulesConfiguration);
	}

	/**
	 * Rejects null with DEVDEGE0028. Otherwise the configuration is appended, and its rate
	 * settings and rule settings, when present, each register themselves into the matching map.
	 */
	public void addEventTypeConfiguration(EventTypeConfiguration configuration) {
		if (configuration == null) {
			throw new EventsGeneratorRuntimeException(getMessage("DEVDEGE0028"));
		}
		eventTypeConfigurationsList.add(configuration);

		Settings eventRateSettings = configuration.getEventRateSettings();
		if (eventRateSettings != null) {
			eventRateSettings.collectSettings(eventRatesConfiguration);
		}

		FixedEventSettings eventRuleSettings = configuration.getEventRuleSettings();
		if (eventRuleSettings != null) {
			eventRuleSettings.collectSettings(rulesConfiguration);
		}
	}

	@Override
	public String toString() {
		// Prints only the event type list, not the two maps.
		StringBuilder sb = new StringBuilder();
		sb.append('{').append(this.eventTypeConfigurationsList).append('}');
		return sb.toString();
	}

	@Override
	public int hashCode() {
		// Combines all three members, matching the fields that equals compares.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((eventRatesConfiguration == null) ? 0 : eventRatesConfiguration.hashCode());
		result = prime * result
				+ ((eventTypeConfigurationsList == null) ? 0 : eventTypeConfigurationsList.hashCode());
		result = prime * result + ((rulesConfiguration == null) ? 0 : rulesConfiguration.hashCode());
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
		EventGeneratorConfiguration other = (EventGeneratorConfiguration) obj;
		if (eventRatesConfiguration == null) {
			if (other.eventRatesConfiguration != null) {
				return false;
			}
		} else if (!eventRatesConfiguration.equals(other.eventRatesConfiguration)) {
			return false;
		}
		if (eventTypeConfigurationsList == null) {
			if (other.eventTypeConfigurationsList != null) {
				return false;
			}
		} else if (!eventTypeConfigurationsList.equals(other.eventTypeConfigurationsList)) {
			return false;
		}
		if (rulesConfiguration == null) {
			if (other.rulesConfiguration != null) {
				return false;
			}
		} else if (!rulesConfiguration.equals(other.rulesConfiguration)) {
			return false;
		}
		return true;
	}

	@Override
	public void accept(ModelVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * Replaces the map reference itself instead of merging, so later additions go into the map
	 * passed here.
	 */
	public void setEventRatesConfiguration(Map<String, Settings> rtReferencedRates) {
		this.eventRatesConfiguration = rtReferencedRates;
	}

	/**
	 * Same replacement behaviour as setEventRatesConfiguration, for the rules map.
	 */
	public void setRulesConfiguration(Map<String, Settings> rtReferencedRules) {
		this.rulesConfiguration = rtReferencedRules;
	}
}
