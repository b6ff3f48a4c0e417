package de.vw.exam.server.bo.modelling.modelapi.api;

import de.vw.exam.server.data.design.po.generatordata.XmMissionPO;

/**
 * Calculates the lock hash of a Mission: Missions with the same hash are never processed at the same time.
 */
public interface IMissionHashCalculator {

	long getMissionLockHash(XmMissionPO mission);

	/** Whether the Mission hashes of the model have been initialized. */
	boolean isInitialized(String modelId);
}
