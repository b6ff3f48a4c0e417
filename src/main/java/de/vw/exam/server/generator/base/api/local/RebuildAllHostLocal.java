package de.vw.exam.server.generator.base.api.local;

import de.vw.exam.server.generator.base.api.RebuildAllMode;
import de.vw.exam.server.generator.base.api.jmx.ModelConfigRebuildAllInfo;

import java.util.Calendar;
import java.util.Collection;
import java.util.Set;

/**
 * Local view of the RebuildAllHost, which schedules and runs the RebuildAll tasks of the SubGenerators.
 */
public interface RebuildAllHostLocal {

	/**
	 * Returns the interval of the active RebuildAll scheduler timer.
	 * 
	 * @return the interval in ms, or -1 if no timer is active
	 */
	long getCurrentRebuildAllSchedulerInterval();

	/**
	 * Returns the number of RebuildAll tasks currently running.
	 * 
	 * @return the number of running RebuildAll tasks
	 */
	int getNumRunningRebuildAllThreads();

	/**
	 * Returns the maximum number of RebuildAll tasks running at once.
	 * 
	 * @return the maximum number
	 */
	short getMaxNumConcurrentRebuildAllTasks();

	/**
	 * Sets the maximum number of RebuildAll tasks running at once.
	 * 
	 * @param maxNumRebuildAll
	 *            the maximum number
	 */
	void setMaxNumConcurrentRebuildAllTasks(short maxNumRebuildAll);

	/**
	 * Restarts the RebuildAll scheduler timer with the configured interval if it differs from the current one.
	 * 
	 * @param currentInterval
	 *            the current interval, or <code>null</code> to restart the timer in any case
	 */
	void updateRebuildAllSchedulerInterval(Long currentInterval);

	/**
	 * Enqueues the RebuildAll tasks of the given SubGenerators for the ModelConfigs with the given names.
	 * 
	 * @param modelID
	 *            the model ID
	 * @param versionConfigNames
	 *            the names of the ModelConfigs
	 * @param subGeneratorIDs
	 *            the IDs of the SubGenerators
	 * @param rebuildAllMode
	 *            selects the tasks to enqueue
	 * @param scheduleTime
	 *            when the tasks are to start
	 * @throws IllegalArgumentException
	 *             if a ModelConfig name is unknown
	 */
	void startRebuildAllForModelConfigsByName(String modelID, Collection<String> versionConfigNames,
			Collection<Short> subGeneratorIDs, RebuildAllMode rebuildAllMode, Calendar scheduleTime);

	/**
	 * Enqueues the RebuildAll tasks of the given SubGenerators for the given ModelConfigs.
	 * 
	 * @param modelID
	 *            the model ID
	 * @param versionConfigIDs
	 *            the IDs of the ModelConfigs
	 * @param subGeneratorIDs
	 *            the IDs of the SubGenerators
	 * @param rebuildAllMode
	 *            selects the tasks to enqueue
	 * @param scheduleTime
	 *            when the tasks are to start
	 */
	void startRebuildAllForModelConfigs(String modelID, Collection<Long> versionConfigIDs,
			Collection<Short> subGeneratorIDs, RebuildAllMode rebuildAllMode, Calendar scheduleTime);

	/**
	 * Aborts the scheduled and running RebuildAll tasks of the given SubGenerators.
	 * 
	 * @param modelID
	 *            the model ID
	 * @param subGeneratorIDs
	 *            the IDs of the SubGenerators
	 */
	void abortRebuildAll(String modelID, Collection<Short> subGeneratorIDs);

	/**
	 * Prepares the RebuildAll tasks of the given SubGenerators for a RebuildAll of the whole model.
	 * 
	 * @param modelID
	 *            the model ID
	 * @param subGeneratorIDs
	 *            the IDs of the SubGenerators
	 * @param rebuildAllMode
	 *            selects the tasks to prepare
	 */
	void prepareRebuildAllForWholeModel(String modelID, Collection<Short> subGeneratorIDs,
			RebuildAllMode rebuildAllMode);

	/**
	 * Returns the ModelConfigs with scheduled or running RebuildAll tasks, per SubGenerator.
	 * 
	 * @param modelId
	 *            the model ID
	 * @return the ModelConfigs with their aggregated RebuildAll state
	 */
	Set<ModelConfigRebuildAllInfo> getScheduledRebuildAlls(String modelId);

	/**
	 * Deletes the RebuildAll states of SubGenerators that are no longer deployed.
	 * 
	 * @param modelId
	 *            the model ID
	 */
	void deleteOrphanedSubGeneratorStates(String modelId);
}
