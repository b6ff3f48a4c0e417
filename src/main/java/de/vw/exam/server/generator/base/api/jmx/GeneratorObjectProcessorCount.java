/*
 * Immutable JMX value holding two counts, one per kind of processor; the constructor sets both and
 * the getters return them unchanged.
 */
package de.vw.exam.server.generator.base.api.jmx;

import java.beans.ConstructorProperties;

/**
 * The number of active ChangeDispatchers and MissionExecutors.
 */
public class GeneratorObjectProcessorCount {

	private final int numChangeDispatchers;

	private final int numMissionExecutors;

	/**
	 * The names follow the parameter order so that a JMX client can rebuild the object from its
	 * attributes.
	 */
	@ConstructorProperties({ "numChangeDispatchers", "numMissionExecutors" })
	public GeneratorObjectProcessorCount(int numChangeDispatchers, int numMissionExecutors) {
		this.numChangeDispatchers = numChangeDispatchers;
		this.numMissionExecutors = numMissionExecutors;
	}

	public int getNumChangeDispatchers() {
		return numChangeDispatchers;
	}

	public int getNumMissionExecutors() {
		return numMissionExecutors;
	}
}
