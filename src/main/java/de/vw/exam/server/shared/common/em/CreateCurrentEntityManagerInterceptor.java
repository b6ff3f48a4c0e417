package de.vw.exam.server.shared.common.em;

import de.vw.exam.server.shared.common.ModelAndSessionId;
import de.vw.exam.server.shared.common.callercontext.CallerContext;

import javax.ejb.EJB;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.persistence.EntityManager;

/**
 * Interceptor that runs a call on the model of the session or model ID passed as its first String argument:
 * it opens an EntityManager on that model for the call's transaction (unless one is open already) and makes
 * the ID the caller context's session; the previous caller context is restored afterwards, so calls may nest.
 */
public class CreateCurrentEntityManagerInterceptor {

	@EJB(lookup = EntityManagerFactoryInitializerLocal.GLOBAL_JNDI_NAME)
	private EntityManagerFactoryInitializerLocal entityManagerFactoryInitializer;

	@AroundInvoke
	public Object createCurrentEntityManager(InvocationContext invocationContext) throws Exception {
		final String sessionOrModelId = getSessionOrModelIdFromInvocationContext(invocationContext);
		final String modelId = ModelAndSessionId.getModelNameOrNull(sessionOrModelId);
		// a model whose database is not available gets no EntityManager: the model API refuses to work on it
		if (modelId != null && this.entityManagerFactoryInitializer.getEntityManagerFactory(modelId) != null
				&& this.entityManagerFactoryInitializer.findCurrentEntityManager(modelId) == null) {
			onEntityManagerCreated(this.entityManagerFactoryInitializer.createEntityManager(modelId));
		}
		final String previousSessionId = CallerContext.getCurrentSessionIdWithModel();
		CallerContext.setCurrentSessionIdAndModelName(null, sessionOrModelId);
		try {
			return invocationContext.proceed();
		} finally {
			CallerContext.setCurrentSessionIdAndModelName(null, previousSessionId);
		}
	}

	/**
	 * Returns the first String argument of the call.
	 *
	 * @throws IllegalArgumentException if the method has no String argument
	 */
	protected String getSessionOrModelIdFromInvocationContext(final InvocationContext invocationContext)
			throws IllegalArgumentException {
		final Class<?>[] parameterTypes = invocationContext.getMethod().getParameterTypes();
		for (int i = 0; i < parameterTypes.length; i++) {
			if (parameterTypes[i] == String.class) {
				return (String) invocationContext.getParameters()[i];
			}
		}
		throw new IllegalArgumentException("No session or model ID among the arguments of "
				+ invocationContext.getMethod());
	}

	/** Called for each EntityManager this interceptor opens, before the call proceeds. */
	protected void onEntityManagerCreated(EntityManager entityManager) {
		// nothing to do by default
	}
}
