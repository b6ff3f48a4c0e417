package de.vw.exam.server.bo.modelling.modelapi.api.local;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;

/**
 * Local EJB view of the ModelAPI, bound at {@link #GLOBAL_JNDI_NAME}.
 */
public interface ModelAPILocal extends IModelAPI {

	String GLOBAL_JNDI_NAME = "java:global/exam/ModelAPILocal";
}
