package de.vw.exam.server.bo.modelling.modelapi.api;

/**
 * Access to the special elements of a model. Each first argument is a session ID or a model ID.
 */
public interface IModelAPI {

	/** The ID of the model's default model configuration. */
	Long getDefaultModelConfigId(String sessionId);

	/** The ID of the model's non-versioned version picker. */
	Long getNonVersionedPickerId(String sessionId);
}
