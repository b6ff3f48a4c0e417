/*
 * Gathers transient missions produced by subgenerators for one change log entry, then writes them
 * through the generator model API. addMission drops missions whose task is listed as obsolete for
 * that entry, and resolves overlaps between a new mission and the collected ones through
 * MissionKeys. storeMissions must come after the addMission calls. It persists each mission unless
 * an equal or more general NEW mission already exists, marks the more special NEW missions it
 * supersedes as OBSOLETE, links every stored or matched mission ID to the change log entry and
 * empties the collection. The obsolete task set is loaded once and kept across storeMissions
 * calls.
 */
package de.vw.exam.server.generator.base.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.IGeneratorSubject;
import de.vw.exam.server.bo.modelling.modelapi.api.generator.IdAndTime;
import de.vw.exam.server.bo.modelling.modelapi.api.local.GeneratorModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.server.data.design.po.generatordata.XmMissionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdSubGenerator;
import de.vw.exam.server.data.design.po.types.XmActionScope;
import de.vw.exam.server.data.design.po.types.XmProcessingState;
import de.vw.exam.server.generator.base.definitions.LogCode;
import de.vw.exam.server.generator.subgenerator.api.IGeneratorActionMetadata;
import de.vw.exam.server.generator.subgenerator.api.IMissionCollector;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.problem.Provision;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.common.util.datatypes.Pair;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

public class MissionCollector implements IMissionCollector {

	private final static ExamLogger LOGGER = ExamLogger.getLogger(MissionCollector.class);
	/**
	 * Keyed by each mission's own key from MissionKeys, so a later mission with the same key
	 * replaces an earlier one.
	 */
	private final Map<String, XmMissionPO> missions;
	private final GeneratorModelAPILocal generatorModelAPI;
	private final VersionConfigAPILocal versionConfigAPI;
	private final GeneratorConfigurationCache generatorConfigurationCache;
	private final Long changeLogEntryId;

	/**
	 * Loaded on the first addMission call and never reloaded, even after storeMissions.
	 */
	private Set<IdSubGenerator> obsoleteTasks = null;

	public MissionCollector(final GeneratorModelAPILocal generatorModelAPI,
			final VersionConfigAPILocal versionConfigAPI, final GeneratorConfigurationCache generatorConfigurationCache,
			final Long changeLogEntryId) {
		super();
		this.missions = new HashMap<>();
		this.generatorModelAPI = generatorModelAPI;
		this.versionConfigAPI = versionConfigAPI;
		this.generatorConfigurationCache = generatorConfigurationCache;
		this.changeLogEntryId = changeLogEntryId;
	}

	public void addMission(final IGeneratorActionMetadata actionMetadata, final IGeneratorSubject owner,
			final String causingUser, final String cause) {

		initObsoleteTasks();

		// For element-version actions the obsolete check goes through every version picker that
		// refers to the owner's element version. The mission is dropped if any picker's task is
		// obsolete. Other scopes check the owner's context ID directly.
		if (actionMetadata.getActionScope() == XmActionScope.ELEMENT_VERSION) {
			final Collection<Long> versionPickerIds = versionConfigAPI.getVersionPickersByElementVersionId(
					CallerContext.getCurrentSessionIdWithModel(), new IdObjBranchVersion(owner.getSubjectId(),
							owner.getSubjectBranchId(), owner.getSubjectVersion()));
			for (final Long versionPickerId : versionPickerIds) {
				if (obsoleteTasks.contains(new IdSubGenerator(actionMetadata.getComponentID(), IdUtil
						.asVAL(versionPickerId), actionMetadata.getActionScope()))) {
					return;
				}
			}
		} else if (obsoleteTasks.contains(
				new IdSubGenerator(actionMetadata.getComponentID(), owner.getContextID(), actionMetadata.getActionScope()))) {
			return;
		}

		final XmMissionPO xmMissionPO = generatorModelAPI.createMissionTransient(actionMetadata, owner, cause, causingUser);
		final MissionKeys missionKeys = new MissionKeys(xmMissionPO);
		// If a mission under this mission's more general key is already collected, the new one
		// adds nothing and is skipped.
		if (!missions.containsKey(missionKeys.getMoreGeneralMissionKey())) {
			// Otherwise any collected mission whose more general key equals this mission's key is
			// covered by the new mission and is removed before it is added.
			final Iterator<Map.Entry<String, XmMissionPO>> it = missions.entrySet().iterator();
			while (it.hasNext()) {
				final Map.Entry<String, XmMissionPO> entry = it.next();
				final String entryMoreGeneralKey = MissionKeys.createKey(entry.getValue(), true);
				if (missionKeys.getMissionKey().equals(entryMoreGeneralKey)) {
					it.remove();
				}
			}
			missions.put(missionKeys.getMissionKey(), xmMissionPO);
		}

		// The guard avoids building the log arguments unless verbose logging is on.
		if (LOGGER.isVerbose()) {
			LOGGER.verbose(LogCode.VERBOSE,
					"SubGenerator %d collected Mission <%s> for owner %s with cause %s",
					actionMetadata.getComponentID(), actionMetadata.getHeading(), owner, cause);
		}
	}

	private void initObsoleteTasks() {
		if (obsoleteTasks == null) {
			obsoleteTasks = generatorModelAPI.getObsoleteChangeLogEntries(
					CallerContext.getCurrentSessionIdWithModel(), changeLogEntryId);
		}
	}

	public int storeMissions(final String sessionId) throws NamingException {
		int actuallyStoredCounter = 0;

		final Collection<IdAndTime> obsoleteMissionInfo = new HashSet<>();
		final List<XmMissionPO> toStore = new ArrayList<>(missions.values());

		final Collection<Long> storedMissionIds = new HashSet<>(toStore.size());
		// Each storeMission call takes at least one mission off the end and may remove more, so
		// the loop ends once the list is empty. The counter counts only missions that were
		// actually persisted.
		while (!toStore.isEmpty()) {
			final boolean missionsCreated = storeMission(sessionId, toStore, storedMissionIds, obsoleteMissionInfo);
			if (missionsCreated) {
				actuallyStoredCounter += 1;
			}
		}

		// The HashSet drops duplicate entries reported for different stored missions, and sorting
		// gives the updates a fixed ID order.
		final ArrayList<IdAndTime> obsoleteMissionInfoSorted = new ArrayList<>(obsoleteMissionInfo);
		Collections.sort(obsoleteMissionInfoSorted);

		// Splits the sorted list into chunks of 1000 entries, one update call per chunk.
		final List<List<IdAndTime>> partitions = QueryUtil.partition(obsoleteMissionInfoSorted, 1000);
		for (final List<IdAndTime> partition : partitions) {
			final List<Long> missionIDs = new ArrayList<Long>(partition.size());
			for (final IdAndTime idAndTime : partition) {
				missionIDs.add(IdUtil.asPO(idAndTime.getId()));
			}
			// Only missions that are still NEW are switched to OBSOLETE.
			generatorModelAPI.setMissionStateByIdsAndOldStates(sessionId, missionIDs, XmProcessingState.OBSOLETE,
					XmProcessingState.NEW.getSingleton());
		}

		// The relation covers reused existing mission IDs as well as newly persisted ones.
		generatorModelAPI.createRelationsFromCLEToMissions(sessionId, IdUtil.asVAL(changeLogEntryId),
				storedMissionIds, true);

		// Emptying the map lets the same collector gather and store another batch.
		missions.clear();
		return actuallyStoredCounter;
	}

	private boolean storeMission(final String sessionId, final List<XmMissionPO> missionsToStore,
		                         final Collection<Long> storedMissionIds,
									final Collection<IdAndTime> obsoleteMissionInfo) throws NamingException {

		assert !missionsToStore.isEmpty();
		// Precondition: the list is not empty. Taking from the end avoids shifting the remaining
		// elements.
		final XmMissionPO missionToStore = missionsToStore.remove(missionsToStore.size() - 1);

		boolean result = false;
		final List<Pair<Long, String>> equalOrMoreGeneralNewMissionInfos = generatorModelAPI.getEqualOrMoreGeneralNewMissionIDs(sessionId, missionToStore);

		final IGeneratorActionMetadata actionMetadata = generatorConfigurationCache.getActionMetadata(
				missionToStore.getSubGeneratorId(), missionToStore.getActionId());

		final Long xmMissionPOID;
		// An existing equal or more general NEW mission is reused by its ID, and nothing is
		// persisted for this one.
		if (equalOrMoreGeneralNewMissionInfos.size() > 0) {
			final Pair<Long, String> pair = equalOrMoreGeneralNewMissionInfos.get(0);
			xmMissionPOID = pair.t1;
			// When the cause is optional and the matched mission's string part is empty, the
			// matched mission also covers the pending missions that are more specific than this
			// one. So they are removed without being stored.
			if (actionMetadata.getMissionCauseProvision() == Provision.OPTIONAL && StringUtil.isEmpty(pair.t2)) {
				final String missionToStoreKey = MissionKeys.createKey(missionToStore, true);

				final Iterator<XmMissionPO> it = missionsToStore.iterator();
				while (it.hasNext()) {
					final XmMissionPO entry = it.next();
					final String entryMoreGeneralKey = MissionKeys.createKey(entry, true);
					if (missionToStoreKey.equals(entryMoreGeneralKey)) {
						it.remove();
					}
				}
			}
		} else {
			// Nothing matched, so this mission is persisted and its ID is used.
			generatorModelAPI.persistMission(sessionId, missionToStore);
			result = true;
			xmMissionPOID = IdUtil.asPO(missionToStore.getId());
			
			// A new mission without a cause, whose action allows a cause, supersedes the more
			// special NEW missions. They are collected here and marked OBSOLETE later in
			// storeMissions.
			if (missionToStore.getCause() == null && actionMetadata.getMissionCauseProvision() != Provision.NONE) {
				final Collection<IdAndTime> moreSpecialNewMissionsInfo =
						generatorModelAPI.getMoreSpecialNewMissionsInfo(sessionId, missionToStore.getId());
				obsoleteMissionInfo.addAll(moreSpecialNewMissionsInfo);
			} 
		} 
		// Recorded in both branches, so storeMissions links the change log entry to every mission
		// handled here. The return value stays true only for a persisted mission.
		storedMissionIds.add(xmMissionPOID);
		
		return result;
	}

}
