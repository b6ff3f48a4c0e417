package de.vw.exam.server.generator.base.api;

/**
 * Thrown by a SubGenerator to abort a RebuildAll; its changes are rolled back.
 */
public class AbortException extends Exception {
	private static final long serialVersionUID = 1L;

	public AbortException(String message) {
		super(message);
	}

	public AbortException(String message, Throwable cause) {
		super(message, cause);
	}
}
