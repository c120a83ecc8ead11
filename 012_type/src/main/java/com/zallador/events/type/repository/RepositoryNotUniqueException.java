/*
 * Repository exception built from a message only, with no cause.
 */
package com.zallador.events.type.repository;

public class RepositoryNotUniqueException extends RepositoryException {

	private static final long serialVersionUID = 6099035361234059700L;

	public RepositoryNotUniqueException(String message) {
		super(message);
	}
}
