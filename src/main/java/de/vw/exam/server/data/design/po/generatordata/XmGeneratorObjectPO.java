/*
 * Mapped superclass holding the columns shared by change-log entries and missions. These are a
 * database-generated ID, a processing status, the causing user, the element kind, the element's
 * ID, branch and version, and the name of the instance that reserved the row. Each subclass entity
 * gets these as columns of its own table. The protected constructors leave the status at NEW and
 * reservedBy unset until a processor changes them through the setters.
 */
package de.vw.exam.server.data.design.po.generatordata;

import de.vw.exam.server.data.design.po.types.XmElementKind;
import de.vw.exam.server.data.design.po.types.XmProcessingState;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * What ChangeLogEntries and Missions, the objects the Generator processes, have in common: a processing state,
 * the user who caused them and the element version they concern.
 */
@MappedSuperclass
public abstract class XmGeneratorObjectPO {

	/**
	 * Assigned by the database on insert, so it stays 0 until the entity has been persisted and
	 * flushed.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	/**
	 * Stored by enum name, so renaming a constant breaks existing rows. A new object starts as
	 * NEW, and the column rejects null.
	 */
	@Enumerated(EnumType.STRING)
	@Column(nullable = false)
	private XmProcessingState status = XmProcessingState.NEW;

	private String causingUser;

	@Enumerated(EnumType.STRING)
	private XmElementKind elementKind;

	private long elementId;

	private long branchId;

	private long versionId;

	/** The generator instance that reserved this object. */
	private String reservedBy;

	/**
	 * Leaves every field at its default; JPA fills them when a row is loaded.
	 */
	protected XmGeneratorObjectPO() {
		// for JPA
	}

	protected XmGeneratorObjectPO(String causingUser, XmElementKind elementKind, long elementId, long branchId,
			long versionId) {
		this.causingUser = causingUser;
		this.elementKind = elementKind;
		this.elementId = elementId;
		this.branchId = branchId;
		this.versionId = versionId;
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

	public void setReservedBy(String reservedBy) {
		this.reservedBy = reservedBy;
	}
}
