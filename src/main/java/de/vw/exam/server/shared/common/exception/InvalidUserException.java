package de.vw.exam.server.shared.common.exception;

import javax.ejb.ApplicationException;

/** Thrown when a user is unknown or may not log in. */
@ApplicationException(rollback = true)
public class InvalidUserException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidUserException(String message) {
		super(message);
	}

	public InvalidUserException(String message, Throwable cause) {
		super(message, cause);
	}
}
