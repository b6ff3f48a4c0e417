package de.vw.exam.server.shared.common.log;

/** The activity log files that can be switched on and off. */
public enum ActivityLogFileKind {
	GENERATOR
}
