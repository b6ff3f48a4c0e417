package de.vw.exam.server.bo.modelling.modelapi.api.local;

import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;

/**
 * Local EJB view of the VersionConfigAPI, bound at {@link #GLOBAL_JNDI_NAME}.
 */
public interface VersionConfigAPILocal extends IVersionConfigAPI {

	String GLOBAL_JNDI_NAME = "java:global/exam/VersionConfigAPILocal";
}
