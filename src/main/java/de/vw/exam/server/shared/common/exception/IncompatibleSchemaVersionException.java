package de.vw.exam.server.shared.common.exception;

import javax.ejb.ApplicationException;

/** Thrown when the schema version of a model database does not fit the server. */
@ApplicationException(rollback = true)
public class IncompatibleSchemaVersionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IncompatibleSchemaVersionException(String message) {
		super(message);
	}

	public IncompatibleSchemaVersionException(String message, Throwable cause) {
		super(message, cause);
	}
}
