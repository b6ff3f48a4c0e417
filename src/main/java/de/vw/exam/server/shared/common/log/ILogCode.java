package de.vw.exam.server.shared.common.log;

/** A code that prefixes each log message. */
public interface ILogCode {

	/** Returns the code text. */
	String code();
}
