package de.vw.exam.server.data.design.po.generatordata;

import de.vw.exam.server.data.design.po.types.IdSubGenerator;
import de.vw.exam.server.data.design.po.types.XmChangeKind;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

/**
 * A change of a model element, written by the model server and processed by the Generator.
 */
@Entity
@Table(name = "XM_CHANGE_LOG_ENTRY")
public class XmChangeLogEntryPO extends XmGeneratorObjectPO {

	@Enumerated(EnumType.STRING)
	private XmChangeKind changeKind;

	private String elementUuid;

	/** The Missions created for this entry. */
	@ElementCollection
	@CollectionTable(name = "XM_CLE_MISSION", joinColumns = @JoinColumn(name = "CLE_ID"))
	@Column(name = "MISSION_ID")
	private Set<Long> missionIds = new HashSet<>();

	/** The RebuildAll tasks that made this entry obsolete. */
	@ElementCollection
	@CollectionTable(name = "XM_CLE_OBSOLETE_TASK", joinColumns = @JoinColumn(name = "CLE_ID"))
	private Set<IdSubGenerator> obsoleteTasks = new HashSet<>();

	public XmChangeKind getChangeKind() {
		return changeKind;
	}

	public String getElementUuid() {
		return elementUuid;
	}

	public Set<Long> getMissionIds() {
		return missionIds;
	}

	public Set<IdSubGenerator> getObsoleteTasks() {
		return obsoleteTasks;
	}
}
