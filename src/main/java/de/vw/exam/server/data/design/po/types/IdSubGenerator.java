/*
 * Embeddable composite key naming a RebuildAll task by SubGenerator ID, configuration or picker
 * ID, and action scope. It is serializable and has value-based equals and hashCode, as JPA expects
 * of embedded IDs. This lets equal keys built separately find the same entry in maps, sets and
 * element collections.
 */
package de.vw.exam.server.data.design.po.types;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * Identifies a RebuildAll task: a SubGenerator working on a model configuration or version picker in an action scope.
 */
@Embeddable
public class IdSubGenerator implements Serializable {
	private static final long serialVersionUID = 1L;

	private short subGeneratorId;
	private long configOrPickerId;
	/**
	 * The scope is stored by constant name, not by its int value.
	 */
	@Enumerated(EnumType.STRING)
	private XmActionScope actionScope;

	/**
	 * No-argument constructor for JPA.
	 */
	protected IdSubGenerator() {
		// for JPA
	}

	public IdSubGenerator(short subGeneratorId, long configOrPickerId, XmActionScope actionScope) {
		this.subGeneratorId = subGeneratorId;
		this.configOrPickerId = configOrPickerId;
		this.actionScope = actionScope;
	}

	public short getSubGeneratorID() {
		return subGeneratorId;
	}

	public long getConfigOrPickerId() {
		return configOrPickerId;
	}

	public XmActionScope getActionScope() {
		return actionScope;
	}

	@Override
	public boolean equals(Object obj) {
		// The instanceof test also rejects null; the scope is compared by reference, which is
		// exact for enum constants.
		if (!(obj instanceof IdSubGenerator)) {
			return false;
		}
		IdSubGenerator other = (IdSubGenerator) obj;
		return subGeneratorId == other.subGeneratorId && configOrPickerId == other.configOrPickerId
				&& actionScope == other.actionScope;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal keys always share a hash.
		return Objects.hash(subGeneratorId, configOrPickerId, actionScope);
	}

	@Override
	public String toString() {
		// Example output: [SubGenerator 3, ConfigOrPicker 17, VERSION_PICKER].
		return "[SubGenerator " + subGeneratorId + ", ConfigOrPicker " + configOrPickerId + ", " + actionScope + "]";
	}
}
