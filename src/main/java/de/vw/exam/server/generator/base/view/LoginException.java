package de.vw.exam.server.generator.base.view;

import javax.ejb.ApplicationException;

/** Thrown when the Generator user could not log in to a model. */
@ApplicationException(rollback = true)
public class LoginException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LoginException(String message, Throwable cause) {
		super(message, cause);
	}
}
