package de.vw.exam.server.shared.common.exception;

/** An internal server error; its message is the message followed by the details. */
public class ServerInternalErrorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServerInternalErrorException(String message, String details, Throwable cause) {
		super(message + details, cause);
	}
}
