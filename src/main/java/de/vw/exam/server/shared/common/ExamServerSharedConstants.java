package de.vw.exam.server.shared.common;

/** Constants shared by the EXAM server modules. */
public final class ExamServerSharedConstants {

	/** Full name of the user the Generator works as. */
	public static final String GENERATOR_USER_FULL_NAME = "EXAM Generator";

	private ExamServerSharedConstants() {
	}
}
