package de.vw.exam.server.shared.common.problem;

/** Metadata of a problem kind that a SubGenerator can report. */
public interface IProblemMetadata {

	/** Returns the ID "subGenId.actionId.problemId" of this problem kind. */
	String getProblemMetadataID();
}
