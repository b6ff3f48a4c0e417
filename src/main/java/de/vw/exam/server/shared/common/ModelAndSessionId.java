package de.vw.exam.server.shared.common;

/** A session ID is "modelName;sessionPart"; a bare model ID holds no ';'. */
public final class ModelAndSessionId {

	private static final char SEPARATOR = ';';

	private ModelAndSessionId() {
	}

	/** Builds a session ID from the model name and the session part. */
	public static String createSessionId(String modelName, String sessionPart) {
		return modelName + SEPARATOR + sessionPart;
	}

	/** Returns the model name of a session ID, the ID itself for a model ID, or null for null. */
	public static String getModelNameOrNull(String id) {
		if (id == null) {
			return null;
		}
		final int index = id.indexOf(SEPARATOR);
		return index < 0 ? id : id.substring(0, index);
	}
}
