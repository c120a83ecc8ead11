/*
 * Returns the one value taken from FixedSettings on every call, always the same object. The
 * producer asks for neither notice.
 */
package com.zallador.events.generator.runtime.producer;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.FixedSettings;

import java.util.List;

public class FixedProducer<T> extends AbstractValueProducer {

	private T value;

	@SuppressWarnings("unchecked")
	@Override
	public void setSettings(Settings settings, List<ValueProducer> producers) {
		super.setSettings(settings, producers, false, false);
		// A settings object of another class fails here with ClassCastException, but the cast to T
		// is unchecked.
		this.value = (T) ((FixedSettings<T>) settings).getValue();
	}

	@Override
	public T nextValue() {
		return value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		T val = (T) value;
		sb.append('{').append(super.toString()).append(", ").append(val).append('}');
		return sb.toString();
	}

}
