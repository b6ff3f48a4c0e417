/*
 * Reads configurations and version pickers of the session's model through its entity manager, by
 * ID, by name, by kind and by the element version a picker selects. The get methods throw when a
 * configuration is missing. The find methods instead return null or leave the unknown ID out of
 * their map. Non-versioned pickers count as part of every configuration:
 * getEffectiveVersionPickersForConfig adds them to a configuration's own pickers, and
 * getVersionConfigContainingPickerId answers with every configuration ID for such a picker.
 */
package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * The model API for model configurations and version pickers. Every configuration sees the non-versioned picker.
 */
@Stateless
@Local(VersionConfigAPILocal.class)
@EJB(name = VersionConfigAPILocal.GLOBAL_JNDI_NAME, beanInterface = VersionConfigAPILocal.class)
public class VersionConfigAPI extends AbstractModelAPI implements VersionConfigAPILocal {

	@Override
	public XmVersionConfigPO getVersionConfig(String sessionId, Long versionConfigId) {
		// Delegates to the null-tolerant lookup and turns its null, for a null or unknown ID, into
		// an IllegalArgumentException that names the session's model.
		XmVersionConfigPO versionConfig = findVersionConfig(sessionId, versionConfigId);
		if (versionConfig == null) {
			throw new IllegalArgumentException("No model configuration with ID " + versionConfigId + " in model "
					+ getModelId(sessionId) + ".");
		}
		return versionConfig;
	}

	@Override
	public XmVersionConfigPO findVersionConfig(String sessionId, Long versionConfigId) {
		// A null ID short-circuits to null because EntityManager.find rejects a null primary key.
		return versionConfigId == null ? null : em(sessionId).find(XmVersionConfigPO.class, versionConfigId);
	}

	@Override
	public List<XmVersionConfigPO> getVersionConfigs(String sessionId, List<Long> versionConfigIds) {
		// Keeps the order of the requested IDs, duplicates included; the first unknown ID aborts
		// the whole call with getVersionConfig's exception.
		List<XmVersionConfigPO> result = new ArrayList<>(versionConfigIds.size());
		for (Long versionConfigId : versionConfigIds) {
			result.add(getVersionConfig(sessionId, versionConfigId));
		}
		return result;
	}

	@Override
	public List<Long> getVersionConfigIDs(String sessionId, Collection<VersionConfigKind> kinds) {
		// Returns the IDs of all configurations whose kind is in the given collection, in
		// ascending order.
		return em(sessionId).createQuery("select c.id from XmVersionConfigPO c where c.configKind in :kinds order by c.id",
				Long.class).setParameter("kinds", kinds).getResultList();
	}

	@Override
	public Map<String, Long> findVersionConfigIdsByNames(String sessionId, Collection<String> names) {
		Map<String, Long> result = new HashMap<>();
		// Skips the query when no names are given, so no query runs with an empty IN list. Names
		// without a configuration are absent from the map, and if two configurations share a name,
		// the row read last wins.
		if (!names.isEmpty()) {
			for (Object[] row : em(sessionId).createQuery("select c.name, c.id from XmVersionConfigPO c where c.name in :names",
					Object[].class).setParameter("names", names).getResultList()) {
				result.put((String) row[0], (Long) row[1]);
			}
		}
		return result;
	}

	@Override
	public Set<XmVersionPickerPO> getEffectiveVersionPickersForConfig(String sessionId, Long versionConfigId) {
		// Copies the configuration's own pickers into a new set, so adding the non-versioned
		// pickers leaves the mapped collection untouched. Within one persistence context a picker
		// is a single instance, so a non-versioned picker already linked is not added twice. An
		// unknown configuration ID throws through getVersionConfig.
		Set<XmVersionPickerPO> result = new HashSet<>(getVersionConfig(sessionId, versionConfigId).getVersionPickers());
		result.addAll(em(sessionId).createQuery("select p from XmVersionPickerPO p where p.pickerKind = :kind",
				XmVersionPickerPO.class).setParameter("kind", VersionPickerKind.NON_VERSIONED).getResultList());
		return result;
	}

	@Override
	public Map<Long, XmVersionPickerPO> findVersionPickers(String sessionId, Collection<Long> versionPickerIds) {
		Map<Long, XmVersionPickerPO> result = new HashMap<>();
		// As with names, an empty ID collection returns an empty map without a query, and unknown
		// IDs are simply absent from the result.
		if (!versionPickerIds.isEmpty()) {
			for (XmVersionPickerPO versionPicker : em(sessionId).createQuery(
					"select p from XmVersionPickerPO p where p.id in :ids", XmVersionPickerPO.class)
					.setParameter("ids", versionPickerIds).getResultList()) {
				result.put(versionPicker.getId(), versionPicker);
			}
		}
		return result;
	}

	@Override
	public Collection<Long> getVersionPickersByElementVersionId(String sessionId, IdObjBranchVersion elementVersion) {
		// A picker with version 0 picks every version of its branch. For example, element version
		// branch 5 / version 3 matches pickers on branch 5 with version 0 or 3. The element ID is
		// not used.
		return em(sessionId).createQuery("select p.id from XmVersionPickerPO p where p.branchId = :branch"
				+ " and (p.versionId = 0 or p.versionId = :version) order by p.id", Long.class)
				.setParameter("branch", elementVersion.getBranchId())
				.setParameter("version", elementVersion.getVersionId()).getResultList();
	}

	@Override
	public Collection<Long> getVersionConfigContainingPickerId(String sessionId, long versionPickerId) {
		// An unknown picker ID yields an empty list rather than an exception.
		XmVersionPickerPO versionPicker = em(sessionId).find(XmVersionPickerPO.class, versionPickerId);
		if (versionPicker == null) {
			return Collections.emptyList();
		}
		// Consistent with getEffectiveVersionPickersForConfig, a non-versioned picker belongs to
		// every configuration, so all configuration IDs are returned whatever the join table
		// holds.
		if (versionPicker.getPickerKind() == VersionPickerKind.NON_VERSIONED) {
			return em(sessionId).createQuery("select c.id from XmVersionConfigPO c order by c.id", Long.class).getResultList();
		}
		// Otherwise only configurations linked to this picker through the join table are returned,
		// in ascending ID order.
		return em(sessionId).createQuery("select c.id from XmVersionConfigPO c join c.versionPickers p where p.id = :id"
				+ " order by c.id", Long.class).setParameter("id", versionPickerId).getResultList();
	}
}
