package de.vw.exam.server.generator.subgenerator.api;

import de.vw.exam.server.bo.modelling.modelapi.api.IUntypedGeneratorSubject;
import de.vw.exam.server.shared.common.problem.IProblemMetadata;

/**
 * Collects the results of executing a Mission until they are stored.
 */
public interface IGenerationResultCollector {

	/** Adds a model inconsistency found by the action for the subject. */
	void addModelInconsistency(IGeneratorActionMetadata actionMetadata, IProblemMetadata problemMetadata,
			IUntypedGeneratorSubject subject, String cause, String description);

	/** Stores the collected results in the model of the session. */
	void storeModelInconsistencies(String sessionId);
}
