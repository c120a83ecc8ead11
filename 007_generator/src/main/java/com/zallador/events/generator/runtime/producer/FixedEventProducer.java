/*
 * Produces events of one fixed type. setSettings creates a single EventBuilder and maps each
 * configured field name to a nested producer. nextValue resets that builder, fills every field
 * from its producer and builds the event. Because one builder is reused, overlapping calls on the
 * same instance would share its field state.
 */
package com.zallador.events.generator.runtime.producer;

import com.zallador.events.EventBuilder;
import com.zallador.events.common.EventException;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.FixedEventSettings;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeDescriptor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FixedEventProducer extends AbstractValueProducer {

	private EventBuilder eventBuilder;

	private Map<String, ValueProducer> fieldProducers;

	public FixedEventProducer() {
		fieldProducers = new LinkedHashMap<String, ValueProducer>();
	}

	@Override
	public void setSettings(Settings settings, List<ValueProducer> producers) {
		super.setSettings(settings, producers, false, false);
		FixedEventSettings fixedEventSettings = (FixedEventSettings) settings;
		EventType eventType = ((EventTypeDescriptor) fixedEventSettings.getTypeDescriptor()).getEventType();
		try {
			// A failure to create the builder is rethrown unchecked as
			// EventsGeneratorRuntimeException.
			eventBuilder = eventType.createEventBuilder();
		} catch (EventException e) {
			throw new EventsGeneratorRuntimeException(e);
		}
		// Clearing first means a repeated setSettings replaces the field map instead of extending
		// it.
		fieldProducers.clear();
		for (Map.Entry<String, RuleOrConstant> elem : fixedEventSettings.getFieldRules().entrySet()) {
			ValueProducer valueProducer = retrieveUsualNestedRuleProducer(elem.getValue(), producers);
			fieldProducers.put(elem.getKey(), valueProducer);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T nextValue() {
		try {
			// The reset drops the previous event's fields before the new ones are set, in the
			// map's insertion order.
			eventBuilder.reset();
			for (Map.Entry<String, ValueProducer> fieldProducer : fieldProducers.entrySet()) {
				eventBuilder.setValue(fieldProducer.getKey(), fieldProducer.getValue().nextValue());
			}
			return (T) eventBuilder.build();
		} catch (Exception e) {
			throw new EventsGeneratorRuntimeException(e);
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{').append(super.toString()).append(", ").append(showProducers(fieldProducers)).append('}');
		return sb.toString();
	}

	/**
	 * Prints each field with only its producer's settings name, not the nested toString, for
	 * example {"a": r1, "b": r2}.
	 */
	private String showProducers(Map<String, ValueProducer> fieldProducers) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		sb.append('{');
		for (Map.Entry<String, ValueProducer> entry : fieldProducers.entrySet()) {
			if (!first) {
				sb.append(", ");
			}
			sb.append('\"').append(entry.getKey()).append("\": ");
			sb.append(entry.getValue().getSettings().getName());
			first = false;
		}
		sb.append('}');
		return sb.toString();
	}

}
