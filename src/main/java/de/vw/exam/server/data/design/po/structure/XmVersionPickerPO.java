package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Picks the element versions of one branch: all of them (version 0) or one fixed version.
 * The non-versioned picker picks the elements of branch 0.
 */
@Entity
@Table(name = "XM_VERSION_PICKER")
public class XmVersionPickerPO {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	private String name;

	@Enumerated(EnumType.STRING)
	private VersionPickerKind pickerKind;

	private long branchId;

	private long versionId;

	public long getId() {
		return id;
	}

	public VersionPickerKind getPickerKind() {
		return pickerKind;
	}
}
