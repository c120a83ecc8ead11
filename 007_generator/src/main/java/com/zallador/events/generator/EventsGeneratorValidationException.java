/*
 * Generator exception that carries a severity and the validation context where the problem was
 * found. The two-argument constructor sets the severity to ERROR.
 */
package com.zallador.events.generator;

import com.zallador.events.generator.configuration.model.validation.ValidationContext;

public class EventsGeneratorValidationException extends EventsGeneratorException {
	private static final long serialVersionUID = 7868058040460243396L;
	private ValidationContext validationContext;
	private ValidationSeverity severity;

	public static enum ValidationSeverity {
		UNKNOWN, INFO, WARNING, ERROR;

		/**
		 * Maps an ordinal back to its constant and falls back to UNKNOWN when the ordinal is out
		 * of range; it is an instance method, so any constant can serve as the receiver.
		 */
		public ValidationSeverity get(int ordinal) {
			for (ValidationSeverity entry : ValidationSeverity.values()) {
				if (entry.ordinal() == ordinal) {
					return entry;
				}
			}
			return UNKNOWN;
		}

		/**
		 * Keeps the more severe of two levels by ordinal, so INFO.combine(ERROR) gives ERROR;
		 * UNKNOWN is the weakest level.
		 */
		public ValidationSeverity combine(ValidationSeverity severity) {
			return get(Math.max(this.ordinal(), severity.ordinal()));
		}
	};

	public EventsGeneratorValidationException(ValidationContext validationContext, String string) {
		super(string);
		this.validationContext = validationContext;
		this.severity = ValidationSeverity.ERROR;
	}

	public EventsGeneratorValidationException(ValidationSeverity severity, ValidationContext validationContext,
			String string) {
		super(string);
		this.validationContext = validationContext;
		this.severity = severity;
	}

	public ValidationContext getContext() {
		return validationContext;
	}

	public ValidationSeverity getValidationSeverity() {
		return severity;
	}

	@Override
	public String toString() {
		// Produces text such as ERROR: "message"; context: ..., which requires a non-null context.
		return severity.toString() + ": \"" + super.getMessage() + "\"" + "; context: " + validationContext.toString();
	}

}
