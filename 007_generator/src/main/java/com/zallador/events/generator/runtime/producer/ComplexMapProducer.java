/*
 * Builds a map value from a list of key/value rule pairs. Each side is resolved to a nested
 * producer once in setSettings, and both producers of every row are called on each nextValue.
 */
package com.zallador.events.generator.runtime.producer;

import com.zallador.events.generator.configuration.model.Pair;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.ComplexMapSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComplexMapProducer extends AbstractValueProducer {

	private List<Pair<ValueProducer, ValueProducer>> mapProducers;

	public ComplexMapProducer() {
		mapProducers = new ArrayList<Pair<ValueProducer, ValueProducer>>();
	}

	@Override
	public void setSettings(Settings settings, List<ValueProducer> producers) {
		// This producer is relevant to neither notice. Nested producers are resolved with the
		// plain lookup, so their flags are not folded into this one.
		super.setSettings(settings, producers, false, false);
		ComplexMapSettings complexMapSettings = (ComplexMapSettings) settings;
		for (Pair<RuleOrConstant, RuleOrConstant> row : complexMapSettings.getMapRules()) {
			ValueProducer keyRuleProducer = retrieveUsualNestedRuleProducer(row.getA(), producers);
			ValueProducer valueRuleProducer = retrieveUsualNestedRuleProducer(row.getB(), producers);
			mapProducers.add(new Pair<ValueProducer, ValueProducer>(keyRuleProducer, valueRuleProducer));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T nextValue() {
		// LinkedHashMap keeps row order. If two rows yield the same key, the later value wins but
		// keeps the earlier position, so rows (a,1) and (a,2) give {a=2}.
		Map<Object, Object> result = new LinkedHashMap<Object, Object>();
		for (Pair<ValueProducer, ValueProducer> elem : mapProducers) {
			result.put(elem.getA().nextValue(), elem.getB().nextValue());
		}
		return (T) result;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{').append(super.toString()).append(", ").append(mapProducers).append('}');
		return sb.toString();
	}
}
