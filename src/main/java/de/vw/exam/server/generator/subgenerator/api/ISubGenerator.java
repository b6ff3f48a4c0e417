package de.vw.exam.server.generator.subgenerator.api;

import de.vw.exam.server.data.design.po.generatordata.XmChangeLogEntryPO;
import de.vw.exam.server.data.design.po.generatordata.XmMissionPO;
import de.vw.exam.server.data.design.po.types.IdSubGenerator;
import de.vw.exam.server.data.design.po.types.XmActionScope;
import de.vw.exam.server.generator.base.api.AbortException;
import de.vw.exam.server.shared.common.problem.IProblemMetadata;

import java.util.Collection;
import java.util.Map;

/**
 * A SubGenerator plug-in, deployed as an EJB bound under {@code java:global/exam/SubGenerator/<name>}.
 */
public interface ISubGenerator {

	short getId();

	String getName();

	IProblemMetadata[] getAllProblemMetadata();

	IGeneratorActionMetadata[] getAllActionMetadata();

	/** The scopes of the actions; the value tells whether the scope has actions on non-versioned elements. */
	Map<XmActionScope, Boolean> getActionScopes();

	Collection<Integer> getAllActionIds(XmActionScope actionScope);

	/** Adds the Missions that the change causes to the collector. */
	void processChangeLogEntry(XmChangeLogEntryPO changeLogEntry, IMissionCollector missionCollector);

	/** Executes the Mission and adds its results to the collector. */
	void processMission(XmMissionPO mission, IGenerationResultCollector generationResultCollector)
			throws AbortActionException;

	/** Rebuilds all results of the task. */
	void rebuildAll(IdSubGenerator rebuildAllTask) throws AbortException;
}
