package de.vw.exam.server.data.design.po.structure;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A user who may log in to the model.
 */
@Entity
@Table(name = "XM_USER")
public class XmUserPO {

	@Id
	private String name;
}
