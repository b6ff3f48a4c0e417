package de.vw.exam.server.bo.modelling.modelapi.api;

import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Access to the model configurations and version pickers of a model. Each first argument is a session ID or a model ID.
 */
public interface IVersionConfigAPI {

	/** The model configuration; IllegalArgumentException when there is none with that ID. */
	XmVersionConfigPO getVersionConfig(String sessionId, Long versionConfigId);

	/** The model configuration, or null when there is none with that ID. */
	XmVersionConfigPO findVersionConfig(String sessionId, Long versionConfigId);

	/** The model configurations with the given IDs (IllegalArgumentException when one is missing). */
	List<XmVersionConfigPO> getVersionConfigs(String sessionId, List<Long> versionConfigIds);

	/** The IDs of the configurations of the given kinds, ascending. */
	List<Long> getVersionConfigIDs(String sessionId, Collection<VersionConfigKind> kinds);

	/** The IDs of the configurations with the given names, by name; unknown names are left out. */
	Map<String, Long> findVersionConfigIdsByNames(String sessionId, Collection<String> names);

	/** The version pickers a configuration sees: its own ones and the non-versioned picker. */
	Set<XmVersionPickerPO> getEffectiveVersionPickersForConfig(String sessionId, Long versionConfigId);

	/** The existing version pickers among the given IDs, by ID. */
	Map<Long, XmVersionPickerPO> findVersionPickers(String sessionId, Collection<Long> versionPickerIds);

	/** The IDs of the version pickers that pick the given element version. */
	Collection<Long> getVersionPickersByElementVersionId(String sessionId, IdObjBranchVersion elementVersion);

	/** The IDs of the configurations that see the given version picker. */
	Collection<Long> getVersionConfigContainingPickerId(String sessionId, long versionPickerId);
}
