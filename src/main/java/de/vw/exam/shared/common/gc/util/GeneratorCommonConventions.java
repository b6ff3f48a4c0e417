package de.vw.exam.shared.common.gc.util;

/** Conventions shared by the Generator and its SubGenerators. */
public final class GeneratorCommonConventions {

	private GeneratorCommonConventions() {
	}

	/** Returns the cause, or null if it is null or empty. */
	public static String convertToNullableCause(String cause) {
		return cause == null || cause.isEmpty() ? null : cause;
	}
}
