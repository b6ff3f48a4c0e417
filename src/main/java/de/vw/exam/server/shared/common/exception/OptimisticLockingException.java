package de.vw.exam.server.shared.common.exception;

import javax.ejb.ApplicationException;

/** Thrown when an entity was changed concurrently by another transaction. */
@ApplicationException(rollback = true)
public class OptimisticLockingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OptimisticLockingException(String message) {
		super(message);
	}

	public OptimisticLockingException(String message, Throwable cause) {
		super(message, cause);
	}
}
