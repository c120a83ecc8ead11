package com.zallador.events.routing.configuration.service;

/**
 * A message found by a validation: its severity, the message text and optional details.
 */
public interface ValidationMessage {

	Severity getSeverity();

	String getMessage();

	String getDetails();

	/**
	 * Creates validation messages.
	 */
	final class Factory {

		private Factory() {
		}

		public static ValidationMessage create(Severity severity, String message, String details) {
			return new ValidationMessage() {
				@Override
				public Severity getSeverity() {
					return severity;
				}

				@Override
				public String getMessage() {
					return message;
				}

				@Override
				public String getDetails() {
					return details;
				}

				@Override
				public String toString() {
					return severity + " " + message;
				}
			};
		}
	}
}
