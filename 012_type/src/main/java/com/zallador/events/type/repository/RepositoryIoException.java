package com.zallador.events.type.repository;

/**
 * Exception thrown by the repository to indicate a general I/O error thrown by
 * the underlying repository file system.
 */
public class RepositoryIoException extends RepositoryException {

	private static final long serialVersionUID = -8621442522657027253L;

	/**
	 * Wraps the underlying I/O failure as the cause.
	 */
	public RepositoryIoException(Throwable e) {
		super(e);
	}
	
	public RepositoryIoException(String message) {
		super(message);
	}

}
