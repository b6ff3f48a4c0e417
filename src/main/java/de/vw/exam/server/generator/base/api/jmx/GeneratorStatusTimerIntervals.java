/*
 * Immutable JMX value grouping four timer intervals; the constructor takes them in the same order
 * as its property names, and each getter returns one value unchanged.
 */
package de.vw.exam.server.generator.base.api.jmx;

import java.beans.ConstructorProperties;

/**
 * The intervals of the generator's timers in ms; -1 where a timer is not active.
 */
public class GeneratorStatusTimerIntervals {

	/**
	 * A value of -1 is a marker, not a duration, so arithmetic such as last run plus interval only
	 * makes sense when the value is zero or more.
	 */
	private final long rebuildAllSchedulerInterval;

	private final long changeLogEntryCleanerInterval;

	private final long changeLogEntryTriggerInterval;

	private final long missionTriggerInterval;

	/**
	 * This order must stay in step with the constructor parameters; because all four are longs,
	 * swapping two names would silently swap the intervals a JMX client sees.
	 */
	@ConstructorProperties({ "rebuildAllSchedulerInterval", "changeLogEntryCleanerInterval",
			"changeLogEntryTriggerInterval", "missionTriggerInterval" })
	public GeneratorStatusTimerIntervals(long rebuildAllSchedulerInterval, long changeLogEntryCleanerInterval,
			long changeLogEntryTriggerInterval, long missionTriggerInterval) {
		this.rebuildAllSchedulerInterval = rebuildAllSchedulerInterval;
		this.changeLogEntryCleanerInterval = changeLogEntryCleanerInterval;
		this.changeLogEntryTriggerInterval = changeLogEntryTriggerInterval;
		this.missionTriggerInterval = missionTriggerInterval;
	}

	public long getRebuildAllSchedulerInterval() {
		return rebuildAllSchedulerInterval;
	}

	public long getChangeLogEntryCleanerInterval() {
		return changeLogEntryCleanerInterval;
	}

	public long getChangeLogEntryTriggerInterval() {
		return changeLogEntryTriggerInterval;
	}

	public long getMissionTriggerInterval() {
		return missionTriggerInterval;
	}
}
