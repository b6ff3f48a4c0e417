package de.vw.exam.server.bo.modelling.modelapi.api;

import de.vw.exam.server.bo.modelling.modelapi.api.generator.GeneratorObjectsLockedException;
import de.vw.exam.server.bo.modelling.modelapi.api.generator.IdAndTime;
import de.vw.exam.server.data.design.po.generatordata.XmChangeLogEntryPO;
import de.vw.exam.server.data.design.po.generatordata.XmMissionPO;
import de.vw.exam.server.data.design.po.generatordata.XmModelInconsistencyPO;
import de.vw.exam.server.data.design.po.generatordata.XmSubGeneratorStatePO;
import de.vw.exam.server.data.design.po.types.IdSubGenerator;
import de.vw.exam.server.data.design.po.types.XmProcessingState;
import de.vw.exam.server.generator.subgenerator.api.IGeneratorActionMetadata;
import de.vw.exam.server.shared.common.exception.IncompatibleSchemaVersionException;
import de.vw.exam.server.shared.common.exception.InvalidUserException;
import de.vw.exam.server.shared.common.exception.SessionExpiredException;
import de.vw.exam.shared.common.util.datatypes.Pair;
import de.vw.exam.shared.ws1.basetypes.RebuildAllState;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

/**
 * The model API of the Generator: sessions, ChangeLogEntries, Missions, model inconsistencies and RebuildAll tasks.
 * Each first String argument is a session ID or a model ID; methods named ...Immediate run in a transaction of their own.
 */
public interface IGeneratorModelAPI {

	/** Logs the user in to the model and returns the new session ID; InvalidUserException if the model does not hold the user. */
	String login(String modelId, String user, String password, String locale, String clientUUID)
			throws InvalidUserException, IncompatibleSchemaVersionException;

	/** Ends the session. */
	void logout(String sessionId) throws SessionExpiredException;

	XmChangeLogEntryPO findCLEById(String sessionId, long changeLogEntryId);

	/** Reserves up to {@code maxNum} new ChangeLogEntries for the instance and returns their IDs. */
	List<Long> reserveNextCLEsImmediate(String sessionId, int maxNum, String instanceId,
			IReserveGeneratorObjectListener listener);

	/** Sets reserved ChangeLogEntries and Missions back to new. */
	void resetAllCLEs(String sessionId);

	/** Sets failed ChangeLogEntries back to new. */
	void resetFailedCLEsImmediate(String sessionId);

	/** The number of ChangeLogEntries that are not processed yet or whose Missions are not processed yet. */
	int getNumCLEsToComplete(String sessionId);

	/** The number of ChangeLogEntries in each state (every state present). */
	Map<XmProcessingState, Long> getNumCLEsPerState(String sessionId);

	/** The RebuildAll tasks that made the ChangeLogEntry obsolete. */
	Set<IdSubGenerator> getObsoleteChangeLogEntries(String sessionId, long changeLogEntryId);

	/** Marks the unprocessed ChangeLogEntries obsolete for the RebuildAll task. */
	void setUnprocessedCLEsObsoleteForSubGenerator(String sessionId, IdSubGenerator rebuildAllTask);

	/** Creates a new Mission that is not persisted yet. */
	XmMissionPO createMissionTransient(IGeneratorActionMetadata actionMetadata, IGeneratorSubject owner, String cause,
			String causingUser);

	void persistMission(String sessionId, XmMissionPO mission);

	XmMissionPO findMissionById(String sessionId, long missionId);

	/** ID and cause of the new Missions equal to the given one or more general (without cause); general ones first. */
	List<Pair<Long, String>> getEqualOrMoreGeneralNewMissionIDs(String sessionId, XmMissionPO mission);

	/** ID and creation time of the new Missions that have a cause and are otherwise equal to the given one. */
	Collection<IdAndTime> getMoreSpecialNewMissionsInfo(String sessionId, long missionId);

	/** Sets the Missions with the given IDs that are in one of the old states to the new state. */
	void setMissionStateByIdsAndOldStates(String sessionId, List<Long> missionIds, XmProcessingState newState,
			Collection<XmProcessingState> oldStates);

	/** Records that the ChangeLogEntry caused the Missions; relations that exist are kept once if {@code ignoreExisting}. */
	void createRelationsFromCLEToMissions(String sessionId, long changeLogEntryId, Collection<Long> missionIds,
			boolean ignoreExisting);

	/**
	 * Reserves up to {@code maxNum} new Missions for the instance, never two with the same lock hash, and returns their IDs.
	 *
	 * @throws GeneratorObjectsLockedException if new Missions wait but all their lock hashes are held by other instances
	 */
	List<Long> reserveNextMissionsImmediate(String sessionId, int maxNum, String instanceId,
			IMissionHashCalculator missionHashCalculator, IReserveGeneratorObjectListener listener)
			throws GeneratorObjectsLockedException, NamingException;

	/** Releases the Missions reserved under earlier lock hash values, for the given number of hash values. */
	void reinitMissionHashes(String sessionId, long numHashValues);

	/** Sets failed Missions back to new and returns their number. */
	int resetFailedMissionsImmediate(String sessionId);

	/** The number of Missions of the SubGenerator in each state (every state present). */
	Map<XmProcessingState, Long> getNumMissionsPerStateForSubGenerator(String sessionId, short subGeneratorId);

	/** Marks the new Missions of the SubGenerator's actions in the configurations or pickers obsolete. */
	void setNewMissionsObsolete(String sessionId, short subGeneratorId, Collection<Integer> actionIds,
			Collection<Long> configOrPickerIds);

	/** Deletes the model inconsistencies of the action for the subject and cause (null matches no cause). */
	void deleteModelInconsistencies(String sessionId, IGeneratorActionMetadata actionMetadata,
			IUntypedGeneratorSubject subject, String cause);

	void storeModelInconsistencies(String sessionId, Collection<XmModelInconsistencyPO> modelInconsistencies);

	/** Deletes the completed ChangeLogEntries and Missions and returns how many of each. */
	Pair<Integer, Integer> deleteCompletedMissionsAndCLEs(String sessionId);

	/** Refreshes the tables and indices of ChangeLogEntries and/or Missions after many deletions. */
	void rebuildTablesAndIndices(String sessionId, boolean changeLogEntries, boolean missions);

	/** The existing RebuildAll task states among the given IDs. */
	Map<IdSubGenerator, XmSubGeneratorStatePO> findSubGeneratorStatePOsById(String sessionId,
			Collection<IdSubGenerator> ids);

	/** The RebuildAll task states of each given SubGenerator (an entry for each). */
	Map<Short, Collection<XmSubGeneratorStatePO>> findSubGeneratorStatePOsBySubGenerator(String sessionId,
			Collection<Short> subGeneratorIds);

	List<XmSubGeneratorStatePO> getSubGeneratorStatePOIDsByRebuildAllStates(String sessionId,
			Collection<RebuildAllState> states);

	/** The number of RebuildAll tasks in each of the given states (every given state present). */
	Map<RebuildAllState, Long> getNumSubGeneratorStatePOIDsPerRebuildAllStates(String sessionId,
			Collection<RebuildAllState> states);

	XmSubGeneratorStatePO createGeneratorSubConfiguration(String sessionId, IdSubGenerator id, RebuildAllState state,
			long schedule, Long lastRebuildAllEnd);

	/** Sets the enqueued task due first at {@code now} to processing and returns its ID; null when none is due. */
	IdSubGenerator setNextEnqueuedSubGeneratorStatePOToProcessing(String sessionId, long now);

	/** Deletes the RebuildAll task states of SubGenerators that are not deployed. */
	void deleteOrphanedSubGeneratorConfigurations(String sessionId, Collection<Short> deployedSubGeneratorIds);
}
