package com.zallador.events.type.repository;

/**
 * Exception thrown by the repository to indicate an inconsistency in the
 * repository.
 */
public class RepositoryInconsistentException extends RepositoryException {

	private static final long serialVersionUID = -4698675757862745588L;
	/**
	 * Null when the message-only constructor is used, so callers must check it before use.
	 */
	private String conflictingType;
	
	public RepositoryInconsistentException(String message) {
		super(message);
	}

	public RepositoryInconsistentException(String message, String typeName) {
		super(message);
		this.conflictingType = typeName;
	}

	/**
	 * The name of the conflicting event type.
	 */
	public String getConflictingType() {
		return conflictingType;
	}
}
