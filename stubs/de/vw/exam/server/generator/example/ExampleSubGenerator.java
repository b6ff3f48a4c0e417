/*
 * Example SubGenerator plug-in: one short example of a deployed SubGenerator, so that the generator has a plug-in
 * to run. Real SubGenerators are separate EXAM modules; this is not one of them.
 */
package de.vw.exam.server.generator.example;

import de.vw.exam.server.bo.modelling.modelapi.api.IGeneratorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IGeneratorSubject;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.local.GeneratorModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.data.design.po.generatordata.XmChangeLogEntryPO;
import de.vw.exam.server.data.design.po.generatordata.XmMissionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdSubGenerator;
import de.vw.exam.server.data.design.po.types.XmActionScope;
import de.vw.exam.server.data.design.po.types.XmElementKind;
import de.vw.exam.server.generator.subgenerator.api.AbstractSubGenerator;
import de.vw.exam.server.generator.subgenerator.api.GenerationResultCollector;
import de.vw.exam.server.generator.subgenerator.api.IGenerationResultCollector;
import de.vw.exam.server.generator.subgenerator.api.IGeneratorActionMetadata;
import de.vw.exam.server.generator.subgenerator.api.IMissionCollector;
import de.vw.exam.server.generator.subgenerator.api.util.UntypedGeneratorSubject;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.problem.GeneratorMetadataUtil;
import de.vw.exam.server.shared.common.problem.IProblemMetadata;
import de.vw.exam.server.shared.common.problem.Provision;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * Checks changed elements: each change of an element version causes a Mission in every version picker that picks it,
 * and executing the Mission records a model inconsistency that names the change. A RebuildAll records one model
 * inconsistency for its version picker.
 */
@Stateless(name = "ExampleSubGenerator")
@Local(de.vw.exam.server.generator.subgenerator.api.ISubGenerator.class)
@EJB(name = "java:global/exam/SubGenerator/ExampleSubGenerator", beanName = "ExampleSubGenerator",
		beanInterface = de.vw.exam.server.generator.subgenerator.api.ISubGenerator.class)
public class ExampleSubGenerator extends AbstractSubGenerator {

	public static final short ID = 1;

	/** The one action: checking a changed element version. */
	public static final IGeneratorActionMetadata CHECK_ELEMENT = new IGeneratorActionMetadata() {
		@Override
		public String getActionMetadataID() {
			return GeneratorMetadataUtil.assembleActionOrProblemMetadataID(ID, getActionID(), 0);
		}

		@Override
		public int getActionID() {
			return 1;
		}

		@Override
		public XmActionScope getActionScope() {
			return XmActionScope.ELEMENT_VERSION;
		}

		@Override
		public short getComponentID() {
			return ID;
		}

		@Override
		public String getHeading() {
			return "Check changed element";
		}

		@Override
		public Provision getMissionCauseProvision() {
			return Provision.OPTIONAL;
		}

		@Override
		public boolean getGeneratesModelInconsistencies() {
			return true;
		}
	};

	/** The one problem: an element version was changed. */
	public static final IProblemMetadata ELEMENT_CHANGED =
			() -> GeneratorMetadataUtil.assembleActionOrProblemMetadataID(ID, CHECK_ELEMENT.getActionID(), 1);

	@EJB(lookup = GeneratorModelAPILocal.GLOBAL_JNDI_NAME)
	private IGeneratorModelAPI generatorModelAPI;

	@EJB(lookup = VersionConfigAPILocal.GLOBAL_JNDI_NAME)
	private IVersionConfigAPI versionConfigAPI;

	@Override
	public short getId() {
		return ID;
	}

	@Override
	public String getName() {
		return "ExampleSubGenerator";
	}

	@Override
	public IProblemMetadata[] getAllProblemMetadata() {
		return new IProblemMetadata[] { ELEMENT_CHANGED };
	}

	@Override
	public IGeneratorActionMetadata[] getAllActionMetadata() {
		return new IGeneratorActionMetadata[] { CHECK_ELEMENT };
	}

	@Override
	public Map<XmActionScope, Boolean> getActionScopes() {
		return Collections.singletonMap(XmActionScope.ELEMENT_VERSION, Boolean.TRUE);
	}

	@Override
	public Collection<Integer> getAllActionIds(XmActionScope actionScope) {
		return actionScope == XmActionScope.ELEMENT_VERSION ? Collections.singleton(CHECK_ELEMENT.getActionID())
				: Collections.<Integer>emptySet();
	}

	@Override
	public void processChangeLogEntry(XmChangeLogEntryPO changeLogEntry, IMissionCollector missionCollector) {
		for (Long versionPickerId : versionConfigAPI.getVersionPickersByElementVersionId(CallerContext.getSessionIdWithModel(),
				new IdObjBranchVersion(changeLogEntry.getElementId(), changeLogEntry.getBranchId(), changeLogEntry.getVersionId()))) {
			missionCollector.addMission(CHECK_ELEMENT, new Subject(changeLogEntry.getElementKind(), changeLogEntry.getElementId(),
					changeLogEntry.getBranchId(), changeLogEntry.getVersionId(), versionPickerId),
					changeLogEntry.getCausingUser(), changeLogEntry.getChangeKind().getLiteral());
		}
	}

	@Override
	public void processMission(XmMissionPO mission, IGenerationResultCollector generationResultCollector) {
		generationResultCollector.addModelInconsistency(CHECK_ELEMENT, ELEMENT_CHANGED, new UntypedGeneratorSubject(mission),
				mission.getCause(), String.format("%s %d (branch %d, version %d) changed by %s: %s", mission.getElementKind().getLiteral(),
						mission.getElementId(), mission.getBranchId(), mission.getVersionId(), mission.getCausingUser(),
						mission.getCause() == null ? "any change" : mission.getCause()));
	}

	@Override
	public void rebuildAll(IdSubGenerator rebuildAllTask) {
		Subject subject = new Subject(null, 0, 0, 0, rebuildAllTask.getConfigOrPickerId());
		String sessionId = CallerContext.getSessionIdWithModel();
		generatorModelAPI.deleteModelInconsistencies(sessionId, CHECK_ELEMENT, subject, null);
		GenerationResultCollector collector = new GenerationResultCollector(generatorModelAPI);
		collector.addModelInconsistency(CHECK_ELEMENT, ELEMENT_CHANGED, subject, null,
				"RebuildAll checked all elements of version picker " + rebuildAllTask.getConfigOrPickerId());
		collector.storeModelInconsistencies(sessionId);
	}

	/** An element version in a version picker; element 0 stands for the whole picker. */
	private static final class Subject implements IGeneratorSubject {
		private final XmElementKind kind;
		private final long elementId;
		private final long branchId;
		private final long versionId;
		private final long versionPickerId;

		Subject(XmElementKind kind, long elementId, long branchId, long versionId, long versionPickerId) {
			this.kind = kind;
			this.elementId = elementId;
			this.branchId = branchId;
			this.versionId = versionId;
			this.versionPickerId = versionPickerId;
		}

		@Override
		public XmElementKind getSubjectKind() {
			return kind;
		}

		@Override
		public long getSubjectId() {
			return elementId;
		}

		@Override
		public long getSubjectBranchId() {
			return branchId;
		}

		@Override
		public long getSubjectVersion() {
			return versionId;
		}

		@Override
		public long getContextID() {
			return versionPickerId;
		}

		@Override
		public String toString() {
			return "element " + elementId + "/" + branchId + "/" + versionId + " in version picker " + versionPickerId;
		}
	}
}
