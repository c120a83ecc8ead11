/*
 * Repository exception built from a message only, with no cause.
 */
package com.zallador.events.type.repository;

public class RepositoryEventTypeInfoException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public RepositoryEventTypeInfoException(String message) {
		super(message);
	}
}
