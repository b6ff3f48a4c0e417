/*
 * Persistent model configuration with a generated ID, a name, a kind and a many-to-many set of
 * version pickers. The pickers are stored in a join table of configuration and picker IDs. The
 * picker set is handed out directly by its getter, so changes made to it by callers are written to
 * the join table when the entity is flushed.
 */
package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * A model configuration (or release configuration) and the version pickers it is made of.
 */
@Entity
@Table(name = "XM_VERSION_CONFIG")
public class XmVersionConfigPO {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	private String name;

	/**
	 * Stored by enum name; the model API filters on it, and the lowest-ID MODEL_CONFIG row is the
	 * default configuration.
	 */
	@Enumerated(EnumType.STRING)
	private VersionConfigKind configKind;

	/**
	 * Owning side of the link, so the join table rows follow this set. Non-versioned pickers need
	 * not be in it, since the API adds them to every configuration.
	 */
	@ManyToMany
	@JoinTable(name = "XM_VERSION_CONFIG_PICKER", joinColumns = @JoinColumn(name = "CONFIG_ID"),
			inverseJoinColumns = @JoinColumn(name = "PICKER_ID"))
	private Set<XmVersionPickerPO> versionPickers = new HashSet<>();

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public VersionConfigKind getConfigKind() {
		return configKind;
	}

	public Set<XmVersionPickerPO> getVersionPickers() {
		return versionPickers;
	}
}
