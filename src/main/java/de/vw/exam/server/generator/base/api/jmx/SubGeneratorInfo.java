/*
 * Immutable JMX value pairing a SubGenerator's short ID with its name; the constructor sets both
 * and the getters return them.
 */
package de.vw.exam.server.generator.base.api.jmx;

import java.beans.ConstructorProperties;

/**
 * ID and name of a deployed SubGenerator.
 */
public class SubGeneratorInfo {

	private final short id;

	private final String name;

	@ConstructorProperties({ "id", "name" })
	public SubGeneratorInfo(short id, String name) {
		this.id = id;
		this.name = name;
	}

	public short getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
