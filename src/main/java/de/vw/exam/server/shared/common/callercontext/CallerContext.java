package de.vw.exam.server.shared.common.callercontext;

import de.vw.exam.server.shared.common.ModelAndSessionId;

/** The session (or model) ID of the current call, held per thread. */
public final class CallerContext {

	private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

	private CallerContext() {
	}

	/** Sets the current ID: the session ID with model if given, else the plain session ID (null clears it). */
	public static void setCurrentSessionIdAndModelName(String sessionId, String sessionIdWithModel) {
		final String current = sessionIdWithModel != null ? sessionIdWithModel : sessionId;
		if (current == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(current);
		}
	}

	/** Returns the current session ID with model, or null. */
	public static String getCurrentSessionIdWithModel() {
		return CURRENT.get();
	}

	/** Returns the current session ID with model; throws IllegalStateException if there is none. */
	public static String getSessionIdWithModel() {
		final String current = CURRENT.get();
		if (current == null) {
			throw new IllegalStateException("No session in the caller context");
		}
		return current;
	}

	/** Returns the model name of the current session, or null. */
	public static String getCurrentModelName() {
		return ModelAndSessionId.getModelNameOrNull(CURRENT.get());
	}
}
