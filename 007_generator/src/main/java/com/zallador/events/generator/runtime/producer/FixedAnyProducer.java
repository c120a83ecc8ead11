/*
 * Wraps one nested rule or constant, resolved once in setSettings, and returns whatever that
 * nested producer yields.
 */
package com.zallador.events.generator.runtime.producer;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.FixedAnySettings;

import java.util.List;

public class FixedAnyProducer extends AbstractValueProducer {

	private ValueProducer anyRuleProducer = null;

	@Override
	public void setSettings(Settings settings, List<ValueProducer> producers) {
		super.setSettings(settings, producers, false, false);
		FixedAnySettings fixedAnySettings = (FixedAnySettings) settings;
		// The plain lookup does not copy the nested producer's relevance flags onto this producer,
		// which stays false for both notices.
		anyRuleProducer = retrieveUsualNestedRuleProducer(fixedAnySettings.getRuleOrConstant(), producers);
	}

	/**
	 * Throws NullPointerException if called before setSettings has resolved the nested producer.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T nextValue() {
		// delegate to the nested rule producer
		return (T) anyRuleProducer.nextValue();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{').append(super.toString()).append(", ").append(anyRuleProducer).append('}');
		return sb.toString();
	}
}
