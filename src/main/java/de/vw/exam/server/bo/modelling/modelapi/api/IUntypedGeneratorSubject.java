package de.vw.exam.server.bo.modelling.modelapi.api;

/**
 * The element version that a generator action works on, in its context (a model configuration or version picker).
 */
public interface IUntypedGeneratorSubject {

	long getSubjectId();

	long getSubjectBranchId();

	long getSubjectVersion();

	/** ID of the model configuration or version picker. */
	long getContextID();
}
