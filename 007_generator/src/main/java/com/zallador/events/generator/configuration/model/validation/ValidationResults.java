package com.zallador.events.generator.configuration.model.validation;

import com.zallador.events.generator.EventsGeneratorValidationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects problems in the order they are added and never throws them.
 */
public class ValidationResults {

	private List<EventsGeneratorValidationException> exceptions = new ArrayList<EventsGeneratorValidationException>();

	/**
	 * Add validation problem to the problem list.
	 * @param e
	 *            Validation problem to add.
	 */
	public void add(EventsGeneratorValidationException e) {
		exceptions.add(e);
	}

	/**
	 * Add validation problems to the problem list.
	 * @param eList
	 *            A list of validation problems to add.
	 */
	public void addAll(EventsGeneratorValidationException[] eList) {
		for(EventsGeneratorValidationException e : eList) {
			exceptions.add(e);
		}
	}

	public void add(ValidationResults results) {
		// Copies into an array first, so passing this object to itself doubles its entries instead
		// of failing during iteration.
		addAll(results.getProblems().toArray(new EventsGeneratorValidationException[results.getProblems().size()]));
	}

	/**
	 * Returns a read-only list of problems.
	 * @return A read-only list of problems.
	 */
	public List<EventsGeneratorValidationException> getProblems() {
		// A view, not a copy: later adds show up in it, and attempts to modify it throw
		// UnsupportedOperationException.
		return Collections.unmodifiableList(exceptions);
	}

	@Override
	public String toString() {
		return exceptions.toString();
	}
}
