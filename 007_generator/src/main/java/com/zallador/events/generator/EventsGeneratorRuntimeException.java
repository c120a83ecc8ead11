/*
 * Unchecked generator exception that the helper and model classes throw for configuration and
 * lookup failures, with text built from a message code.
 */
package com.zallador.events.generator;

public class EventsGeneratorRuntimeException extends EventsGeneratorException {
	private static final long serialVersionUID = -561675969310615454L;

	public EventsGeneratorRuntimeException(String string) {
		super(string);
	}

	public EventsGeneratorRuntimeException(Throwable t) {
		super(t);
	}

	public EventsGeneratorRuntimeException(String string, Exception e) {
		super(string, e);
	}
}
