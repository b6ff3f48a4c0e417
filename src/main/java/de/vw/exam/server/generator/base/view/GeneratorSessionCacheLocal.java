package de.vw.exam.server.generator.base.view;

import de.vw.exam.server.shared.common.exception.IncompatibleSchemaVersionException;
import de.vw.exam.server.shared.common.exception.InvalidUserException;

import java.util.List;

/**
 * This is the local view of the Generator session ID cache per model. After invalidate() no cached
 * ID remains, so getSessionId may need to log in again, as its LoginException indicates.
 */
public interface GeneratorSessionCacheLocal {

	/**
	 * Changing this string breaks every lookup that uses this constant.
	 */
	String GLOBAL_JNDI_NAME = "java:global/exam/GeneratorSessionCacheLocal";

	/**
	 * Accesses the session ID of the Generator for the specified model.
	 * 
	 * @param modelID
	 *            the ID of the model to get the session ID for
	 * @return the session ID for the model
	 * 
	 * @throws InvalidUserException if the Generator user is invalid
	 * @throws LoginException if there were any errors logging in the Generator user
	 * and getting the session ID
	 * @throws IncompatibleSchemaVersionException if the data schema version is incompatible
	 */
	String getSessionId(String modelID)
			throws InvalidUserException, LoginException,
			IncompatibleSchemaVersionException;

	/**
	 * Returns a list of all model IDs.
	 * 
	 * @return the list of all model IDs
	 */
	List<String> getAllModelIDs();

	/**
	 * Removes all cached session IDs.
	 */
	void invalidate();
}
