/*
 * Persistent mission that adds several fields to the shared generator-object columns. These are
 * the SubGenerator and action to run, the configuration or picker to run them in, a cause text, a
 * creation timestamp and the lock hash it was reserved with. An optimistic-lock version column
 * makes concurrent updates of the same mission detectable.
 */
package de.vw.exam.server.data.design.po.generatordata;

import de.vw.exam.server.data.design.po.types.XmElementKind;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Version;

/**
 * A task for one action of a SubGenerator on one model element, in a model configuration or version picker.
 */
@Entity
@Table(name = "XM_MISSION")
public class XmMissionPO extends XmGeneratorObjectPO {

	/**
	 * JPA increments this on each update, so an update from a stale copy fails with an optimistic
	 * lock exception instead of overwriting newer state.
	 */
	@Version
	private int optLock;

	private short subGeneratorId;

	private int actionId;

	/**
	 * Holds either a configuration ID or a picker ID; the field alone does not say which.
	 */
	private long configOrPickerId;

	private String cause;

	private long creationTime;

	/** The lock hash this Mission was reserved with. */
	private Long lockHash;

	/**
	 * No-argument constructor used by JPA; it leaves creationTime at 0.
	 */
	public XmMissionPO() {
	}

	public XmMissionPO(short subGeneratorId, int actionId, XmElementKind elementKind, long elementId, long branchId,
			long versionId, long configOrPickerId, String cause, String causingUser) {
		super(causingUser, elementKind, elementId, branchId, versionId);
		this.subGeneratorId = subGeneratorId;
		this.actionId = actionId;
		this.configOrPickerId = configOrPickerId;
		this.cause = cause;
		// Creation time is the wall-clock time in milliseconds when the object is constructed, not
		// when it is persisted.
		this.creationTime = System.currentTimeMillis();
	}

	public short getSubGeneratorId() {
		return subGeneratorId;
	}

	public int getActionId() {
		return actionId;
	}

	public long getConfigOrPickerId() {
		return configOrPickerId;
	}

	public String getCause() {
		return cause;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setLockHash(Long lockHash) {
		this.lockHash = lockHash;
	}

	@Override
	public String toString() {
		// Prints the element as elementId/branchId/versionId, for example element=42/1/0.
		return String.format("Mission[id=%d, status=%s, subGenerator=%d, action=%d, element=%d/%d/%d, configOrPicker=%d, cause=%s]",
				getId(), getStatus(), subGeneratorId, actionId, getElementId(), getBranchId(), getVersionId(), configOrPickerId,
				cause);
	}
}
