/*
 * Immutable JMX value grouping the task states of one SubGenerator under that SubGenerator's ID
 * and name, by nesting a SubGeneratorInfo and an array of RebuildAllTaskState.
 */
package de.vw.exam.server.generator.base.api.jmx;

import java.beans.ConstructorProperties;

/**
 * The states of the RebuildAll tasks of one SubGenerator.
 */
public class SubGeneratorRebuildAllTasksStates {

	private final SubGeneratorInfo subGeneratorInfo;

	/**
	 * Kept as passed in; the getter returns that same array.
	 */
	private final RebuildAllTaskState[] rebuildAllTasksStates;

	@ConstructorProperties({ "subGeneratorInfo", "rebuildAllTasksStates" })
	public SubGeneratorRebuildAllTasksStates(SubGeneratorInfo subGeneratorInfo,
			RebuildAllTaskState[] rebuildAllTasksStates) {
		this.subGeneratorInfo = subGeneratorInfo;
		this.rebuildAllTasksStates = rebuildAllTasksStates;
	}

	public SubGeneratorInfo getSubGeneratorInfo() {
		return subGeneratorInfo;
	}

	public RebuildAllTaskState[] getRebuildAllTasksStates() {
		return rebuildAllTasksStates;
	}
}
