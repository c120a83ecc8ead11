/*
 * Counts from a start bound toward an end bound by a fixed delta, one step per event creation, and
 * wraps back to start. It is flagged for both notices. A sequence start resets the counter, and
 * the first event after it keeps the start value.
 */
package com.zallador.events.generator.runtime.producer;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.IncrementSettings;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;

import java.util.Date;
import java.util.List;

public class IncrementProducer<T extends XNumber> extends AbstractValueProducer {

	private XNumber delta;

	private T start;

	private T end;

	private T currentValue;

	private boolean isPos;

	private boolean atSequenceStart;

	public IncrementProducer() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setSettings(Settings settings, List<ValueProducer> producers) {
		super.setSettings(settings, producers, true, true);
		IncrementSettings<T> incrementSettings = (IncrementSettings<T>) settings;
		this.delta = incrementSettings.getDelta();
		// A negative delta swaps the bounds, so counting runs from upper down to lower.
		isPos = this.delta.isPositive();
		if (isPos) {
			start = incrementSettings.getLower();
			end = incrementSettings.getUpper();
		} else {
			end = incrementSettings.getLower();
			start = incrementSettings.getUpper();
		}
		// initial value until the start of a sequence
		this.currentValue = (T) start.zero();
	}

	@Override
	public <X> X nextValue() {
		// convert to the type of the start value
		return currentValue.convertTo(start.getXType()).getNumericValue();
	}

	@Override
	public void notifyStartOfEventCreation(Date eventCreationTime) {
		// This flag makes the first event after a sequence start use the start value itself rather
		// than start plus delta.
		if (atSequenceStart) {
			atSequenceStart = false;
			return;
		}
		this.currentValue = (T) currentValue.add(this.delta);
		// End is exclusive: reaching or passing it wraps back to start. With lower 0, upper 3 and
		// delta 1, events give 0, 1, 2, 0. With delta -1 they give 3, 2, 1, 3.
		if (this.currentValue.isEqual(this.end)
				|| (isPos && this.currentValue.isGreater(this.end))
				|| (!isPos && this.currentValue.isLess(this.end))) {
			currentValue = start;
		}
	}

	@Override
	public void notifyStartOfSequence() {
		// reset to the start value
		this.currentValue = start;
		this.atSequenceStart = true;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{').append(super.toString()).append(", ")
				.append("positive=").append(isPos).append(", ")
				.append("start=").append(start).append(", ")
				.append("end=").append(end).append(", ")
				.append("delta=").append(delta).append(", ")
				.append("current=").append(currentValue).append('}');
		return sb.toString();
	}

}
