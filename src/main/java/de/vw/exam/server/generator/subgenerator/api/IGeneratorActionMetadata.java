package de.vw.exam.server.generator.subgenerator.api;

import de.vw.exam.server.data.design.po.types.XmActionScope;
import de.vw.exam.server.shared.common.problem.Provision;

/**
 * Describes one action of a SubGenerator.
 */
public interface IGeneratorActionMetadata {

	/** The ID built by GeneratorMetadataUtil.assembleActionOrProblemMetadataID(componentID, actionID, 0). */
	String getActionMetadataID();

	int getActionID();

	XmActionScope getActionScope();

	/** The ID of the SubGenerator. */
	short getComponentID();

	String getHeading();

	/** Whether the Missions of this action carry a cause. */
	Provision getMissionCauseProvision();

	boolean getGeneratesModelInconsistencies();
}
