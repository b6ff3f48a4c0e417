/*
 * Keeps one generator login session per model ID and a lazily loaded list of all model IDs in one
 * bean-managed-concurrency singleton, guarding each with its own monitor. getSessionId logs in on
 * the first request for a model and serves the cached ID after that. invalidate and preDestroy log
 * out every cached session, each through the bean's own business proxy, and drop the model ID
 * list. The next getSessionId or getAllModelIDs call then rebuilds the entry from scratch.
 */
package de.vw.exam.server.generator.base.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.local.GeneratorModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;
import de.vw.exam.server.data.design.so.PackageInitializer;
import de.vw.exam.server.generator.base.definitions.GeneratorBaseConstants;
import de.vw.exam.server.generator.base.definitions.LogCode;
import de.vw.exam.server.generator.base.view.GeneratorSessionCacheLocal;
import de.vw.exam.server.generator.base.view.LoginException;
import de.vw.exam.server.shared.common.ExamServerSharedConstants;
import de.vw.exam.server.shared.common.ModelAndSessionId;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.em.EntityManagerFactoryInitializerLocal;
import de.vw.exam.server.shared.common.exception.IncompatibleSchemaVersionException;
import de.vw.exam.server.shared.common.exception.InvalidUserException;
import de.vw.exam.server.shared.common.exception.SessionExpiredException;
import de.vw.exam.server.shared.common.log.ExamLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.EJBs;
import javax.ejb.Local;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Singleton(name = "GeneratorSessionCache")
@Local({ GeneratorSessionCacheLocal.class })
@LocalBean
@EJBs({
@EJB(name = GeneratorSessionCacheLocal.GLOBAL_JNDI_NAME, beanInterface = GeneratorSessionCacheLocal.class),
@EJB(name = GeneratorSessionCache.GLOBAL_JNDI_NAME, beanInterface = GeneratorSessionCache.class)
}

)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class GeneratorSessionCache implements GeneratorSessionCacheLocal {

	static {
		// Runs once when the class is initialized, before any bean instance is created.
		PackageInitializer.init();
	}

	private static final ExamLogger LOGGER = ExamLogger.getLogger(GeneratorSessionCache.class);
	public static final String GLOBAL_JNDI_NAME = "java:global/exam/GeneratorSessionCache";

	@EJB(lookup = "java:global/exam/ModelAPILocal")
	private ModelAPILocal modelAPI;

	@EJB(lookup = "java:global/exam/GeneratorModelAPILocal")
	private GeneratorModelAPILocal generatorModelAPI;

	@EJB(lookup = "java:global/exam/EntityManagerFactoryInitializerLocal")
	private EntityManagerFactoryInitializerLocal entityManagerFactoryInitializer;

	@Resource private SessionContext sessionContext;

	private String generatorLocale = GeneratorBaseConstants.GENERATOR_USER_LOCALE;
	// Fixed for the life of this bean instance, so every login it makes uses the same client ID.
	private String generatorClientUUID = UUID.randomUUID().toString();

	// Keyed by model ID, valued by session ID. Every read or write of it runs inside
	// synchronized(sessionIdCache), because bean-managed concurrency gives no container locking.
	private final Map<String, String> sessionIdCache = new HashMap<>();

	// Stays null until the first getAllModelIDs call, and is reset to null by invalidate. It is
	// guarded by the monitor on this, not by sessionIdCache.
	private List<String> modelIds = null;

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@ExamInterceptors(CreateCurrentEntityManagerInterceptor.class)
	public String getSessionId(final String modelID) {
		// The login happens while the lock is held, so concurrent callers for the same model wait
		// and share one login instead of creating two sessions.
		synchronized (sessionIdCache) {
			String sessionId = sessionIdCache.get(modelID);
			if (sessionId == null) {
				try {
					sessionId = generatorModelAPI.login(modelID, "EXAMGenerator",
							"SYSTEM", generatorLocale, generatorClientUUID);
				} catch (final InvalidUserException | IncompatibleSchemaVersionException e) {
					// These two exceptions pass through unchanged, while any other runtime failure
					// is wrapped below. Nothing is cached on failure, so the next call tries the
					// login again.
					throw e;
				} catch (final RuntimeException e) {
					throw new LoginException(String.format(
							"Internal error at login to EXAM-Model with ID %s failed for user %s.", modelID,
							ExamServerSharedConstants.GENERATOR_USER_FULL_NAME), e);
				}
				sessionIdCache.put(modelID, sessionId);
			}
			return sessionId;
		}
	}

	@Override
	public List<String> getAllModelIDs() {
		synchronized (this) {
			if (modelIds == null) {
				// Copies the initializer's result once. Every later caller gets this same list
				// object until invalidate clears it.
				modelIds = new ArrayList<>(entityManagerFactoryInitializer.getAllModelIDs());
			}
			return modelIds;
		}
	}

	@Override
	public void invalidate() {
		synchronized (sessionIdCache) {
			// Snapshots the values first, because each invalidateSession call removes an entry
			// from the map being iterated.
			final String[] sessionIds = sessionIdCache.values().toArray(new String[sessionIdCache.size()]);
			for (final String sessionId : sessionIds) {
				// Calls through the business proxy rather than this, so the container applies
				// invalidateSession's REQUIRES_NEW transaction and interceptor. The nested call
				// locks the same monitor, which Java allows on the thread that already holds it.
				this.sessionContext.getBusinessObject(this.getClass()).invalidateSession(sessionId);
			}
		}
		synchronized (this) {
			modelIds = null;
		}
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@ExamInterceptors(GeneratorCreateCurrentEntityManagerInterceptor.class)
	public void invalidateSession(final String sessionId) {
		synchronized (sessionIdCache) {
			try {
				// Logout failures are only logged, so invalidate goes on to the remaining
				// sessions.
				generatorModelAPI.logout(sessionId);
				LOGGER.info(LogCode.INFO_GENERATOR_SESSION_LOGOUT, "Generator logged out from Session %s.",
						sessionId);
			} catch (final SessionExpiredException e) {
				LOGGER.warn(LogCode.WARN_GENERATOR_SESSION_CACHE_LOGOUT_EXPIRED_EXAM_SESSION, e,
						"Could not log out from session %s in Generator. Session has already expired.", sessionId);
			} catch (final RuntimeException e) {
				LOGGER.error(LogCode.ERR_GENERATOR_SESSION_CACHE_LOGOUT_EXAM_SESSION, e,
						"Error in Generator when logging out from session %s", sessionId);
			} finally {
				// The key to remove comes from the session ID itself. The cache entry goes only if
				// that model name equals the model ID under which getSessionId stored it.
				final String modelName = ModelAndSessionId.getModelNameOrNull(sessionId);
				sessionIdCache.remove(modelName);
			}
		}

	}

	@PreDestroy
	public void preDestroy() {
		// Logs out every cached session before the container discards the singleton.
		invalidate();
	}

}
