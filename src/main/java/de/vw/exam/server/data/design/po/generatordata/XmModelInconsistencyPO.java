/*
 * Persistent record of one inconsistency: the metadata IDs of the action and the problem, the
 * element's ID, branch and version, a context ID, a cause and a description. The public
 * constructor sets every field once, and the class exposes no getters or setters.
 */
package de.vw.exam.server.data.design.po.generatordata;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A problem found in the model by a SubGenerator action for one generator subject.
 */
@Entity
@Table(name = "XM_MODEL_INCONSISTENCY")
public class XmModelInconsistencyPO {

	/**
	 * Generated by the database on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	private String actionMetadataId;

	private String problemMetadataId;

	private long elementId;

	private long branchId;

	private long versionId;

	private long contextId;

	private String cause;

	private String description;

	/**
	 * No-argument constructor for JPA only; code creates instances through the full constructor.
	 */
	protected XmModelInconsistencyPO() {
		// for JPA
	}

	public XmModelInconsistencyPO(String actionMetadataId, String problemMetadataId, long elementId, long branchId,
			long versionId, long contextId, String cause, String description) {
		this.actionMetadataId = actionMetadataId;
		this.problemMetadataId = problemMetadataId;
		this.elementId = elementId;
		this.branchId = branchId;
		this.versionId = versionId;
		this.contextId = contextId;
		this.cause = cause;
		this.description = description;
	}
}
