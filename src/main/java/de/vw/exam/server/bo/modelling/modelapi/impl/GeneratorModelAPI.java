/*
 * Serves the Generator's reads and writes of ChangeLogEntries, Missions, model inconsistencies and
 * RebuildAll task states, each through the EntityManager that the inherited em() resolves from a
 * session or model ID. A singleton with bean-managed concurrency, so calls run in parallel and its
 * own state sits in concurrent maps. The three reserving methods first pass through
 * lockReservations, which holds a per-model semaphore until the surrounding transaction ends, so a
 * second reserver in the same model only reads rows after the first one's changes have committed.
 * Missions are additionally kept apart by lock hashes, whose validity depends on the last value
 * given to reinitMissionHashes.
 */
package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.IGeneratorSubject;
import de.vw.exam.server.bo.modelling.modelapi.api.IMissionHashCalculator;
import de.vw.exam.server.bo.modelling.modelapi.api.IReserveGeneratorObjectListener;
import de.vw.exam.server.bo.modelling.modelapi.api.IUntypedGeneratorSubject;
import de.vw.exam.server.bo.modelling.modelapi.api.generator.GeneratorObjectsLockedException;
import de.vw.exam.server.bo.modelling.modelapi.api.generator.IdAndTime;
import de.vw.exam.server.bo.modelling.modelapi.api.local.GeneratorModelAPILocal;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.server.data.design.po.generatordata.XmChangeLogEntryPO;
import de.vw.exam.server.data.design.po.generatordata.XmMissionPO;
import de.vw.exam.server.data.design.po.generatordata.XmModelInconsistencyPO;
import de.vw.exam.server.data.design.po.generatordata.XmSubGeneratorStatePO;
import de.vw.exam.server.data.design.po.structure.XmUserPO;
import de.vw.exam.server.data.design.po.types.IdSubGenerator;
import de.vw.exam.server.data.design.po.types.XmProcessingState;
import de.vw.exam.server.generator.subgenerator.api.IGeneratorActionMetadata;
import de.vw.exam.server.shared.common.ModelAndSessionId;
import de.vw.exam.server.shared.common.exception.InvalidUserException;
import de.vw.exam.server.shared.common.exception.SessionExpiredException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.ILogCode;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.common.util.datatypes.Pair;
import de.vw.exam.shared.ws1.basetypes.RebuildAllState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.transaction.Synchronization;
import javax.transaction.TransactionSynchronizationRegistry;

/**
 * The model API of the Generator. Reservations in one model run one after the other, each until its transaction
 * has completed, so that no two processors reserve the same ChangeLogEntry, Mission or RebuildAll task.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@Local(GeneratorModelAPILocal.class)
@EJB(name = GeneratorModelAPILocal.GLOBAL_JNDI_NAME, beanInterface = GeneratorModelAPILocal.class)
public class GeneratorModelAPI extends AbstractModelAPI implements GeneratorModelAPILocal {

	private static final ExamLogger LOGGER = ExamLogger.getLogger(GeneratorModelAPI.class);

	/**
	 * ILogCode implemented as a lambda that returns the fixed code under which this class logs.
	 */
	private static final ILogCode LOG_CODE = () -> "MAPI0001";

	/**
	 * States of work not yet finished; used to count and mark ChangeLogEntries that still have to
	 * run.
	 */
	private static final List<XmProcessingState> OPEN_STATES = Arrays.asList(XmProcessingState.NEW, XmProcessingState.RESERVED);

	/**
	 * States that count as finished; rows in them can be deleted by
	 * deleteCompletedMissionsAndCLEs.
	 */
	private static final List<XmProcessingState> DONE_STATES = Arrays.asList(XmProcessingState.PROCESSED, XmProcessingState.OBSOLETE);

	/**
	 * One semaphore with a single permit per model ID, created on first use and never removed;
	 * shared by all reservations of that model.
	 */
	private final Map<String, Semaphore> reservationLocks = new ConcurrentHashMap<>();

	/** The number of Mission hash values the lock hashes of each model are computed for. */
	private final Map<String, Long> numMissionHashValues = new ConcurrentHashMap<>();

	/**
	 * Injected by the container; lets lockReservations release its semaphore when the current
	 * transaction commits or rolls back.
	 */
	@Resource
	private TransactionSynchronizationRegistry transactionSynchronizationRegistry;

	/**
	 * The model must be configured and hold the user, in that order; only then is a session ID
	 * made from the model ID and a random UUID and put into the shared session map, which later
	 * em() calls check.
	 */
	@Override
	public String login(String modelId, String user, String password, String locale, String clientUUID) {
		if (!getEntityManagerFactoryInitializer().getAllModelIDs().contains(modelId)) {
			throw new IllegalArgumentException("No model with ID " + modelId + " is configured.");
		}
		// No session exists yet, so the model ID itself selects the EntityManager.
		if (em(modelId).find(XmUserPO.class, user) == null) {
			throw new InvalidUserException("User " + user + " may not log in to model " + modelId + ".");
		}
		String sessionId = ModelAndSessionId.createSessionId(modelId, UUID.randomUUID().toString());
		openSession(sessionId, user);
		return sessionId;
	}

	@Override
	public void logout(String sessionId) {
		// closeSession returns false for an unknown or already closed ID, so a second logout of
		// the same session throws.
		if (!closeSession(sessionId)) {
			throw new SessionExpiredException("Session " + sessionId + " has expired.");
		}
	}

	@Override
	public XmChangeLogEntryPO findCLEById(String sessionId, long changeLogEntryId) {
		return em(sessionId).find(XmChangeLogEntryPO.class, changeLogEntryId);
	}

	/**
	 * REQUIRES_NEW makes the reservation commit on its own when the method returns, which also
	 * ends the lock taken below, so other instances see the RESERVED rows as soon as they can get
	 * the lock.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public List<Long> reserveNextCLEsImmediate(String sessionId, int maxNum, String instanceId,
			IReserveGeneratorObjectListener listener) {
		// em() checks the session before the lock is taken, so an expired session never waits for
		// or holds the lock.
		EntityManager em = em(sessionId);
		// Taken before the query so that no two instances read the same NEW rows; at most maxNum
		// of them, lowest IDs first, become RESERVED.
		lockReservations(sessionId);
		List<Long> result = new ArrayList<>();
		for (XmChangeLogEntryPO changeLogEntry : em.createQuery(
				"select c from XmChangeLogEntryPO c where c.status = :status order by c.id", XmChangeLogEntryPO.class)
				.setParameter("status", XmProcessingState.NEW).setMaxResults(maxNum).getResultList()) {
			// The entries are managed, so these changes are written when the transaction commits
			// and need no explicit update.
			changeLogEntry.setStatus(XmProcessingState.RESERVED);
			changeLogEntry.setReservedBy(instanceId);
			result.add(changeLogEntry.getId());
		}
		// Called even with 0 and before the commit.
		listener.generatorObjectsReserved(result.size());
		return result;
	}

	@Override
	public void resetAllCLEs(String sessionId) {
		// Both updates run in the caller's transaction and also clear reservedBy; no reservation
		// lock is taken here.
		setState(sessionId, "XmChangeLogEntryPO", XmProcessingState.RESERVED, XmProcessingState.NEW);
		setState(sessionId, "XmMissionPO", XmProcessingState.RESERVED, XmProcessingState.NEW);
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void resetFailedCLEsImmediate(String sessionId) {
		// Runs and commits in a new transaction; reservedBy is cleared as well.
		setState(sessionId, "XmChangeLogEntryPO", XmProcessingState.FAILED, XmProcessingState.NEW);
	}

	@Override
	public int getNumCLEsToComplete(String sessionId) {
		EntityManager em = em(sessionId);
		// Entries not yet run, that is NEW or RESERVED.
		long unprocessed = em.createQuery("select count(c) from XmChangeLogEntryPO c where c.status in :open", Long.class)
				.setParameter("open", OPEN_STATES).getSingleResult();
		// Processed entries still waiting for at least one open Mission; distinct counts an entry
		// with three open Missions once.
		long waitingForMissions = em.createQuery("select count(distinct c.id) from XmChangeLogEntryPO c join c.missionIds missionId,"
				+ " XmMissionPO m where m.id = missionId and c.status = :processed and m.status in :open", Long.class)
				.setParameter("processed", XmProcessingState.PROCESSED).setParameter("open", OPEN_STATES).getSingleResult();
		// Example: 4 open entries and 2 processed entries with open Missions give 6.
		return (int) (unprocessed + waitingForMissions);
	}

	@Override
	public Map<XmProcessingState, Long> getNumCLEsPerState(String sessionId) {
		// countPerState adds 0 for every state the query returns no row for.
		return countPerState(em(sessionId).createQuery(
				"select c.status, count(c) from XmChangeLogEntryPO c group by c.status", Object[].class).getResultList());
	}

	@Override
	public Set<IdSubGenerator> getObsoleteChangeLogEntries(String sessionId, long changeLogEntryId) {
		XmChangeLogEntryPO changeLogEntry = findCLEById(sessionId, changeLogEntryId);
		// Unknown IDs give an empty set; otherwise a copy, so callers cannot change the entity's
		// collection.
		return changeLogEntry == null ? Collections.<IdSubGenerator>emptySet() : new HashSet<>(changeLogEntry.getObsoleteTasks());
	}

	@Override
	public void setUnprocessedCLEsObsoleteForSubGenerator(String sessionId, IdSubGenerator rebuildAllTask) {
		// Loads every open entry and adds the task to its managed collection; the change is
		// written on flush or commit.
		for (XmChangeLogEntryPO changeLogEntry : em(sessionId).createQuery(
				"select c from XmChangeLogEntryPO c where c.status in :open", XmChangeLogEntryPO.class)
				.setParameter("open", OPEN_STATES).getResultList()) {
			changeLogEntry.getObsoleteTasks().add(rebuildAllTask);
		}
	}

	@Override
	public XmMissionPO createMissionTransient(IGeneratorActionMetadata actionMetadata, IGeneratorSubject owner, String cause,
			String causingUser) {
		// An empty cause becomes null, so such a Mission counts as general in
		// getEqualOrMoreGeneralNewMissionIDs. The Mission is not persisted until persistMission is
		// called.
		return new XmMissionPO(actionMetadata.getComponentID(), actionMetadata.getActionID(), owner.getSubjectKind(),
				owner.getSubjectId(), owner.getSubjectBranchId(), owner.getSubjectVersion(), owner.getContextID(),
				StringUtil.isEmpty(cause) ? null : cause, causingUser);
	}

	@Override
	public void persistMission(String sessionId, XmMissionPO mission) {
		em(sessionId).persist(mission);
	}

	@Override
	public XmMissionPO findMissionById(String sessionId, long missionId) {
		return em(sessionId).find(XmMissionPO.class, missionId);
	}

	@Override
	public List<Pair<Long, String>> getEqualOrMoreGeneralNewMissionIDs(String sessionId, XmMissionPO mission) {
		// General Missions are collected apart so they can be put first while both groups keep the
		// ID order of the query.
		List<Pair<Long, String>> general = new ArrayList<>();
		List<Pair<Long, String>> equal = new ArrayList<>();
		for (XmMissionPO other : findNewMissionsLike(sessionId, mission)) {
			// Missions whose cause is neither null nor equal to the given one are skipped. If the
			// given cause is null, only general Missions are returned.
			if (other.getCause() == null) {
				general.add(new Pair<>(other.getId(), null));
			} else if (other.getCause().equals(mission.getCause())) {
				equal.add(new Pair<>(other.getId(), other.getCause()));
			}
		}
		// Example: new Missions 3 with cause "a", 5 without cause and 7 with cause "b", given
		// cause "a", give [(5, null), (3, "a")].
		general.addAll(equal);
		return general;
	}

	@Override
	public Collection<IdAndTime> getMoreSpecialNewMissionsInfo(String sessionId, long missionId) {
		List<IdAndTime> result = new ArrayList<>();
		// An unknown ID yields an empty result; the Mission itself need not be NEW.
		XmMissionPO mission = findMissionById(sessionId, missionId);
		if (mission != null) {
			for (XmMissionPO other : findNewMissionsLike(sessionId, mission)) {
				// Any Mission with a cause counts, whatever the given Mission's cause is; the
				// Mission itself is left out by its ID.
				if (other.getCause() != null && other.getId() != missionId) {
					result.add(new IdAndTime(other.getId(), other.getCreationTime()));
				}
			}
		}
		return result;
	}

	/** The new Missions of the same SubGenerator action, element and configuration or picker, ordered by ID. */
	private List<XmMissionPO> findNewMissionsLike(String sessionId, XmMissionPO mission) {
		// Only the element ID is compared, not branch or version, so Missions on other branches or
		// versions of the same element match too.
		return em(sessionId).createQuery("select m from XmMissionPO m where m.status = :status"
				+ " and m.subGeneratorId = :subGeneratorId and m.actionId = :actionId and m.elementId = :elementId"
				+ " and m.configOrPickerId = :configOrPickerId order by m.id", XmMissionPO.class)
				.setParameter("status", XmProcessingState.NEW)
				.setParameter("subGeneratorId", mission.getSubGeneratorId())
				.setParameter("actionId", mission.getActionId())
				.setParameter("elementId", mission.getElementId())
				.setParameter("configOrPickerId", mission.getConfigOrPickerId()).getResultList();
	}

	@Override
	public void setMissionStateByIdsAndOldStates(String sessionId, List<Long> missionIds, XmProcessingState newState,
			Collection<XmProcessingState> oldStates) {
		// No query is run for an empty ID list. As a bulk update it does not change entities
		// already loaded in the persistence context.
		if (!missionIds.isEmpty()) {
			em(sessionId).createQuery("update XmMissionPO m set m.status = :newState where m.id in :ids and m.status in :oldStates")
					.setParameter("newState", newState).setParameter("ids", missionIds).setParameter("oldStates", oldStates)
					.executeUpdate();
		}
	}

	@Override
	public void createRelationsFromCLEToMissions(String sessionId, long changeLogEntryId, Collection<Long> missionIds,
			boolean ignoreExisting) {
		// Throws for an unknown entry before anything is added.
		XmChangeLogEntryPO changeLogEntry = findCLEById(sessionId, changeLogEntryId);
		if (changeLogEntry == null) {
			throw new IllegalArgumentException("No ChangeLogEntry with ID " + changeLogEntryId + ".");
		}
		// Without ignoreExisting any overlap with existing relations throws and nothing is added.
		if (!ignoreExisting && !Collections.disjoint(changeLogEntry.getMissionIds(), missionIds)) {
			throw new IllegalStateException("ChangeLogEntry " + changeLogEntryId + " is related to some of " + missionIds + " already.");
		}
		changeLogEntry.getMissionIds().addAll(missionIds);
	}

	/**
	 * REQUIRES_NEW makes the reservation and the lock hashes commit when the method returns, which
	 * ends the lock taken below.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public List<Long> reserveNextMissionsImmediate(String sessionId, int maxNum, String instanceId,
			IMissionHashCalculator missionHashCalculator, IReserveGeneratorObjectListener listener)
			throws GeneratorObjectsLockedException {
		List<Long> result = new ArrayList<>();
		// While the hashes of the model are not initialized nothing is reserved, no lock is taken
		// and the listener is told 0.
		if (missionHashCalculator.isInitialized(getModelId(sessionId))) {
			EntityManager em = em(sessionId);
			lockReservations(sessionId);
			// Hashes held by RESERVED Missions of any instance; Missions whose lockHash was
			// cleared by reinitMissionHashes hold none.
			Set<Long> heldHashes = new HashSet<>(em.createQuery(
					"select distinct m.lockHash from XmMissionPO m where m.status = :status and m.lockHash is not null", Long.class)
					.setParameter("status", XmProcessingState.RESERVED).getResultList());
			List<Long> locked = new ArrayList<>();
			// Reads up to 20 times maxNum NEW Missions, lowest IDs first, so that Missions blocked
			// by held hashes do not use up the whole batch; maxNum 5 reads at most 100.
			for (XmMissionPO mission : em.createQuery("select m from XmMissionPO m where m.status = :status order by m.id",
					XmMissionPO.class).setParameter("status", XmProcessingState.NEW).setMaxResults(20 * maxNum).getResultList()) {
				// Checked before the hash, so Missions after the limit are not counted as locked.
				if (result.size() == maxNum) {
					break;
				}
				long lockHash = missionHashCalculator.getMissionLockHash(mission);
				// add returns false when the hash is held, also by a Mission reserved earlier in
				// this loop, so no two Missions with one hash are reserved together. Example:
				// maxNum 2, held {7}, hashes 7, 9, 9, 4 reserve the second and fourth Missions.
				if (heldHashes.add(lockHash)) {
					mission.setStatus(XmProcessingState.RESERVED);
					mission.setReservedBy(instanceId);
					mission.setLockHash(lockHash);
					result.add(mission.getId());
				} else {
					locked.add(mission.getId());
				}
			}
			// Thrown only if something was found but nothing reserved; the listener is not told
			// then. With no NEW Missions the list is just empty.
			if (result.isEmpty() && !locked.isEmpty()) {
				throw new GeneratorObjectsLockedException("All new Missions are locked.", locked);
			}
		}
		listener.generatorObjectsReserved(result.size());
		return result;
	}

	@Override
	public void reinitMissionHashes(String sessionId, long numHashValues) {
		// put returns the previous value, which is null on the first call for a model, so the
		// first call and any change of the number clear all lock hashes; a repeat with the same
		// number does nothing. Example: 64, 64, 128 clear on the first and third call.
		if (!Long.valueOf(numHashValues).equals(numMissionHashValues.put(getModelId(sessionId), numHashValues))) {
			// lock hashes of another number of hash values lock nothing
			em(sessionId).createQuery("update XmMissionPO m set m.lockHash = null").executeUpdate();
		}
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public int resetFailedMissionsImmediate(String sessionId) {
		// Runs in a new transaction; returns the number of updated Missions and clears reservedBy.
		return setState(sessionId, "XmMissionPO", XmProcessingState.FAILED, XmProcessingState.NEW);
	}

	@Override
	public Map<XmProcessingState, Long> getNumMissionsPerStateForSubGenerator(String sessionId, short subGeneratorId) {
		// States without Missions of the SubGenerator appear with 0.
		return countPerState(em(sessionId).createQuery("select m.status, count(m) from XmMissionPO m"
				+ " where m.subGeneratorId = :subGeneratorId group by m.status", Object[].class)
				.setParameter("subGeneratorId", subGeneratorId).getResultList());
	}

	@Override
	public void setNewMissionsObsolete(String sessionId, short subGeneratorId, Collection<Integer> actionIds,
			Collection<Long> configOrPickerIds) {
		// No update is run if either collection is empty; only NEW Missions become OBSOLETE.
		if (!actionIds.isEmpty() && !configOrPickerIds.isEmpty()) {
			em(sessionId).createQuery("update XmMissionPO m set m.status = :obsolete where m.status = :new"
					+ " and m.subGeneratorId = :subGeneratorId and m.actionId in :actionIds"
					+ " and m.configOrPickerId in :configOrPickerIds")
					.setParameter("obsolete", XmProcessingState.OBSOLETE).setParameter("new", XmProcessingState.NEW)
					.setParameter("subGeneratorId", subGeneratorId).setParameter("actionIds", actionIds)
					.setParameter("configOrPickerIds", configOrPickerIds).executeUpdate();
		}
	}

	@Override
	public void deleteModelInconsistencies(String sessionId, IGeneratorActionMetadata actionMetadata,
			IUntypedGeneratorSubject subject, String cause) {
		// A null cause needs "is null", as "= :cause" matches no row where cause is null; the
		// cause parameter is bound below only when the query declares it, since binding an
		// undeclared parameter throws.
		Query query = em(sessionId).createQuery("delete from XmModelInconsistencyPO i where i.actionMetadataId = :action"
				+ " and i.elementId = :elementId and i.branchId = :branchId and i.versionId = :versionId"
				+ " and i.contextId = :contextId and " + (cause == null ? "i.cause is null" : "i.cause = :cause"))
				.setParameter("action", actionMetadata.getActionMetadataID())
				.setParameter("elementId", subject.getSubjectId()).setParameter("branchId", subject.getSubjectBranchId())
				.setParameter("versionId", subject.getSubjectVersion()).setParameter("contextId", subject.getContextID());
		if (cause != null) {
			query.setParameter("cause", cause);
		}
		query.executeUpdate();
	}

	@Override
	public void storeModelInconsistencies(String sessionId, Collection<XmModelInconsistencyPO> modelInconsistencies) {
		// Each is persisted in the caller's transaction and written on flush or commit.
		EntityManager em = em(sessionId);
		for (XmModelInconsistencyPO modelInconsistency : modelInconsistencies) {
			em.persist(modelInconsistency);
		}
	}

	@Override
	public Pair<Integer, Integer> deleteCompletedMissionsAndCLEs(String sessionId) {
		EntityManager em = em(sessionId);
		// completed: processed or obsolete, and so are all of its Missions that still exist
		List<Long> changeLogEntryIds = em.createQuery("select c.id from XmChangeLogEntryPO c where c.status in :done"
				+ " and c.id not in (select c2.id from XmChangeLogEntryPO c2 join c2.missionIds missionId, XmMissionPO m"
				+ " where m.id = missionId and m.status not in :done)", Long.class)
				.setParameter("done", DONE_STATES).getResultList();
		// Bulk JPQL deletes do not cascade, so the rows of both relation tables are deleted first
		// by native SQL; batches of 1000 IDs keep each IN list bounded.
		for (List<Long> ids : QueryUtil.partition(changeLogEntryIds, 1000)) {
			em.createNativeQuery("delete from XM_CLE_MISSION where CLE_ID in (:ids)").setParameter("ids", ids).executeUpdate();
			em.createNativeQuery("delete from XM_CLE_OBSOLETE_TASK where CLE_ID in (:ids)").setParameter("ids", ids).executeUpdate();
			em.createQuery("delete from XmChangeLogEntryPO c where c.id in :ids").setParameter("ids", ids).executeUpdate();
		}
		// Deletes every done Mission, including those related to ChangeLogEntries that are kept.
		int deletedMissions = em.createQuery("delete from XmMissionPO m where m.status in :done")
				.setParameter("done", DONE_STATES).executeUpdate();
		// The first number is the count of ChangeLogEntry IDs found, the second that of Missions
		// deleted.
		return new Pair<>(changeLogEntryIds.size(), deletedMissions);
	}

	@Override
	public void rebuildTablesAndIndices(String sessionId, boolean changeLogEntries, boolean missions) {
		// Only fixed table names are added, as they go straight into native SQL.
		List<String> tables = new ArrayList<>();
		if (changeLogEntries) {
			tables.addAll(Arrays.asList("XM_CHANGE_LOG_ENTRY", "XM_CLE_MISSION", "XM_CLE_OBSOLETE_TASK"));
		}
		if (missions) {
			tables.add("XM_MISSION");
		}
		EntityManager em = em(sessionId);
		for (String table : tables) {
			// H2 rebuilds the selectivity statistics of the table's indices
			em.createNativeQuery("ANALYZE TABLE " + table).executeUpdate();
		}
		// Logs the list even when it is empty, in which case no statement ran.
		LOGGER.info(LOG_CODE, "Rebuilt tables and indices %s of model %s.", tables, getModelId(sessionId));
	}

	@Override
	public Map<IdSubGenerator, XmSubGeneratorStatePO> findSubGeneratorStatePOsById(String sessionId,
			Collection<IdSubGenerator> ids) {
		// IDs without a stored state are left out of the map.
		Map<IdSubGenerator, XmSubGeneratorStatePO> result = new HashMap<>();
		EntityManager em = em(sessionId);
		for (IdSubGenerator id : ids) {
			XmSubGeneratorStatePO subGeneratorState = em.find(XmSubGeneratorStatePO.class, id);
			if (subGeneratorState != null) {
				result.put(id, subGeneratorState);
			}
		}
		return result;
	}

	@Override
	public Map<Short, Collection<XmSubGeneratorStatePO>> findSubGeneratorStatePOsBySubGenerator(String sessionId,
			Collection<Short> subGeneratorIds) {
		// Every requested SubGenerator gets a list first, so one without tasks maps to an empty
		// list; duplicate IDs give one entry.
		Map<Short, Collection<XmSubGeneratorStatePO>> result = new HashMap<>();
		for (Short subGeneratorId : subGeneratorIds) {
			result.put(subGeneratorId, new ArrayList<>());
		}
		// No query is run for an empty collection.
		if (!subGeneratorIds.isEmpty()) {
			for (XmSubGeneratorStatePO subGeneratorState : em(sessionId).createQuery(
					"select s from XmSubGeneratorStatePO s where s.id.subGeneratorId in :ids", XmSubGeneratorStatePO.class)
					.setParameter("ids", subGeneratorIds).getResultList()) {
				result.get(subGeneratorState.getId().getSubGeneratorID()).add(subGeneratorState);
			}
		}
		return result;
	}

	@Override
	public List<XmSubGeneratorStatePO> getSubGeneratorStatePOIDsByRebuildAllStates(String sessionId,
			Collection<RebuildAllState> states) {
		// An empty collection gives a new empty list without a query.
		return states.isEmpty() ? new ArrayList<>() : em(sessionId).createQuery(
				"select s from XmSubGeneratorStatePO s where s.rebuildAllStatus in :states", XmSubGeneratorStatePO.class)
				.setParameter("states", states).getResultList();
	}

	@Override
	public Map<RebuildAllState, Long> getNumSubGeneratorStatePOIDsPerRebuildAllStates(String sessionId,
			Collection<RebuildAllState> states) {
		// Every given state starts at 0, so states without tasks still appear; rows from the query
		// replace these zeros.
		Map<RebuildAllState, Long> result = new EnumMap<>(RebuildAllState.class);
		for (RebuildAllState state : states) {
			result.put(state, 0L);
		}
		if (!states.isEmpty()) {
			for (Object[] row : em(sessionId).createQuery("select s.rebuildAllStatus, count(s) from XmSubGeneratorStatePO s"
					+ " where s.rebuildAllStatus in :states group by s.rebuildAllStatus", Object[].class)
					.setParameter("states", states).getResultList()) {
				result.put((RebuildAllState) row[0], (Long) row[1]);
			}
		}
		return result;
	}

	@Override
	public XmSubGeneratorStatePO createGeneratorSubConfiguration(String sessionId, IdSubGenerator id, RebuildAllState state,
			long schedule, Long lastRebuildAllEnd) {
		// Persisted in the caller's transaction.
		XmSubGeneratorStatePO subGeneratorState = new XmSubGeneratorStatePO(id, state, schedule, lastRebuildAllEnd);
		em(sessionId).persist(subGeneratorState);
		return subGeneratorState;
	}

	@Override
	public IdSubGenerator setNextEnqueuedSubGeneratorStatePOToProcessing(String sessionId, long now) {
		EntityManager em = em(sessionId);
		// The lock lasts until the caller's transaction completes, so two instances cannot both
		// move the same task to processing.
		lockReservations(sessionId);
		// Only the task with the earliest schedule not after now is taken.
		List<XmSubGeneratorStatePO> due = em.createQuery("select s from XmSubGeneratorStatePO s where s.rebuildAllStatus = :enqueued"
				+ " and s.schedule <= :now order by s.schedule", XmSubGeneratorStatePO.class)
				.setParameter("enqueued", RebuildAllState.ENQUEUED).setParameter("now", now).setMaxResults(1).getResultList();
		// Returns null with the lock still held until the transaction completes.
		if (due.isEmpty()) {
			return null;
		}
		// The managed entity's change is written at commit.
		due.get(0).setRebuildAllStatus(RebuildAllState.PROCESSING);
		return due.get(0).getId();
	}

	@Override
	public void deleteOrphanedSubGeneratorConfigurations(String sessionId, Collection<Short> deployedSubGeneratorIds) {
		// With no SubGenerator deployed, every task state is deleted; the "not in" query is used
		// only with a non-empty collection.
		if (deployedSubGeneratorIds.isEmpty()) {
			em(sessionId).createQuery("delete from XmSubGeneratorStatePO s").executeUpdate();
		} else {
			em(sessionId).createQuery("delete from XmSubGeneratorStatePO s where s.id.subGeneratorId not in :ids")
					.setParameter("ids", deployedSubGeneratorIds).executeUpdate();
		}
	}

	/** Sets all ChangeLogEntries or Missions in the old state to the new state and returns their number. */
	private int setState(String sessionId, String entityName, XmProcessingState oldState, XmProcessingState newState) {
		// Also clears reservedBy; returns the number of updated rows. entityName goes into the
		// JPQL, so only entity names may be passed.
		return em(sessionId).createQuery("update " + entityName + " o set o.status = :newState, o.reservedBy = null"
				+ " where o.status = :oldState").setParameter("newState", newState).setParameter("oldState", oldState)
				.executeUpdate();
	}

	/**
	 * Every state starts at 0, then each row of (state, count) replaces its zero.
	 */
	private static Map<XmProcessingState, Long> countPerState(List<Object[]> rows) {
		Map<XmProcessingState, Long> result = new EnumMap<>(XmProcessingState.class);
		for (XmProcessingState state : XmProcessingState.VALUES) {
			result.put(state, 0L);
		}
		for (Object[] row : rows) {
			result.put((XmProcessingState) row[0], (Long) row[1]);
		}
		return result;
	}

	/** Waits until no other reservation runs in the model; the lock is released when the transaction completes. */
	private void lockReservations(String sessionId) {
		// computeIfAbsent on the ConcurrentHashMap creates exactly one semaphore per model. It is
		// not reentrant, so a transaction must not take it twice for the same model.
		final Semaphore lock = reservationLocks.computeIfAbsent(getModelId(sessionId), modelId -> new Semaphore(1));
		// Waits, ignoring interrupts, until the previous reservation's transaction has completed.
		lock.acquireUninterruptibly();
		try {
			// Needs an active transaction, or registration throws; afterCompletion runs after both
			// commit and rollback.
			transactionSynchronizationRegistry.registerInterposedSynchronization(new Synchronization() {
				@Override
				public void beforeCompletion() {
					// nothing to do
				}

				@Override
				public void afterCompletion(int status) {
					lock.release();
				}
			});
		} catch (RuntimeException e) {
			// Without a registered synchronization nothing else would release the permit, and the
			// model's reservations would wait forever.
			lock.release();
			throw e;
		}
	}
}
