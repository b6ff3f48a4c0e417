package de.vw.exam.server.generator.base.api.local;

import de.vw.exam.server.data.design.po.generatordata.XmSubGeneratorStatePO;
import de.vw.exam.server.data.design.po.types.IdSubGenerator;
import de.vw.exam.server.generator.base.api.RebuildAllMode;
import de.vw.exam.server.generator.subgenerator.api.IGeneratorActionMetadata;
import de.vw.exam.server.generator.subgenerator.api.ISubGenerator;
import de.vw.exam.server.shared.common.problem.IProblemMetadata;
import de.vw.exam.shared.ws1.basetypes.RebuildAllState;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

/**
 * Local view of the GeneratorConfigurationCache, which caches the deployed SubGenerators and their actions and
 * problems.
 */
public interface GeneratorConfigurationCacheLocal {

	/**
	 * Forgets the cached SubGenerators and action metadata; call it after deploying or undeploying a SubGenerator.
	 */
	void invalidate();

	/**
	 * Returns the problem metadata of all deployed SubGenerators.
	 * 
	 * @return the problem metadata
	 * @throws NamingException
	 *             if the SubGenerators cannot be looked up
	 */
	IProblemMetadata[] getAllProblemMetadata() throws NamingException;

	/**
	 * Returns the name of a deployed SubGenerator.
	 * 
	 * @param subGeneratorID
	 *            the SubGenerator ID
	 * @return the name, or <code>null</code> if no SubGenerator with that ID is deployed
	 * @throws NamingException
	 *             if the SubGenerators cannot be looked up
	 */
	String getDeployedSubGeneratorName(short subGeneratorID) throws NamingException;

	/**
	 * Returns the IDs of the deployed SubGenerators.
	 * 
	 * @return the SubGenerator IDs
	 * @throws NamingException
	 *             if the SubGenerators cannot be looked up
	 */
	Collection<Short> getDeployedSubGeneratorIDs() throws NamingException;

	/**
	 * Returns the RebuildAll tasks of a ModelConfig with their states (REQUIRED where no state is stored yet).
	 * 
	 * @param versionConfigID
	 *            the ModelConfig ID
	 * @param subGeneratorIDs
	 *            the IDs of the SubGenerators
	 * @return the RebuildAll states per task
	 */
	Map<IdSubGenerator, RebuildAllState> getRebuildAllTaskIdsAndRebuildAllStates(Long versionConfigID,
			Collection<Short> subGeneratorIDs);

	/**
	 * Returns the RebuildAll tasks of a ModelConfig with their states, taken from the given stored states (REQUIRED
	 * where none is given).
	 * 
	 * @param existingXmSubGeneratorStatePOs
	 *            the stored states by task
	 * @param versionConfigID
	 *            the ModelConfig ID
	 * @param subGeneratorIDs
	 *            the IDs of the SubGenerators
	 * @return the RebuildAll states per task
	 */
	Map<IdSubGenerator, RebuildAllState> getRebuildAllTaskIdsAndRebuildAllStates(
			Map<IdSubGenerator, XmSubGeneratorStatePO> existingXmSubGeneratorStatePOs, Long versionConfigID,
			Collection<Short> subGeneratorIDs);

	/**
	 * Returns the RebuildAll tasks of a ModelConfig that the given mode selects, with their stored states.
	 * 
	 * @param versionConfigID
	 *            the ModelConfig ID
	 * @param subGeneratorIDs
	 *            the IDs of the SubGenerators
	 * @param rebuildAllMode
	 *            selects the tasks
	 * @return the stored state per task, <code>null</code> where none is stored yet
	 */
	Map<IdSubGenerator, XmSubGeneratorStatePO> getRebuildAllTaskIdsAndExistingSubGeneratorStatePOs(
			Long versionConfigID, Collection<Short> subGeneratorIDs, RebuildAllMode rebuildAllMode);

	/**
	 * Returns a deployed SubGenerator.
	 * 
	 * @param subGeneratorID
	 *            the SubGenerator ID
	 * @return the SubGenerator, or <code>null</code> if none with that ID is deployed
	 * @throws NamingException
	 *             if the SubGenerators cannot be looked up
	 */
	ISubGenerator getDeployedSubGenerator(short subGeneratorID) throws NamingException;

	/**
	 * Returns the deployed SubGenerators.
	 * 
	 * @return the SubGenerators (unmodifiable)
	 * @throws NamingException
	 *             if the SubGenerators cannot be looked up
	 */
	List<ISubGenerator> getDeployedSubGenerators() throws NamingException;

	/**
	 * Returns the metadata of an action.
	 * 
	 * @param subGeneratorId
	 *            the SubGenerator ID
	 * @param actionId
	 *            the action ID
	 * @return the action metadata
	 * @throws NamingException
	 *             if the SubGenerators cannot be looked up
	 * @throws IllegalArgumentException
	 *             if the action is unknown
	 */
	IGeneratorActionMetadata getActionMetadata(short subGeneratorId, int actionId) throws NamingException;

	/**
	 * Returns the number of actions per deployed SubGenerator.
	 * 
	 * @return the number of actions by SubGenerator ID
	 * @throws NamingException
	 *             if the SubGenerators cannot be looked up
	 */
	Map<Short, Integer> getNumActionsPerSubGenerator() throws NamingException;
}
