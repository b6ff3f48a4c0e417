package de.vw.exam.server.bo.modelling.modelapi.api.generator;

import java.util.Collection;

/**
 * No generator object could be reserved because the ones waiting are locked by other processors.
 */
public class GeneratorObjectsLockedException extends Exception {
	private static final long serialVersionUID = 1L;

	private final Collection<Long> generatorObjectIds;

	public GeneratorObjectsLockedException(String message, Collection<Long> generatorObjectIds) {
		super(message);
		this.generatorObjectIds = generatorObjectIds;
	}

	/** The IDs of the locked generator objects. */
	public Collection<Long> getGeneratorObjectIds() {
		return generatorObjectIds;
	}
}
