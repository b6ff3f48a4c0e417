package de.vw.exam.server.generator.base.definitions;

import java.util.Locale;

public interface GeneratorBaseConstants {
	
	/** Locale used by the generator. */
	String GENERATOR_USER_LOCALE = Locale.getDefault().toString();

}
