package de.vw.exam.server.generator.base.api.jmx;

import java.io.IOException;

/**
 * JMX interface for managing the EXAM Generator. Boolean options are passed as strings ("true" or "false"), RebuildAll
 * modes as the ordinal of a {@link de.vw.exam.server.generator.base.api.RebuildAllMode}.
 */
public interface GeneratorManagerMXBean {

	/**
	 * Invalidates the cached configurations and sessions, deletes orphaned RebuildAll tasks and resets the timer
	 * intervals.
	 */
	void invalidateCaches();

	/**
	 * Returns the IDs of all configured models.
	 * 
	 * @return the model IDs
	 */
	String[] getAllModelIds();

	/**
	 * Returns the system time of the server.
	 * 
	 * @return the time in ms since the epoch
	 */
	long getServerCurrentTimeMillis();

	/**
	 * Returns the deployed SubGenerators.
	 * 
	 * @return the SubGenerators
	 */
	SubGeneratorInfo[] getAllDeployedSubGenerators();

	/**
	 * Returns the ModelConfigs of a model, sorted by ID.
	 * 
	 * @param modelId
	 *            the model ID
	 * @param includeReleaseConfigs
	 *            whether to include ReleaseConfigs
	 * @return the ModelConfigs
	 */
	ModelConfigInfo[] getAllModelConfigurations(String modelId, String includeReleaseConfigs);

	/**
	 * Returns the number of active ChangeDispatchers and MissionExecutors.
	 * 
	 * @return the numbers
	 */
	GeneratorObjectProcessorCount getNumActiveGeneratorObjectProcessors();

	/**
	 * Returns the status of the incremental generation for the given models.
	 * 
	 * @param modelIds
	 *            the model IDs
	 * @return the status
	 * @throws IOException
	 *             on a communication problem
	 */
	GeneratorStatusIncremental getGeneratorStatusIncrementalForModels(String[] modelIds) throws IOException;

	/**
	 * Returns the RebuildAll status for the given models.
	 * 
	 * @param modelIds
	 *            the model IDs
	 * @param includeRebuildAllNotRequired
	 *            whether to include ModelConfigs in state NOT_REQUIRED
	 * @param includeReleaseConfigurations
	 *            whether to include ReleaseConfigs
	 * @return the status
	 * @throws IOException
	 *             on a communication problem
	 */
	GeneratorStatusRebuildAll getGeneratorStatusRebuildAllForModels(String[] modelIds,
			String includeRebuildAllNotRequired, String includeReleaseConfigurations) throws IOException;

	/**
	 * Sets the maximum number of RebuildAll tasks running at once.
	 * 
	 * @param maxNumRebuildAlls
	 *            the maximum number, at least 1
	 */
	void setMaximumNumberRebuildAlls(short maxNumRebuildAlls);

	/**
	 * Returns the maximum number of RebuildAll tasks running at once.
	 * 
	 * @return the maximum number
	 */
	short getMaximumNumberRebuildAlls();

	/**
	 * Returns the status of the incremental generation for all models.
	 * 
	 * @return the status
	 * @throws IOException
	 *             on a communication problem
	 */
	GeneratorStatusIncremental getGeneratorStatusIncrementalForAllModels() throws IOException;

	/**
	 * Returns the RebuildAll status for all models.
	 * 
	 * @param includeRebuildAllNotRequired
	 *            whether to include ModelConfigs in state NOT_REQUIRED
	 * @param includeReleaseConfigurations
	 *            whether to include ReleaseConfigs
	 * @return the status
	 * @throws IOException
	 *             on a communication problem
	 */
	GeneratorStatusRebuildAll getGeneratorStatusRebuildAllForAllModels(String includeRebuildAllNotRequired,
			String includeReleaseConfigurations) throws IOException;

	/**
	 * Returns whether the generator has ChangeLogEntries or scheduled or running RebuildAll tasks for a model.
	 * 
	 * @param modelId
	 *            the model ID
	 * @return <code>true</code> if the generator is busy for the model
	 */
	boolean isBusy(String modelId);

	/**
	 * Returns whether the generator is busy for any model.
	 * 
	 * @return <code>true</code> if the generator is busy for a model
	 */
	boolean isBusy();

	/**
	 * Retries the failed Missions of the given models.
	 * 
	 * @param modelIds
	 *            the model IDs
	 */
	void retryFailedMissionsForModels(String[] modelIds);

	/**
	 * Retries the failed Missions of all models.
	 */
	void retryFailedMissionsForAllModels();

	/**
	 * Retries the failed ChangeLogEntries of the given models.
	 * 
	 * @param modelIds
	 *            the model IDs
	 */
	void retryFailedChangeLogEntriesForModels(String[] modelIds);

	/**
	 * Retries the failed ChangeLogEntries of all models.
	 */
	void retryFailedChangeLogEntriesForAllModels();

	/**
	 * Starts RebuildAlls of the given SubGenerators for the given ModelConfigs in five seconds.
	 * 
	 * @param modelId
	 *            the model ID
	 * @param subGeneratorIds
	 *            the SubGenerator IDs
	 * @param modelConfigIds
	 *            the ModelConfig IDs
	 * @param rebuildAllMode
	 *            the ordinal of the RebuildAll mode
	 * @throws IOException
	 *             on a communication problem
	 */
	void startRebuildAllsForModelConfigs(String modelId, short[] subGeneratorIds, long[] modelConfigIds,
			int rebuildAllMode) throws IOException;

	/**
	 * Starts RebuildAlls of the given SubGenerators for the ModelConfigs with the given names in five seconds.
	 * 
	 * @param modelId
	 *            the model ID
	 * @param subGeneratorIDs
	 *            the SubGenerator IDs
	 * @param modelConfigNames
	 *            the ModelConfig names
	 * @param rebuildAllMode
	 *            the ordinal of the RebuildAll mode
	 * @throws IOException
	 *             on a communication problem
	 */
	void startRebuildAllsForModelConfigsByName(String modelId, short[] subGeneratorIDs, String[] modelConfigNames,
			int rebuildAllMode) throws IOException;

	/**
	 * Starts RebuildAlls of the given SubGenerators for the whole model.
	 * 
	 * @param modelId
	 *            the model ID
	 * @param subGeneratorIDs
	 *            the SubGenerator IDs
	 * @param rebuildAllModeOrdinal
	 *            the ordinal of the RebuildAll mode
	 */
	void startRebuildAllsForSubGensForModel(String modelId, short[] subGeneratorIDs, int rebuildAllModeOrdinal);

	/**
	 * Starts RebuildAlls of all deployed SubGenerators for the whole model.
	 * 
	 * @param modelId
	 *            the model ID
	 * @param rebuildAllMode
	 *            the ordinal of the RebuildAll mode
	 */
	void startRebuildAllsForModel(String modelId, int rebuildAllMode);

	/**
	 * Aborts the RebuildAlls of the given SubGenerators for a model.
	 * 
	 * @param modelId
	 *            the model ID
	 * @param subGeneratorIDs
	 *            the SubGenerator IDs
	 */
	void abortRebuildAllsForSubGensForModel(String modelId, short[] subGeneratorIDs);

	/**
	 * Aborts the RebuildAlls of all deployed SubGenerators for a model.
	 * 
	 * @param modelId
	 *            the model ID
	 */
	void abortRebuildAllsForModel(String modelId);

	/**
	 * Aborts the RebuildAlls of all deployed SubGenerators for all models.
	 */
	void abortRebuildAllForAllModels();

	/**
	 * Returns the ModelConfigs with scheduled or running RebuildAll tasks, per SubGenerator.
	 * 
	 * @param modelId
	 *            the model ID
	 * @return the ModelConfigs with their aggregated RebuildAll state
	 */
	ModelConfigRebuildAllInfo[] getScheduledRebuildAlls(String modelId);

	/**
	 * Returns the RebuildAll tasks of a ModelConfig with their states, per SubGenerator.
	 * 
	 * @param modelId
	 *            the model ID
	 * @param modelConfigId
	 *            the ModelConfig ID
	 * @param includeNotRequired
	 *            whether to include tasks in state NOT_REQUIRED
	 * @return the task states per SubGenerator, sorted by SubGenerator ID
	 */
	SubGeneratorRebuildAllTasksStates[] getRebuildAllStateDetailed(String modelId, long modelConfigId,
			String includeNotRequired);

	/**
	 * Returns the RebuildAll tasks of the ModelConfig with the given name with their states, per SubGenerator.
	 * 
	 * @param modelId
	 *            the model ID
	 * @param modelConfigName
	 *            the ModelConfig name
	 * @param includeNotRequired
	 *            whether to include tasks in state NOT_REQUIRED
	 * @return the task states per SubGenerator, sorted by SubGenerator ID
	 */
	SubGeneratorRebuildAllTasksStates[] getRebuildAllStateDetailedByName(String modelId, String modelConfigName,
			String includeNotRequired);

	/**
	 * Resets the ChangeLogEntries of the given models and starts the generator for them.
	 * 
	 * @param modelIds
	 *            the model IDs
	 */
	void startGeneratorForModels(String[] modelIds);

	/**
	 * Resets the ChangeLogEntries of all models and starts the generator for them.
	 */
	void startGeneratorForAllModels();

	/**
	 * Stops the generator for the given models.
	 * 
	 * @param modelIds
	 *            the model IDs
	 */
	void stopGeneratorForModels(String[] modelIds);

	/**
	 * Stops the generator for all models.
	 */
	void stopGeneratorForAllModels();

	/**
	 * Returns the models for which the generator is stopped, fully or in part.
	 * 
	 * @return the model IDs
	 */
	String[] getModelsWithStoppedGenerator();
}
