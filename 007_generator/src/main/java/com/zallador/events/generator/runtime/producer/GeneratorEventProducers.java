package com.zallador.events.generator.runtime.producer;

import com.zallador.events.Event;
import com.zallador.events.generator.EventGeneratorHelper;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.EventGeneratorConfiguration;
import com.zallador.events.generator.configuration.model.EventTypeConfiguration;
import com.zallador.events.generator.configuration.model.Pair;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.FixedEventSettings;
import com.zallador.events.generator.configuration.model.settings.FixedSettings;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.tables.ProducerClassFactory;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.runtime.operation.GeneratorEvent;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeDescriptor;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.TypeFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Keeps producers per event type configuration. Every array is indexed by the configuration's
 * position in egc.getEventTypeConfigurations().
 */
public class GeneratorEventProducers {

	/**
	 * Rate used when a configuration has no rate settings.
	 */
	private static final Double FIXED_DEFAULT_EVENT_RATE = 1000d;

	// instead of using a producer producing pairs
	// use directly the start producers with time and event producers
	private Pair<RateTimeProducer, ValueProducer>[] startProducers;

	private RateTimeProducer[] timeProducer;

	private Set<ValueProducer>[] startOfEventCreationRelevantProducers;

	private Set<ValueProducer>[] startOfSequenceRelevantProducers;

	private EventGeneratorConfiguration egc;

	// given the EventGeneratorConfiguration build the different ProducerList
	// for each value type
	public GeneratorEventProducers(EventGeneratorConfiguration egc, EventTypeProvider eventTypeProvider,
			TypeFactory tf) {
		this.egc = egc;
		List<EventTypeConfiguration> eventTypeConfigurations = egc.getEventTypeConfigurations();
		int size = eventTypeConfigurations.size();
		// Arrays of generic types cannot be created directly, so raw arrays are allocated and
		// filled in the first loop.
		this.startOfEventCreationRelevantProducers = new Set[size];
		this.startOfSequenceRelevantProducers = new Set[size];

		this.startProducers = new Pair[size];
		List<ValueProducer>[] allRuleProducers = new List[size];
		// Temporary variable (not an instance variable) to run through all
		// ValueProducers/TimeProducers (nested producers included) only once
		// with this configuration we go to the different paths
		ValueProducer[] rateProducers = new ValueProducer[size];
		this.timeProducer = new RateTimeProducer[size];

		for (int index = 0; index < size; index++) {
			startOfEventCreationRelevantProducers[index] = new HashSet<ValueProducer>();
			startOfSequenceRelevantProducers[index] = new HashSet<ValueProducer>();
			allRuleProducers[index] = new ArrayList<ValueProducer>();
		}

		// All producers are created and configured before any classification, because setSettings
		// of nested producers can still change relevance flags.
		for (int index = 0; index < size; index++) {
			EventTypeConfiguration etc = eventTypeConfigurations.get(index);
			createProducerForEventTypeConfiguration(etc, index, eventTypeProvider, tf, allRuleProducers, rateProducers);
		}

		// classify after the setSettings was called for all simpleProducers
		// could not do in the creation of new producers
		for (int index = 0; index < size; index++) {
			// Only producers in allRuleProducers are classified. A producer that keeps its nested
			// producers in its own list must forward notifications itself.
			for (ValueProducer producer : allRuleProducers[index]) {
				if (producer.isStartOfSequenceRelevant()) {
					this.startOfSequenceRelevantProducers[index].add(producer);
				}
				if (producer.isStartOfEventCreationRelevant()) {
					this.startOfEventCreationRelevantProducers[index].add(producer);
				}
			}
		}
	}

	private void createProducerForEventTypeConfiguration(EventTypeConfiguration etc, int index,
			EventTypeProvider eventTypeProvider, TypeFactory tf, List<ValueProducer>[] allRuleProducers,
			ValueProducer[] rateProducers) {
		// choose between configure or create default configuration settings
		FixedEventSettings eventRuleSettings = etc.getEventRuleSettings();
		Settings eventRateSettings = etc.getEventRateSettings();
		String eventTypeName = etc.getEventTypeName();
		// evaluated variables
		FixedEventSettings evalEventRuleSettings = eventRuleSettings;
		Settings evalEventRateSettings = eventRateSettings;
		String evalEventTypeName = eventTypeName;
		// Without rule settings, a default is built from the type name. If both are missing, the
		// configuration is rejected; the message gives its position counted from 1.
		if (eventRuleSettings == null) {
			if (eventTypeName == null) {
				throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0041", index + 1));
			} else {
				evalEventRuleSettings = createDefaultEventRuleSettings(eventTypeName, eventTypeProvider, tf);
			}
		}
		// Without rate settings, the default rate is used. It is named by the configured type
		// name, or else by the fully qualified name of the event type in the rule settings.
		if (eventRateSettings == null) {
			if (eventTypeName == null) {
				if (eventRuleSettings == null) {
					throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0042", index + 1));
				}
				evalEventTypeName = ((EventTypeDescriptor) eventRuleSettings.getTypeDescriptor()).getEventType()
						.getFullyQualifiedName();
			}
			evalEventRateSettings = createDefaultEventRate(evalEventTypeName);
		}
		// createDefaultValue producers
		ValueProducer startRuleProducer = ProducerClassFactory.getProducer(evalEventRuleSettings.getType(),
				evalEventRuleSettings.getSettingsType());
		// here the proper allRuleProducers are given
		startRuleProducer.setSettings(evalEventRuleSettings, allRuleProducers[index]);
		// Rate and event producers share one allRuleProducers list per index, so both are
		// classified together.
		rateProducers[index] = ProducerClassFactory.getProducer(evalEventRateSettings.getType(),
				evalEventRateSettings.getSettingsType());
		// here the proper allRuleProducers are given
		rateProducers[index].setSettings(evalEventRateSettings, allRuleProducers[index]);
		// setup the TimeProducer
		this.timeProducer[index] = new RateTimeProducer(rateProducers[index]);
		// setup the StartProducer
		this.startProducers[index] = new Pair<RateTimeProducer, ValueProducer>(this.timeProducer[index],
				startRuleProducer);
	}

	/**
	 * The order matters: notifying first advances the time producer and hands the new creation
	 * time to the relevant producers before the time and the event values are read.
	 */
	public <T> T nextEvent(int eventTypeConfigurationIndex) {
		notifyStartOfEventCreation(eventTypeConfigurationIndex);
		@SuppressWarnings("unchecked")
		Date nextTime = (Date) startProducers[eventTypeConfigurationIndex].getA().nextValue();
		// let's create a simple event restricted by the eventTypeConfiguration
		// it's just one and fixed event type
		@SuppressWarnings("unchecked")
		Event nextEvent = (Event) startProducers[eventTypeConfigurationIndex].getB().nextValue();
		// Pairs the event with the time read for this same creation step.
		return (T) new GeneratorEvent(nextEvent, nextTime);
	}

	public void notifyStartOfSequence(int eventTypeConfigurationIndex, Date startTime) {
		// The time producer is notified before the value producers for this index only.
		RateTimeProducer timeProducer = this.timeProducer[eventTypeConfigurationIndex];
		timeProducer.notifyStartOfSequence(startTime);
		for (ValueProducer valueProducer : this.startOfSequenceRelevantProducers[eventTypeConfigurationIndex]) {
			valueProducer.notifyStartOfSequence();
		}
	}

	/**
	 * Notifies every configuration; here the value producers are notified before the time
	 * producers.
	 */
	public void notifyStartOfSequence(Date startTime) {
		// called without the eventTypeConfigureIndex
		// ==> inform all producers
		for (Set<ValueProducer> valueProducers : startOfSequenceRelevantProducers) {
			for (ValueProducer valueProducer : valueProducers) {
				valueProducer.notifyStartOfSequence();
			}
		}
		for (RateTimeProducer timeProducer : this.timeProducer) {
			timeProducer.notifyStartOfSequence(startTime);
		}
	}

	public void notifyStartOfEventCreation(int eventTypeConfigurationIndex) {
		// The time producer is advanced first, so the creation time passed on below is the new
		// one.
		RateTimeProducer timeProducer = this.timeProducer[eventTypeConfigurationIndex];
		// update times
		timeProducer.notifyStartOfEventCreation();
		// get the current eventCreationTime
		@SuppressWarnings("unchecked")
		Date eventCreationTime = (Date) timeProducer.nextValue();
		// inform all other relevant EventTypeproducers
		for (ValueProducer eventTypeProducer : this.startOfEventCreationRelevantProducers[eventTypeConfigurationIndex]) {
			// Only producers classified as creation-relevant for this index receive the time.
			eventTypeProducer.notifyStartOfEventCreation(eventCreationTime);
		}
	}

	public int size() {
		// Read from the configuration on each call, not from the arrays built in the constructor.
		return this.egc.getEventTypeConfigurations().size();
	}

	/**
	 * Creates a default event rate.
	 * 
	 * @param eventTypeName
	 *            the name of the event type
	 */
	public static Settings createDefaultEventRate(String eventTypeName) {
		// A fixed rate setting named after the event type.
		FixedSettings<Double> fixedSettings = new FixedSettings<Double>(RuleType.RATE, eventTypeName,
				FIXED_DEFAULT_EVENT_RATE);
		return fixedSettings;
	}

	/**
	 * Creates default fixed event rule settings for the given event type.
	 * 
	 * @param eventTypeName
	 *            the name of the event type
	 */
	public static FixedEventSettings createDefaultEventRuleSettings(String eventTypeName,
			EventTypeProvider eventTypeProvider, TypeFactory tf) {
		TypeDescriptor typeDescriptor = EventGeneratorHelper.getTypeDescriptor(eventTypeProvider, tf, eventTypeName);
		EventTypeDescriptor eventTypeDescriptor = (EventTypeDescriptor) typeDescriptor;
		EventType eventType = eventTypeDescriptor.getEventType();
		// Uses an empty field rule map, so the producer sets no fields on the built event.
		FixedEventSettings eventRuleSettings = new FixedEventSettings(eventTypeName, new LinkedHashMap<>(),
				tf.getTypeDescriptorFactory().eventType(eventType));
		return eventRuleSettings;
	}

}
