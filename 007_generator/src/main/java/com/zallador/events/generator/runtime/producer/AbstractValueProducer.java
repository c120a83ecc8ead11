/*
 * Serves as the base for value producers. Its default notification handlers throw if the matching
 * relevance flag is set, so a subclass that declares itself relevant must override the handler it
 * opted into. The helpers resolve a RuleOrConstant into a nested producer through
 * EventGeneratorHelper. They can fold the nested producer's relevance into this one, and they
 * forward event-creation notices to a given set.
 */
package com.zallador.events.generator.runtime.producer;

import com.zallador.events.generator.EventGeneratorHelper;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;

import java.util.Date;
import java.util.List;
import java.util.Set;

abstract public class AbstractValueProducer extends AbstractProducer implements ValueProducer {

	protected AbstractValueProducer() {
	}

	@Override
	public void notifyStartOfEventCreation(Date eventCreationTime) {
		if (isStartOfEventCreationRelevant) {
			throw new EventsGeneratorRuntimeException("");
		}
	}

	@Override
	public void notifyStartOfSequence() {
		if (isStartOfSequenceRelevant) {
			throw new EventsGeneratorRuntimeException("");
		}
	}

	@Override
	public void setSettings(Settings settings, List<ValueProducer> producers, boolean isStartOfSequenceRelevant,
			boolean isStartOfEventCreationRelevant) {
		// After the settings and flags are stored, this producer is appended to the caller's list.
		// GeneratorEventProducers later scans that list to sort producers by their flags, and
		// calling this twice adds the producer twice.
		setSettings(settings, isStartOfSequenceRelevant, isStartOfEventCreationRelevant);
		producers.add(this);
	}

	protected ValueProducer retrieveNestedSimpleRuleProducer(RuleOrConstant ruleOrConstant,
			Set<ValueProducer> startOfSequenceRelevantProducers,
			Set<ValueProducer> startOfEventCreationRelevantProducers, List<ValueProducer> allProducers) {
		ValueProducer valueProducer = EventGeneratorHelper.getProducer(ruleOrConstant, allProducers);
		// Relevance spreads upward. A nested producer that needs a notice joins the matching set,
		// and this producer becomes relevant too, so its own handler is reached and can pass the
		// notice on.
		if (valueProducer.isStartOfSequenceRelevant()) {
			startOfSequenceRelevantProducers.add(valueProducer);
			this.isStartOfSequenceRelevant = true;
		}
		if (valueProducer.isStartOfEventCreationRelevant()) {
			startOfEventCreationRelevantProducers.add(valueProducer);
			this.isStartOfEventCreationRelevant = true;
		}
		return valueProducer;
	}

	protected ValueProducer retrieveUsualNestedRuleProducer(RuleOrConstant ruleOrConstant,
			List<ValueProducer> producers) {
		ValueProducer valueProducer = EventGeneratorHelper.getProducer(ruleOrConstant, producers);
		return valueProducer;
	}

	protected void notifyNestedEventCreationRelevantProducers(Date eventCreationTime,
			Set<ValueProducer> startOfEventCreationRelevantProducers) {
		// notify the relevant producers
		for (ValueProducer producer : startOfEventCreationRelevantProducers) {
			producer.notifyStartOfEventCreation(eventCreationTime);
		}
	}

}
