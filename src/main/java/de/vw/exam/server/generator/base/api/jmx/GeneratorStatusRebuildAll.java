/*
 * Immutable JMX snapshot of RebuildAll activity: how many RebuildAll threads run, the configured
 * maximum of concurrent tasks, and one status per model.
 */
package de.vw.exam.server.generator.base.api.jmx;

import java.beans.ConstructorProperties;

/**
 * The RebuildAll status: the running and the maximum number of RebuildAll tasks and the status per model.
 */
public class GeneratorStatusRebuildAll {

	private final int numRunningRebuildAllThreads;

	/**
	 * Stored as a short, so its range ends at 32767, unlike the int thread count beside it.
	 */
	private final short maxNumConcurrentRebuildAllTasks;

	private final GeneratorStatusRebuildAllForModel[] modelGeneratorStatus;

	/**
	 * The names are listed in parameter order, which lets JMX rebuild this value from its
	 * attributes.
	 */
	@ConstructorProperties({ "numRunningRebuildAllThreads", "maxNumConcurrentRebuildAllTasks", "modelGeneratorStatus" })
	public GeneratorStatusRebuildAll(int numRunningRebuildAllThreads, short maxNumConcurrentRebuildAllTasks,
			GeneratorStatusRebuildAllForModel[] modelGeneratorStatus) {
		this.numRunningRebuildAllThreads = numRunningRebuildAllThreads;
		this.maxNumConcurrentRebuildAllTasks = maxNumConcurrentRebuildAllTasks;
		this.modelGeneratorStatus = modelGeneratorStatus;
	}

	public int getNumRunningRebuildAllThreads() {
		return numRunningRebuildAllThreads;
	}

	public short getMaxNumConcurrentRebuildAllTasks() {
		return maxNumConcurrentRebuildAllTasks;
	}

	public GeneratorStatusRebuildAllForModel[] getModelGeneratorStatus() {
		return modelGeneratorStatus;
	}
}
