package de.vw.exam.server.generator.base.api;

/**
 * Constants of the generator.
 */
public interface GeneratorConstants {

	/** Startup mode used when the system property is not set. */
	GeneratorStartupMode DEFAULT_GENERATOR_STARTUP_MODE = GeneratorStartupMode.NORMAL;

}
