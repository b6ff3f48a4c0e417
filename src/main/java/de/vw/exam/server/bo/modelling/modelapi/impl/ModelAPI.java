/*
 * Looks up two special rows of the session's model, each as the lowest ID among the rows of one
 * kind. The first is a configuration of kind MODEL_CONFIG, which serves as the default. The second
 * is a picker of kind NON_VERSIONED. Both queries use the min aggregate, so when no row matches
 * they return null rather than throwing.
 */
package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * The model API for the special elements of a model: the first model configuration is the default one.
 */
@Stateless
@Local(ModelAPILocal.class)
@EJB(name = ModelAPILocal.GLOBAL_JNDI_NAME, beanInterface = ModelAPILocal.class)
public class ModelAPI extends AbstractModelAPI implements ModelAPILocal {

	@Override
	public Long getDefaultModelConfigId(String sessionId) {
		// The default configuration is the MODEL_CONFIG row with the lowest ID, so adding
		// configurations with higher IDs never changes it.
		return em(sessionId).createQuery("select min(c.id) from XmVersionConfigPO c where c.configKind = :kind", Long.class)
				.setParameter("kind", VersionConfigKind.MODEL_CONFIG).getSingleResult();
	}

	@Override
	public Long getNonVersionedPickerId(String sessionId) {
		// Returns the lowest ID if more than one picker is non-versioned, and null if none is.
		return em(sessionId).createQuery("select min(p.id) from XmVersionPickerPO p where p.pickerKind = :kind", Long.class)
				.setParameter("kind", VersionPickerKind.NON_VERSIONED).getSingleResult();
	}
}
