package com.zallador.events.type.repository;

/**
 * Exception thrown by the repository if references to a repository
 * file cannot be resolved.
 */
public class RepositoryFileCorruptedException extends RepositoryException {

	private static final long serialVersionUID = 1L;
	
	public RepositoryFileCorruptedException(Throwable e) {
		super(e);
	}
	
	public RepositoryFileCorruptedException(String message) {
		super(message);
	}
	
	/**
	 * Keeps the underlying failure as the cause alongside a repository-specific message.
	 */
	public RepositoryFileCorruptedException(String message, Throwable cause) {
		super(message, cause);
	}
}
