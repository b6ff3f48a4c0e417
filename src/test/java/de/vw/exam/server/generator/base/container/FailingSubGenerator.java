/*
 * A test plug-in that makes each of its ChangeLogEntries and Missions fail on the first attempt
 * only, so the tests can see a FAILED status and then a successful retry. A single static ID set
 * remembers what has already failed. It is shared by all bean instances and survives from one test
 * to the next. For elements marked by their UUID it also creates Missions, one per version picker
 * of the changed element version.
 */
package de.vw.exam.server.generator.base.container;

import de.vw.exam.server.bo.modelling.modelapi.api.IGeneratorSubject;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.data.design.po.generatordata.XmChangeLogEntryPO;
import de.vw.exam.server.data.design.po.generatordata.XmMissionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdSubGenerator;
import de.vw.exam.server.data.design.po.types.XmActionScope;
import de.vw.exam.server.data.design.po.types.XmElementKind;
import de.vw.exam.server.generator.subgenerator.api.AbstractSubGenerator;
import de.vw.exam.server.generator.subgenerator.api.IGenerationResultCollector;
import de.vw.exam.server.generator.subgenerator.api.IGeneratorActionMetadata;
import de.vw.exam.server.generator.subgenerator.api.IMissionCollector;
import de.vw.exam.server.generator.subgenerator.api.ISubGenerator;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.problem.GeneratorMetadataUtil;
import de.vw.exam.server.shared.common.problem.IProblemMetadata;
import de.vw.exam.server.shared.common.problem.Provision;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * A plug-in that fails once: on the ChangeLogEntries of elements whose UUID starts with "fail-cle", and on the Missions
 * it makes for elements whose UUID starts with "fail-mission". It has no RebuildAll tasks.
 */
@Stateless(name = "FailingSubGenerator")
@Local(ISubGenerator.class)
@EJB(name = "java:global/exam/SubGenerator/FailingSubGenerator", beanName = "FailingSubGenerator", beanInterface = ISubGenerator.class)
public class FailingSubGenerator extends AbstractSubGenerator {

	/**
	 * Tests filter the Missions table on SUB_GENERATOR_ID by this value to find this plug-in's
	 * Missions.
	 */
	static final short ID = 2;

	/**
	 * Holds IDs that have already failed once. Set.add returns false on the second call with the
	 * same ID, so the second attempt passes. ChangeLogEntry IDs are stored negated so they cannot
	 * clash with Mission IDs: entry 7 is stored as -7 and Mission 7 as 7.
	 */
	private static final Set<Long> FAILED_ONCE = ConcurrentHashMap.newKeySet();

	/**
	 * The only action this plug-in declares: action 1 on element versions. It also matches the
	 * single action ID returned by getAllActionIds.
	 */
	private static final IGeneratorActionMetadata ACTION = new IGeneratorActionMetadata() {
		@Override public String getActionMetadataID() { return GeneratorMetadataUtil.assembleActionOrProblemMetadataID(ID, 1, 0); }
		@Override public int getActionID() { return 1; }
		@Override public XmActionScope getActionScope() { return XmActionScope.ELEMENT_VERSION; }
		@Override public short getComponentID() { return ID; }
		@Override public String getHeading() { return "Fail once"; }
		@Override public Provision getMissionCauseProvision() { return Provision.NONE; }
		@Override public boolean getGeneratesModelInconsistencies() { return false; }
	};

	/**
	 * Used to find the version pickers that hold a changed element version.
	 */
	@EJB(lookup = VersionConfigAPILocal.GLOBAL_JNDI_NAME)
	private IVersionConfigAPI versionConfigAPI;

	@Override public short getId() { return ID; }
	@Override public String getName() { return "FailingSubGenerator"; }
	@Override public IProblemMetadata[] getAllProblemMetadata() { return new IProblemMetadata[0]; }
	@Override public IGeneratorActionMetadata[] getAllActionMetadata() { return new IGeneratorActionMetadata[] { ACTION }; }
	@Override public Map<XmActionScope, Boolean> getActionScopes() { return Collections.emptyMap(); }
	@Override public Collection<Integer> getAllActionIds(XmActionScope actionScope) { return Collections.singleton(1); }
	@Override public void rebuildAll(IdSubGenerator rebuildAllTask) { }

	@Override
	public void processChangeLogEntry(XmChangeLogEntryPO changeLogEntry, IMissionCollector missionCollector) {
		// The UUID is checked first, so only fail-cle entries are ever added to the set.
		if (changeLogEntry.getElementUuid().startsWith("fail-cle") && FAILED_ONCE.add(-changeLogEntry.getId())) {
			throw new IllegalStateException("Failing once on ChangeLogEntry " + changeLogEntry.getId());
		}
		if (changeLogEntry.getElementUuid().startsWith("fail-mission")) {
			// Creates one Mission per picker that holds the element's branch and version. Each
			// Mission's context ID is that picker's ID.
			for (Long pickerId : versionConfigAPI.getVersionPickersByElementVersionId(CallerContext.getSessionIdWithModel(),
					new IdObjBranchVersion(changeLogEntry.getElementId(), changeLogEntry.getBranchId(), changeLogEntry.getVersionId()))) {
				missionCollector.addMission(ACTION, new IGeneratorSubject() {
					@Override public XmElementKind getSubjectKind() { return changeLogEntry.getElementKind(); }
					@Override public long getSubjectId() { return changeLogEntry.getElementId(); }
					@Override public long getSubjectBranchId() { return changeLogEntry.getBranchId(); }
					@Override public long getSubjectVersion() { return changeLogEntry.getVersionId(); }
					@Override public long getContextID() { return pickerId; }
				}, changeLogEntry.getCausingUser(), null);
			}
		}
	}

	@Override
	public void processMission(XmMissionPO mission, IGenerationResultCollector generationResultCollector) {
		// Every Mission handed here fails on its first run, whatever its element. The same Mission
		// ID passes on the next run without doing any work.
		if (FAILED_ONCE.add(mission.getId())) {
			throw new IllegalStateException("Failing once on Mission " + mission.getId());
		}
	}
}
