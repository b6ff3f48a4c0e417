package de.vw.exam.server.data.design.po.generatordata;

import de.vw.exam.server.data.design.po.types.IdSubGenerator;
import de.vw.exam.server.data.design.po.types.XmChangeKind;
import de.vw.exam.server.data.design.po.types.XmElementKind;
import de.vw.exam.server.data.design.po.types.XmProcessingState;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

/**
 * A change of a model element, written by the model server and processed by the Generator.
 */
@Entity
@Table(name = "XM_CHANGE_LOG_ENTRY")
public class XmChangeLogEntryPO {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Enumerated(EnumType.STRING)
	@Column(nullable = false)
	private XmProcessingState status = XmProcessingState.NEW;

	private String causingUser;

	@Enumerated(EnumType.STRING)
	private XmChangeKind changeKind;

	@Enumerated(EnumType.STRING)
	private XmElementKind elementKind;

	private String elementUuid;

	private long elementId;

	private long branchId;

	private long versionId;

	/** The generator instance that reserved this entry. */
	private String reservedBy;

	/** The Missions created for this entry. */
	@ElementCollection
	@CollectionTable(name = "XM_CLE_MISSION", joinColumns = @JoinColumn(name = "CLE_ID"))
	@Column(name = "MISSION_ID")
	private Set<Long> missionIds = new HashSet<>();

	/** The RebuildAll tasks that made this entry obsolete. */
	@ElementCollection
	@CollectionTable(name = "XM_CLE_OBSOLETE_TASK", joinColumns = @JoinColumn(name = "CLE_ID"))
	private Set<IdSubGenerator> obsoleteTasks = new HashSet<>();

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

	public XmChangeKind getChangeKind() {
		return changeKind;
	}

	public XmElementKind getElementKind() {
		return elementKind;
	}

	public String getElementUuid() {
		return elementUuid;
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

	public Set<Long> getMissionIds() {
		return missionIds;
	}

	public Set<IdSubGenerator> getObsoleteTasks() {
		return obsoleteTasks;
	}
}
