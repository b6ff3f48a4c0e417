package de.vw.exam.server.shared.common.em;

import java.util.Collection;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

/**
 * Owns one EntityManagerFactory per model database; bound at {@link #GLOBAL_JNDI_NAME}.
 */
public interface EntityManagerFactoryInitializerLocal {

	String GLOBAL_JNDI_NAME = "java:global/exam/EntityManagerFactoryInitializerLocal";

	/** The IDs of the configured models. */
	Collection<String> getAllModelIDs();

	/** The factory of the model, or null when the model's database is not available. */
	EntityManagerFactory getEntityManagerFactory(String modelId);

	/** The EntityManager of the model bound to the current transaction, or null if there is none. */
	EntityManager findCurrentEntityManager(String modelId);

	/**
	 * Creates an EntityManager on the model, joined to and bound to the current transaction and closed after it.
	 *
	 * @throws IllegalStateException if there is no transaction or the model's database is not available
	 */
	EntityManager createEntityManager(String modelId);
}
