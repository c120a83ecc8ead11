/*
 * Base unchecked exception of the generator, so callers need not declare it; the two-argument
 * constructor keeps the cause.
 */
package com.zallador.events.generator;

public class EventsGeneratorException extends RuntimeException {
	private static final long serialVersionUID = -561675969310615454L;

	public EventsGeneratorException(String string) {
		super(string);
	}

	public EventsGeneratorException(Throwable t) {
		super(t);
	}

	public EventsGeneratorException(String string, Exception e) {
		super(string, e);
	}


}
