package de.vw.exam.server.bo.modelling.modelapi.api.local;

import de.vw.exam.server.bo.modelling.modelapi.api.IGeneratorModelAPI;

/**
 * Local EJB view of the GeneratorModelAPI, bound at {@link #GLOBAL_JNDI_NAME}.
 */
public interface GeneratorModelAPILocal extends IGeneratorModelAPI {

	/**
	 * Name under which this local view is bound, for lookups through the global JNDI context.
	 */
	String GLOBAL_JNDI_NAME = "java:global/exam/GeneratorModelAPILocal";
}
