/*
 * Immutable JMX value naming a ModelConfig or ReleaseConfig by ID and name, with the kind telling
 * the two apart.
 */
package de.vw.exam.server.generator.base.api.jmx;

import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;

import java.beans.ConstructorProperties;

/**
 * ID, name and kind of a ModelConfig or ReleaseConfig.
 */
public class ModelConfigInfo {

	private final long id;

	private final String name;

	private final VersionConfigKind configKind;

	/**
	 * The property names follow the parameter order so that JMX can rebuild the value.
	 */
	@ConstructorProperties({ "id", "name", "configKind" })
	public ModelConfigInfo(long id, String name, VersionConfigKind configKind) {
		this.id = id;
		this.name = name;
		this.configKind = configKind;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public VersionConfigKind getConfigKind() {
		return configKind;
	}
}
