package de.vw.exam.server.generator.base.api.jmx;

import de.vw.exam.shared.ws1.basetypes.RebuildAllState;

import java.beans.ConstructorProperties;
import java.util.Map;
import java.util.Set;

/**
 * The RebuildAll status for one model, aggregated over the SubGenerators. The maps and the SubGenerator status are
 * <code>null</code> when the status could not be retrieved.
 */
public class GeneratorStatusRebuildAllForModel {

	private final String modelName;

	private final Map<RebuildAllState, Integer> numRebuildAllTasksPerRebuildAllState;

	/** The IDs of the ModelConfigs by their aggregated RebuildAll state. */
	private final Map<RebuildAllState, Set<Long>> modelConfigsPerRebuildAllState;

	private final boolean rebuildAllHostActive;

	private final SubGeneratorStatusRebuildAll[] subGeneratorStatus;

	@ConstructorProperties({ "modelName", "numRebuildAllTasksPerRebuildAllState", "modelConfigsPerRebuildAllState",
			"rebuildAllHostActive", "subGeneratorStatus" })
	public GeneratorStatusRebuildAllForModel(String modelName,
			Map<RebuildAllState, Integer> numRebuildAllTasksPerRebuildAllState,
			Map<RebuildAllState, Set<Long>> modelConfigsPerRebuildAllState, boolean rebuildAllHostActive,
			SubGeneratorStatusRebuildAll[] subGeneratorStatus) {
		this.modelName = modelName;
		this.numRebuildAllTasksPerRebuildAllState = numRebuildAllTasksPerRebuildAllState;
		this.modelConfigsPerRebuildAllState = modelConfigsPerRebuildAllState;
		this.rebuildAllHostActive = rebuildAllHostActive;
		this.subGeneratorStatus = subGeneratorStatus;
	}

	public String getModelName() {
		return modelName;
	}

	public Map<RebuildAllState, Integer> getNumRebuildAllTasksPerRebuildAllState() {
		return numRebuildAllTasksPerRebuildAllState;
	}

	public Map<RebuildAllState, Set<Long>> getModelConfigsPerRebuildAllState() {
		return modelConfigsPerRebuildAllState;
	}

	/** Whether the RebuildAllHost processes this model. */
	public boolean isRebuildAllHostActive() {
		return rebuildAllHostActive;
	}

	public SubGeneratorStatusRebuildAll[] getSubGeneratorStatus() {
		return subGeneratorStatus;
	}
}
