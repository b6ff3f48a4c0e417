/*
 * Intercepts bean calls to resolve a model ID to its real session ID through the generator session
 * cache. It also switches each newly created entity manager to flush on commit before the base
 * class handles it.
 */
package de.vw.exam.server.generator.base.impl;

import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.shared.common.util.StringUtil;

import javax.ejb.EJB;
import javax.interceptor.InvocationContext;
import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;

public class GeneratorCreateCurrentEntityManagerInterceptor extends CreateCurrentEntityManagerInterceptor {

	/**
	 * Used to map a model ID (one without ';') to the real session ID.
	 */
	@EJB
	private GeneratorSessionCache generatorSessionCache;

	@Override
	protected String getSessionOrModelIdFromInvocationContext(final InvocationContext invocationContext) throws IllegalArgumentException {
		String modelOrSessionId = super.getSessionOrModelIdFromInvocationContext(invocationContext);
		final String realSessionId;
		// An empty value, or one containing ';', is taken as a session ID and passed through
		// unchanged.
		if (StringUtil.isEmpty(modelOrSessionId) || (modelOrSessionId.indexOf(';') >= 0)) {
			realSessionId = modelOrSessionId;
		} else {
			realSessionId = this.generatorSessionCache.getSessionId(modelOrSessionId);
		}
		return realSessionId;
	}

	@Override
	protected void onEntityManagerCreated(EntityManager entityManager) {
		// Flush mode is set before the base-class hook runs.
		entityManager.setFlushMode(FlushModeType.COMMIT);
		super.onEntityManagerCreated(entityManager);
	}

}
