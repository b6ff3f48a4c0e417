/*
 * Immutable JMX snapshot of the incremental generation that combines a processor count, the timer
 * intervals and one status per model into one value, which a caller builds once and hands to JMX
 * clients.
 */
package de.vw.exam.server.generator.base.api.jmx;

import java.beans.ConstructorProperties;

/**
 * The status of the incremental generation: the active processors, the timer intervals and the status per model.
 */
public class GeneratorStatusIncremental {

	private final GeneratorObjectProcessorCount activeGeneratorObjectProcessors;

	private final GeneratorStatusTimerIntervals timerIntervals;

	/**
	 * The array is stored and returned as passed, not copied, so changing it after construction
	 * changes what clients read.
	 */
	private final GeneratorStatusIncrementalForModel[] modelGeneratorStatus;

	/**
	 * The names must match the parameter order and the getter names, since JMX uses them to
	 * rebuild the object from composite data.
	 */
	@ConstructorProperties({ "activeGeneratorObjectProcessors", "timerIntervals", "modelGeneratorStatus" })
	public GeneratorStatusIncremental(GeneratorObjectProcessorCount activeGeneratorObjectProcessors,
			GeneratorStatusTimerIntervals timerIntervals, GeneratorStatusIncrementalForModel[] modelGeneratorStatus) {
		this.activeGeneratorObjectProcessors = activeGeneratorObjectProcessors;
		this.timerIntervals = timerIntervals;
		this.modelGeneratorStatus = modelGeneratorStatus;
	}

	public GeneratorObjectProcessorCount getActiveGeneratorObjectProcessors() {
		return activeGeneratorObjectProcessors;
	}

	public GeneratorStatusTimerIntervals getTimerIntervals() {
		return timerIntervals;
	}

	public GeneratorStatusIncrementalForModel[] getModelGeneratorStatus() {
		return modelGeneratorStatus;
	}
}
