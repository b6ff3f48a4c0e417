package de.vw.exam.server.data.design.po.generatordata;

import de.vw.exam.server.data.design.po.types.IdSubGenerator;
import de.vw.exam.shared.ws1.basetypes.RebuildAllState;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.persistence.Version;

/**
 * The RebuildAll state of one RebuildAll task.
 */
@Entity
@Table(name = "XM_SUB_GENERATOR_STATE")
public class XmSubGeneratorStatePO {

	@EmbeddedId
	private IdSubGenerator id;

	@Version
	private int optLock;

	@Enumerated(EnumType.STRING)
	@Column(nullable = false)
	private RebuildAllState rebuildAllStatus;

	/** Time in ms from which on an enqueued RebuildAll may run. */
	private long schedule;

	/** End time in ms of the last RebuildAll, null if none is known. */
	private Long lastRebuildAllEnd;

	protected XmSubGeneratorStatePO() {
		// for JPA
	}

	public XmSubGeneratorStatePO(IdSubGenerator id, RebuildAllState rebuildAllStatus, long schedule, Long lastRebuildAllEnd) {
		this.id = id;
		this.rebuildAllStatus = rebuildAllStatus;
		this.schedule = schedule;
		this.lastRebuildAllEnd = lastRebuildAllEnd;
	}

	public IdSubGenerator getId() {
		return id;
	}

	public RebuildAllState getRebuildAllStatus() {
		return rebuildAllStatus;
	}

	public void setRebuildAllStatus(RebuildAllState rebuildAllStatus) {
		this.rebuildAllStatus = rebuildAllStatus;
	}

	public void setSchedule(long schedule) {
		this.schedule = schedule;
	}
}
