package de.vw.exam.server.shared.common.problem;

/** Whether a value must, may or must not be provided. */
public enum Provision {
	NONE,
	OPTIONAL,
	REQUIRED
}
