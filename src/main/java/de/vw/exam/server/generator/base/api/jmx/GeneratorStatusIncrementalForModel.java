package de.vw.exam.server.generator.base.api.jmx;

import java.beans.ConstructorProperties;
import java.util.Map;

/**
 * The status of the incremental generation for one model. The counts and the SubGenerator status are
 * <code>null</code> when the status could not be retrieved.
 */
public class GeneratorStatusIncrementalForModel {

	private final String modelName;

	/** Number of ChangeLogEntries by processing state name, plus "incomplete" and "total". */
	private final Map<String, Long> numChangeLogEntriesPerState;

	private final boolean changeDispatcherActive;

	private final boolean missionExecutorActive;

	private final boolean rebuildAllHostActive;

	private final boolean changeLogEntryCleanerActive;

	private final SubGeneratorStatusIncremental[] subGeneratorStatus;

	@ConstructorProperties({ "modelName", "numChangeLogEntriesPerState", "changeDispatcherActive",
			"missionExecutorActive", "rebuildAllHostActive", "changeLogEntryCleanerActive", "subGeneratorStatus" })
	public GeneratorStatusIncrementalForModel(String modelName, Map<String, Long> numChangeLogEntriesPerState,
			boolean changeDispatcherActive, boolean missionExecutorActive, boolean rebuildAllHostActive,
			boolean changeLogEntryCleanerActive, SubGeneratorStatusIncremental[] subGeneratorStatus) {
		this.modelName = modelName;
		this.numChangeLogEntriesPerState = numChangeLogEntriesPerState;
		this.changeDispatcherActive = changeDispatcherActive;
		this.missionExecutorActive = missionExecutorActive;
		this.rebuildAllHostActive = rebuildAllHostActive;
		this.changeLogEntryCleanerActive = changeLogEntryCleanerActive;
		this.subGeneratorStatus = subGeneratorStatus;
	}

	public String getModelName() {
		return modelName;
	}

	public Map<String, Long> getNumChangeLogEntriesPerState() {
		return numChangeLogEntriesPerState;
	}

	/** Whether the ChangeDispatcher processes this model. */
	public boolean isChangeDispatcherActive() {
		return changeDispatcherActive;
	}

	/** Whether the MissionExecutor processes this model. */
	public boolean isMissionExecutorActive() {
		return missionExecutorActive;
	}

	/** Whether the RebuildAllHost processes this model. */
	public boolean isRebuildAllHostActive() {
		return rebuildAllHostActive;
	}

	/** Whether the ChangeLogEntryCleaner processes this model. */
	public boolean isChangeLogEntryCleanerActive() {
		return changeLogEntryCleanerActive;
	}

	public SubGeneratorStatusIncremental[] getSubGeneratorStatus() {
		return subGeneratorStatus;
	}
}
