package de.vw.exam.server.shared.common.problem;

/** Builds the IDs of action and problem metadata. */
public final class GeneratorMetadataUtil {

	private GeneratorMetadataUtil() {
	}

	/** Returns "subGenId.actionId.problemId"; problem ID 0 denotes the action itself. */
	public static String assembleActionOrProblemMetadataID(short subGenId, int actionId, int problemId) {
		return subGenId + "." + actionId + "." + problemId;
	}
}
