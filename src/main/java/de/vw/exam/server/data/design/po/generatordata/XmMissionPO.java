package de.vw.exam.server.data.design.po.generatordata;

import de.vw.exam.server.data.design.po.types.XmElementKind;
import de.vw.exam.server.data.design.po.types.XmProcessingState;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

/**
 * A task for one action of a SubGenerator on one model element, in a model configuration or version picker.
 */
@Entity
@Table(name = "XM_MISSION")
public class XmMissionPO {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Version
	private int optLock;

	@Enumerated(EnumType.STRING)
	@Column(nullable = false)
	private XmProcessingState status = XmProcessingState.NEW;

	private String causingUser;

	private short subGeneratorId;

	private int actionId;

	@Enumerated(EnumType.STRING)
	private XmElementKind elementKind;

	private long elementId;

	private long branchId;

	private long versionId;

	private long configOrPickerId;

	private String cause;

	private long creationTime;

	/** The generator instance that reserved this Mission. */
	private String reservedBy;

	/** The lock hash this Mission was reserved with. */
	private Long lockHash;

	public XmMissionPO() {
	}

	public XmMissionPO(short subGeneratorId, int actionId, XmElementKind elementKind, long elementId, long branchId,
			long versionId, long configOrPickerId, String cause, String causingUser) {
		this.subGeneratorId = subGeneratorId;
		this.actionId = actionId;
		this.elementKind = elementKind;
		this.elementId = elementId;
		this.branchId = branchId;
		this.versionId = versionId;
		this.configOrPickerId = configOrPickerId;
		this.cause = cause;
		this.causingUser = causingUser;
		this.creationTime = System.currentTimeMillis();
	}

	public long getId() {
		return id;
	}

	public XmProcessingState getStatus() {
		return status;
	}

	public void setStatus(XmProcessingState status) {
		this.status = status;
	}

	public String getCausingUser() {
		return causingUser;
	}

	public short getSubGeneratorId() {
		return subGeneratorId;
	}

	public int getActionId() {
		return actionId;
	}

	public XmElementKind getElementKind() {
		return elementKind;
	}

	public long getElementId() {
		return elementId;
	}

	public long getBranchId() {
		return branchId;
	}

	public long getVersionId() {
		return versionId;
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

	public void setReservedBy(String reservedBy) {
		this.reservedBy = reservedBy;
	}

	public void setLockHash(Long lockHash) {
		this.lockHash = lockHash;
	}

	@Override
	public String toString() {
		return String.format("Mission[id=%d, status=%s, subGenerator=%d, action=%d, element=%d/%d/%d, configOrPicker=%d, cause=%s]",
				id, status, subGeneratorId, actionId, elementId, branchId, versionId, configOrPickerId, cause);
	}
}
