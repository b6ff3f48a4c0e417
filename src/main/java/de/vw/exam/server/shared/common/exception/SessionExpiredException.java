package de.vw.exam.server.shared.common.exception;

import javax.ejb.ApplicationException;

/** Thrown when a session ID no longer denotes a valid session. */
@ApplicationException(rollback = true)
public class SessionExpiredException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SessionExpiredException(String message) {
		super(message);
	}

	public SessionExpiredException(String message, Throwable cause) {
		super(message, cause);
	}
}
