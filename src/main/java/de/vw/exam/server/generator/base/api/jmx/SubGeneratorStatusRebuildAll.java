package de.vw.exam.server.generator.base.api.jmx;

import de.vw.exam.shared.ws1.basetypes.RebuildAllState;

import java.beans.ConstructorProperties;
import java.util.Map;
import java.util.Set;

/**
 * The RebuildAll status of one SubGenerator in one model.
 */
public class SubGeneratorStatusRebuildAll {

	private final short subGeneratorId;

	private final String subGeneratorName;

	private final Map<RebuildAllState, Integer> numRebuildAllTasksPerRebuildAllState;

	/** The IDs of the ModelConfigs by their aggregated RebuildAll state; filled in by the caller after construction. */
	private final Map<RebuildAllState, Set<Long>> modelConfigsPerRebuildAllState;

	@ConstructorProperties({ "subGeneratorId", "subGeneratorName", "numRebuildAllTasksPerRebuildAllState",
			"modelConfigsPerRebuildAllState" })
	public SubGeneratorStatusRebuildAll(short subGeneratorId, String subGeneratorName,
			Map<RebuildAllState, Integer> numRebuildAllTasksPerRebuildAllState,
			Map<RebuildAllState, Set<Long>> modelConfigsPerRebuildAllState) {
		this.subGeneratorId = subGeneratorId;
		this.subGeneratorName = subGeneratorName;
		this.numRebuildAllTasksPerRebuildAllState = numRebuildAllTasksPerRebuildAllState;
		this.modelConfigsPerRebuildAllState = modelConfigsPerRebuildAllState;
	}

	public short getSubGeneratorId() {
		return subGeneratorId;
	}

	public String getSubGeneratorName() {
		return subGeneratorName;
	}

	public Map<RebuildAllState, Integer> getNumRebuildAllTasksPerRebuildAllState() {
		return numRebuildAllTasksPerRebuildAllState;
	}

	/** Returns the map itself (not a copy), so the caller can fill it in. */
	public Map<RebuildAllState, Set<Long>> getModelConfigsPerRebuildAllState() {
		return modelConfigsPerRebuildAllState;
	}
}
