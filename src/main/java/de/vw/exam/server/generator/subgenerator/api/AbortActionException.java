package de.vw.exam.server.generator.subgenerator.api;

/**
 * Thrown by a SubGenerator that stops executing a Mission on purpose; the Mission counts as processed.
 */
public class AbortActionException extends Exception {
	private static final long serialVersionUID = 1L;

	public AbortActionException(String message) {
		super(message);
	}
}
