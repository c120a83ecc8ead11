package com.zallador.events.generator.runtime.producer;

import com.zallador.events.generator.EventGeneratorHelper;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.ListSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// this is an infinite loop producer
// when reaching the end of the list it starts from the start of the list again
public class ListAnyProducer extends AbstractValueProducer {

	// produced values by the list values
	private ValueProducer[] values;

	// current index is needed to preserve value of a call sequence
	private int currentIndex;

	// nextIndex is needed to switch it on a notifyStartOfEventCreation
	private int nextIndex;

	/**
	 * Nested producers are registered here and not in the shared list, so only this producer
	 * notifies them, and only the current element.
	 */
	private List<ValueProducer> allNestedProducers;

	public ListAnyProducer() {
		allNestedProducers = new ArrayList<ValueProducer>();
	}

	@Override
	public void setSettings(Settings settings, List<ValueProducer> producers) {
		super.setSettings(settings, producers, true, true);
		ListSettings listSettings = (ListSettings) settings;
		// An empty list leaves values with length 0, and the first creation notification fails
		// with ArrayIndexOutOfBoundsException.
		int size = listSettings.getValue().length;
		values = new ValueProducer[size];
		@SuppressWarnings("unchecked")
		RuleOrConstant[] ruleOrConstantList = (RuleOrConstant[]) listSettings
				.getValue();
		for (int index = 0; index < size; index++) {
			// here the proper producer list is given
			values[index] = retrieveUsualNestedRuleProducer(
					ruleOrConstantList[index], allNestedProducers);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T nextValue() {
		// without changing the index
		return (T) values[currentIndex].nextValue();
	}

	@Override
	public void notifyStartOfEventCreation(Date eventCreationTime) {
		// switch the currentValue to the next value
		// first values[0]
		// afterwards values[1]... from start again
		// with notifying the sub rule about it
		currentIndex = nextIndex;
		// Only the element chosen for this event is notified. With three elements, events use
		// elements 0, 1, 2, 0 and so on.
		values[currentIndex].notifyStartOfEventCreation(eventCreationTime);
		// important: start from the beginning
		++nextIndex;
		// Wraps so the list repeats without end.
		if (nextIndex >= values.length) {
			nextIndex = 0;
		}
	}

	@Override
	public void notifyStartOfSequence() {
		// set the index to start generating values at the start of a sequence
		currentIndex = 0;
		// The next creation notification selects element 0 again.
		nextIndex = 0;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{').append(super.toString()).append(", ")
				.append(EventGeneratorHelper.buildArray(values)).append('}');
		return sb.toString();
	}

}
