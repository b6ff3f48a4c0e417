package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.shared.common.ModelAndSessionId;
import de.vw.exam.server.shared.common.em.EntityManagerFactoryInitializerLocal;
import de.vw.exam.server.shared.common.exception.SessionExpiredException;
import de.vw.exam.shared.common.util.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.EJB;
import javax.persistence.EntityManager;

/**
 * Base of the model API beans: resolves a session ID or model ID to the model's EntityManager of the current
 * transaction, and keeps the open sessions.
 */
public abstract class AbstractModelAPI {

	/** The open sessions: session ID to user. */
	private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

	@EJB(lookup = EntityManagerFactoryInitializerLocal.GLOBAL_JNDI_NAME)
	private EntityManagerFactoryInitializerLocal entityManagerFactoryInitializer;

	protected EntityManagerFactoryInitializerLocal getEntityManagerFactoryInitializer() {
		return entityManagerFactoryInitializer;
	}

	/** The EntityManager of the model for the current transaction. */
	protected EntityManager em(String sessionOrModelId) {
		String modelId = getModelId(sessionOrModelId);
		EntityManager entityManager = entityManagerFactoryInitializer.findCurrentEntityManager(modelId);
		return entityManager != null ? entityManager : entityManagerFactoryInitializer.createEntityManager(modelId);
	}

	/**
	 * The model of a session ID or model ID.
	 *
	 * @throws SessionExpiredException if the session is not open
	 */
	protected static String getModelId(String sessionOrModelId) {
		if (StringUtil.isEmpty(sessionOrModelId)) {
			throw new IllegalArgumentException("No session or model ID given.");
		}
		if (sessionOrModelId.indexOf(';') >= 0 && !SESSIONS.containsKey(sessionOrModelId)) {
			throw new SessionExpiredException("Session " + sessionOrModelId + " has expired.");
		}
		return ModelAndSessionId.getModelNameOrNull(sessionOrModelId);
	}

	protected static void openSession(String sessionId, String user) {
		SESSIONS.put(sessionId, user);
	}

	/** Returns whether the session was open. */
	protected static boolean closeSession(String sessionId) {
		return SESSIONS.remove(sessionId) != null;
	}
}
