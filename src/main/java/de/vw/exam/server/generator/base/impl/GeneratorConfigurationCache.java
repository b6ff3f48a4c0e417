/*
 * Caches the subgenerator beans found by listing the JNDI context java:global/exam/SubGenerator,
 * plus a map of their action metadata, and derives from that list the per-config rebuild-all task
 * IDs. getDeployedSubGenerators builds the list on first use after invalidate, and every other
 * lookup goes through it. The action metadata map is built from that list in turn, so invalidate
 * must clear both. The rebuild-all methods get candidate IDs from
 * getRebuildAllTaskIdsOfModelConfig, then pair them with stored state POs: either as raw POs
 * filtered by a RebuildAllMode, or as states that default to REQUIRED.
 */
package de.vw.exam.server.generator.base.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.local.GeneratorModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.data.design.po.generatordata.XmSubGeneratorStatePO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.types.IdSubGenerator;
import de.vw.exam.server.data.design.po.types.XmActionScope;
import de.vw.exam.server.data.design.po.types.devel.XmActionScopeUtil;
import de.vw.exam.server.generator.base.api.RebuildAllMode;
import de.vw.exam.server.generator.base.api.StandardSubGeneratorId;
import de.vw.exam.server.generator.base.api.local.GeneratorConfigurationCacheLocal;
import de.vw.exam.server.generator.base.definitions.LogCode;
import de.vw.exam.server.generator.base.view.GeneratorSessionCacheLocal;
import de.vw.exam.server.generator.subgenerator.api.IGeneratorActionMetadata;
import de.vw.exam.server.generator.subgenerator.api.ISubGenerator;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.problem.GeneratorMetadataUtil;
import de.vw.exam.server.shared.common.problem.IProblemMetadata;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.common.types.ByRef;
import de.vw.exam.shared.ws1.basetypes.RebuildAllState;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.VersionPickerKindUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.EJBs;
import javax.ejb.Local;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.naming.Binding;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.eclipse.jdt.annotation.Checks;

/**
 * SessionBean to cache information about SubGenerators and their actions and problems.
 * Be sure to call {@link #invalidate} after undeploying or deploying a SubGenerator!
 * <p>Note: This is on the <b>generator server.</b></p>
 */
@Singleton(name="GeneratorConfigurationCache")
@Local(value=GeneratorConfigurationCacheLocal.class)
@LocalBean
@EJBs({
	// Binds this singleton under two global names, one for the local interface and one for the
	// no-interface view.
	@EJB(
		name="java:global/exam/GeneratorConfigurationCacheLocal",
		beanInterface=GeneratorConfigurationCacheLocal.class),
	@EJB(
		name=GeneratorConfigurationCache.GLOBAL_JNDI_NAME,
		beanInterface=GeneratorConfigurationCache.class)
})
public class GeneratorConfigurationCache implements GeneratorConfigurationCacheLocal {
	public static final String GLOBAL_JNDI_NAME = "java:global/exam/GeneratorConfigurationCache";

	private static final ExamLogger LOGGER = ExamLogger.getLogger(GeneratorConfigurationCache.class);

	// Injected by the container and only read through getSessionContext.
	@Resource
	private SessionContext sessionContext;

	@EJB(lookup="java:global/exam/ModelAPILocal")
	private ModelAPILocal modelAPI;

	@EJB(lookup="java:global/exam/GeneratorModelAPILocal")
	private GeneratorModelAPILocal generatorModelAPI;

	@EJB(lookup="java:global/exam/VersionConfigAPILocal")
	private VersionConfigAPILocal versionConfigAPI;

	@EJB(lookup="java:global/exam/GeneratorSessionCacheLocal")
	private GeneratorSessionCacheLocal generatorSessionCache;

	/**
	 * Cache for the list of deployed subgenerators;
	 * generated in {@link #getDeployedSubGenerators()}.
	 */
	private List<ISubGenerator> deployedSubGenerators;
	
	/**
	 * Cache for the metadata objects of all actions; == {@code null}
	 * as long as the cache is empty.
	 */
	private Map<String, IGeneratorActionMetadata> actionMetadataCache = null;

	/**
	 * Forgets the cached list of the deployed SubGenerators, to be recomputed next
	 * time it is needed (or never).
	 */
	@Override
	public void invalidate() {
		// Only the cached list is dropped here; the next call of getDeployedSubGenerators lists
		// JNDI again.
		this.deployedSubGenerators = null;
		// Cleared together with the list because the map is built from it; otherwise
		// getActionMetadata would keep answering for subgenerators that have been undeployed.
		this.actionMetadataCache = null;
	}

	@Override
	public IProblemMetadata[] getAllProblemMetadata() throws NamingException {
		List<ISubGenerator> subGenerators = this.getDeployedSubGenerators();
		// First pass only sums the lengths to size the array; the second pass copies each
		// subgenerator's block in list order. Example: two subgenerators with 2 and 3 entries give
		// an array of 5, and the second one's entries sit at indexes 2 to 4.
		int num = 0;
		for (ISubGenerator subGenerator : subGenerators) {
			num += subGenerator.getAllProblemMetadata().length;
		}
		
		IProblemMetadata[] result = new IProblemMetadata[num];
		num = 0;
		for (ISubGenerator subGenerator : subGenerators) {
			IProblemMetadata[] subGenProblemMetadata = subGenerator.getAllProblemMetadata();
			System.arraycopy(subGenProblemMetadata, 0, result, num, subGenProblemMetadata.length);
			num += subGenProblemMetadata.length;
		}
		return result;
	}

	@Override
	public String getDeployedSubGeneratorName(final short subGeneratorID) throws NamingException {
		// Returns null rather than throwing when no deployed subgenerator has the ID.
		final ISubGenerator subGenerator = this.getDeployedSubGenerator(subGeneratorID);
		if (subGenerator == null) {
			return null;
		} else {
			return subGenerator.getName();
		}
	}

	@Override
	public Collection<Short> getDeployedSubGeneratorIDs() throws NamingException {
		List<ISubGenerator> subGenerators = this.getDeployedSubGenerators();
		// IDs come out in the order of the cached subgenerator list.
		Collection<Short> subGeneratorIDs = new ArrayList<>(subGenerators.size());
		for (ISubGenerator subGenerator : subGenerators) {
			subGeneratorIDs.add(subGenerator.getId());
		}
		return subGeneratorIDs;
	}

	@Override
	public Map<IdSubGenerator, RebuildAllState> getRebuildAllTaskIdsAndRebuildAllStates(
			final Long versionConfigID, final Collection<Short> subGeneratorIDs) {
		// Null holder, because the effective version pickers aren't needed on this path.
		final Collection<IdSubGenerator> rebuildAllTasksOfModelConfig = this.getRebuildAllTaskIdsOfModelConfig(versionConfigID, subGeneratorIDs, null);
		// The returned map only has entries for tasks that already have a stored state PO.
		Map<IdSubGenerator, XmSubGeneratorStatePO> existingXmSubGeneratorStatePOs =
				this.getGeneratorModelAPI().findSubGeneratorStatePOsById(
						CallerContext.getSessionIdWithModel(), rebuildAllTasksOfModelConfig);
		// Tasks without a PO get REQUIRED in the static helper at the bottom.
		return getRebuildAllTaskIdsAndRebuildAllStates(rebuildAllTasksOfModelConfig, existingXmSubGeneratorStatePOs);
	}

	@Override
	public Map<IdSubGenerator, RebuildAllState> getRebuildAllTaskIdsAndRebuildAllStates(
			Map<IdSubGenerator, XmSubGeneratorStatePO> existingXmSubGeneratorStatePOs,
			final Long versionConfigID, final Collection<Short> subGeneratorIDs) {
		// Uses the caller's already loaded POs instead of querying; PO entries whose IDs aren't
		// among the computed tasks are ignored.
		final Collection<IdSubGenerator> rebuildAllTasksOfModelConfig = this.getRebuildAllTaskIdsOfModelConfig(versionConfigID, subGeneratorIDs, null);
		return getRebuildAllTaskIdsAndRebuildAllStates(rebuildAllTasksOfModelConfig, existingXmSubGeneratorStatePOs);
	}

	@Override
	public Map<IdSubGenerator, XmSubGeneratorStatePO> getRebuildAllTaskIdsAndExistingSubGeneratorStatePOs(
			final Long versionConfigID, final Collection<Short> subGeneratorIDs, RebuildAllMode rebuildAllMode) {
		// Filled by the helper with the effective picker set, so AVOID_BASELINES can look up
		// picker kinds without loading them a second time.
		ByRef<Set<XmVersionPickerPO>> byRefVersionPickers = new ByRef<>(null);
		final Collection<IdSubGenerator> rebuildAllTasksOfModelConfig = this.getRebuildAllTaskIdsOfModelConfig(versionConfigID, subGeneratorIDs, byRefVersionPickers);
		Map<IdSubGenerator, XmSubGeneratorStatePO> existingSubGeneratorStatePOsByIds =
				this.getGeneratorModelAPI().findSubGeneratorStatePOsById(
						CallerContext.getSessionIdWithModel(), rebuildAllTasksOfModelConfig);
		// Every candidate task becomes a key, with null as value when no PO exists yet. Because
		// the mode filters below only iterate existing POs, tasks without a PO are never removed.
		Map<IdSubGenerator, XmSubGeneratorStatePO> result = new HashMap<>();
		for (IdSubGenerator rebuildAllTaskOfModelConfig : rebuildAllTasksOfModelConfig) {
			result.put(rebuildAllTaskOfModelConfig,
					existingSubGeneratorStatePOsByIds.get(rebuildAllTaskOfModelConfig));
		}
		switch (rebuildAllMode) {
			case AVOID_BASELINES: {
				// Maps each picker ID to its kind; the set is non-null here because the holder was
				// passed to the helper above.
				final Map<Long, VersionPickerKind> versionPickerKindIndex = new HashMap<>();
				for (XmVersionPickerPO xmVersionPickerPO : Checks.requireNonNull(byRefVersionPickers.get())) {
					versionPickerKindIndex.put(
							IdUtil.asPO(xmVersionPickerPO.getId()),
							xmVersionPickerPO.getPickerKind());
				}
				for (XmSubGeneratorStatePO existingSubGeneratorStatePO : existingSubGeneratorStatePOsByIds.values()) {
					Long configOrPickerId = IdUtil.asPO(existingSubGeneratorStatePO.getId().getConfigOrPickerId());
					VersionPickerKind versionPickerKind = versionPickerKindIndex.get(configOrPickerId);
					// Only states whose action scope is in PICKER_OR_ELEMENT_VERSION_SCOPE are
					// candidates for removal.
					if (XmActionScopeUtil.PICKER_OR_ELEMENT_VERSION_SCOPE.contains(existingSubGeneratorStatePO.getId().getActionScope())) {
						// A task is dropped only if its state is NOT_REQUIRED and its picker's
						// kind is in BASELINE_TYPES. Example: a NOT_REQUIRED state on a
						// baseline-kind picker is removed, but the same state on a picker of
						// another kind stays.
						if ((existingSubGeneratorStatePO.getRebuildAllStatus() == RebuildAllState.NOT_REQUIRED)
							&& VersionPickerKindUtil.BASELINE_TYPES.contains(versionPickerKind)) {
							result.remove(existingSubGeneratorStatePO.getId());
						}
					}
				}
				break;
			}
			// Removes every NOT_REQUIRED task, whatever its scope or picker kind.
			case AVOID_ALL_PICKERS:
				for (XmSubGeneratorStatePO existingSubGeneratorStatePO : existingSubGeneratorStatePOsByIds.values()) {
					if (existingSubGeneratorStatePO.getRebuildAllStatus() == RebuildAllState.NOT_REQUIRED) {
						result.remove(existingSubGeneratorStatePO.getId());
					}
				}
				break;
			// Any other mode returns all candidate tasks unchanged.
			default:
				break;
		}
		return result;
	}

	@Override
	public ISubGenerator getDeployedSubGenerator(final short subGeneratorID) throws NamingException {
		// Linear scan over the cached list; the first call after invalidate triggers the JNDI
		// listing.
		for (ISubGenerator subGenerator : this.getDeployedSubGenerators()) {
			if (subGenerator.getId() == subGeneratorID) {
				return subGenerator;
			}
		}
		return null;
	}

	/**
	 * Returns the deployed subgenerators, as found by the first lookup after the last {@link #invalidate}.
	 */
	@Override
	public List<ISubGenerator> getDeployedSubGenerators() throws NamingException {
		// The field is read once into a local, and that local is what gets returned.
		List<ISubGenerator> result = this.deployedSubGenerators;
		if (result == null) {
			ArrayList<ISubGenerator> tempSubGenList = new ArrayList<>();
			final InitialContext ctx = new InitialContext();
			NamingEnumeration<Binding> subGeneratorBindings;
			try {
				subGeneratorBindings = ctx.listBindings("java:global/exam/SubGenerator");
			} catch (NamingException e) {
				// When the listing itself fails, an empty list is cached. Later calls return it
				// without retrying until invalidate is called.
				result = tempSubGenList;
				this.deployedSubGenerators = result;
				ctx.close();
				return result;
			}
			// Counts enumeration positions, null entries included, only for the warning text;
			// starting at -1 makes the first position 0.
			int i = -1;
			while (subGeneratorBindings.hasMoreElements()) {
				Binding binding = subGeneratorBindings.nextElement();
				i++;
				if (binding == null) {
					LOGGER.warn(LogCode.WARN_GENERATOR_CONFIGURATION_CACHE_BINDING_CONTAINS_NULLS,
							"Enumeration of Bindings at JNDI-Path %s contains null at position %d! Skipping a SubGenerator, don't know which.",
							"java:global/exam/SubGenerator", i
					);
					continue;
				}
				// Binding names are relative to the listed context, so the full global path is
				// rebuilt for the lookup.
				String lookup = "java:global/exam/SubGenerator/" + binding.getName();
				try {
					final ISubGenerator subGenerator = (ISubGenerator) ctx.lookup(lookup);
					tempSubGenList.add(subGenerator);
				} catch (final NamingException ne) {
					// A failed lookup is logged and that subgenerator is skipped, while the rest
					// are still collected.
					LOGGER.error(LogCode.ERR_CHANGE_DISPATCHER_NAMING, ne, "%s Error in ChangeDispatcher: %s", "Naming", lookup);
				}
			}
			// The enumeration and the context are closed only after every binding has been looked
			// up.
			subGeneratorBindings.close();
			ctx.close();
			// Cache a read-only list.
			result = Collections.unmodifiableList(tempSubGenList);
			this.deployedSubGenerators = result;
		}
		return result;
	}

	@Override
	public IGeneratorActionMetadata getActionMetadata(short subGeneratorId, int actionId) throws NamingException {
		// Read once, so the map that is filled is the same one used for the lookup below.
		Map<String, IGeneratorActionMetadata> _actionMetadataCache = this.actionMetadataCache;
		if (_actionMetadataCache == null) {
			final IGeneratorActionMetadata[] allActionMetadata = this.getAllActionMetadata();
			// Entries are keyed by getActionMetadataID; if two entries share an ID, the last one
			// put wins.
			_actionMetadataCache = new HashMap<>(allActionMetadata.length);
			this.actionMetadataCache = _actionMetadataCache;
			for (IGeneratorActionMetadata actionMetadata : allActionMetadata) {
				_actionMetadataCache.put(actionMetadata.getActionMetadataID(), actionMetadata);
			}
		}
		// The key has to match the format of getActionMetadataID; it is assembled from the
		// subgenerator ID, the action ID and 0.
		String actionMetadataId = GeneratorMetadataUtil.assembleActionOrProblemMetadataID(
				subGeneratorId, actionId, 0);
		final IGeneratorActionMetadata actionMetadata = _actionMetadataCache.get(actionMetadataId);
		// An unknown action throws IllegalArgumentException instead of returning null.
		if (actionMetadata == null) {
			throw new IllegalArgumentException(String.format(
					"No meta information found for action %d of SubGenerator %d",
					actionId, subGeneratorId));
		}
		return actionMetadata;
	}

	@Override
	public Map<Short, Integer> getNumActionsPerSubGenerator() throws NamingException {
		Map<Short, Integer> result = new HashMap<>();
		final List<ISubGenerator> deployedSubGens = this.getDeployedSubGenerators();
		for (ISubGenerator subGenerator : deployedSubGens) {
			// If two subgenerators shared an ID, the later one's count would overwrite the earlier
			// one's.
			result.put(subGenerator.getId(), subGenerator.getAllActionMetadata().length);
		}
		return result;
	}

	/**
	 * Returns the injected {@link SessionContext}.
	 */
	protected SessionContext getSessionContext() {
		// Like the getters below, hands out the injected reference only through
		// Checks.requireNonNull.
		return Checks.requireNonNull(this.sessionContext);
	}

	protected ModelAPILocal getModelAPI() {
		return Checks.requireNonNull(this.modelAPI);
	}

	protected GeneratorModelAPILocal getGeneratorModelAPI() {
		return Checks.requireNonNull(this.generatorModelAPI);
	}

	protected VersionConfigAPILocal getVersionConfigAPI() {
		return Checks.requireNonNull(this.versionConfigAPI);
	}

	protected GeneratorSessionCacheLocal getGeneratorSessionCache() {
		return Checks.requireNonNull(this.generatorSessionCache);
	}

	private Collection<IdSubGenerator> getRebuildAllTaskIdsOfModelConfig(final Long versionConfigID,
			final Collection<Short> subGeneratorIDs, ByRef<Set<XmVersionPickerPO>> byRefVersionPickers) {
		final Collection<IdSubGenerator> rebuildAllTasksOfModelConfig = new ArrayList<>();
		// Needs a current session with a model; the config and its effective pickers are loaded
		// once for all requested subgenerators.
		final String sessionId = Checks.requireNonNull(CallerContext.getCurrentSessionIdWithModel());
		final XmVersionConfigPO versionConfig =
				this.getVersionConfigAPI().getVersionConfig(sessionId, versionConfigID);
		final Set<XmVersionPickerPO> versionPickers =
				this.getVersionConfigAPI().getEffectiveVersionPickersForConfig(sessionId, versionConfigID);

		// The holder is optional and only receives the picker set.
		if (byRefVersionPickers != null) {
			byRefVersionPickers.set(versionPickers);
		}
		for (final Short subGeneratorID : subGeneratorIDs) {
			// For a release config, every subgenerator except the Python code generator is skipped
			// and gets no tasks.
			if (versionConfig.getConfigKind() == VersionConfigKind.RELEASE_CONFIG) {
				if (subGeneratorID != StandardSubGeneratorId.PYTHON_CODE_GENERATOR.getShortValue()) {
					/**
					 * Don't generate code for release configuration apart from Python Code Generator
					 */
					continue;
				}
			}
			final ISubGenerator subGenerator;
			try {
				// NamingException is wrapped because this helper declares no checked exception.
				subGenerator = this.getDeployedSubGenerator(subGeneratorID);
			} catch (NamingException e) {
				throw new RuntimeException("Internal error searching deployed SubGenerators in JNDI", e);
			}
			// A requested ID that isn't deployed fails the whole computation instead of being
			// skipped.
			if (subGenerator == null) {
				throw new IllegalArgumentException(String.format(
						"No Subgenerator deployed with ID %d", subGeneratorID));
			}
			// A null value means the subgenerator has no actions in this scope. With true a config
			// task is always added; with false it is added only when the config isn't the default
			// model config.
			Boolean scopeHasNonVersionedActions = subGenerator.getActionScopes().get(XmActionScope.VERSION_CONFIG);
			if (scopeHasNonVersionedActions != null) {
				if (scopeHasNonVersionedActions ||
						(!SpecialElementIdGetter.getDefaultModelConfigId(this.getModelAPI()).equals(versionConfigID))) {
					rebuildAllTasksOfModelConfig.add(new IdSubGenerator(subGeneratorID,
							IdUtil.asVAL(versionConfigID), XmActionScope.VERSION_CONFIG));
				}
			}
			// Adds one task per effective picker. Example: pickers A (NON_VERSIONED) and B with
			// value false give only B's task; with true both get one.
			scopeHasNonVersionedActions = subGenerator.getActionScopes().get(XmActionScope.VERSION_PICKER);
			if (scopeHasNonVersionedActions != null) {
				for (final XmVersionPickerPO xmVersionPickerPO : versionPickers) {
					if (scopeHasNonVersionedActions ||
							(xmVersionPickerPO.getPickerKind() != VersionPickerKind.NON_VERSIONED)) {
						rebuildAllTasksOfModelConfig.add(new IdSubGenerator(subGeneratorID,
								xmVersionPickerPO.getId(), XmActionScope.VERSION_PICKER));
					}
				}
			}
			// Same rule as for picker scope, keyed by the same picker IDs but with ELEMENT_VERSION
			// scope.
			scopeHasNonVersionedActions = subGenerator.getActionScopes().get(XmActionScope.ELEMENT_VERSION);
			if (scopeHasNonVersionedActions != null) {
				for (final XmVersionPickerPO xmVersionPickerPO : versionPickers) {
					if (scopeHasNonVersionedActions ||
							(xmVersionPickerPO.getPickerKind() != VersionPickerKind.NON_VERSIONED)) {
						rebuildAllTasksOfModelConfig.add(new IdSubGenerator(subGeneratorID,
								xmVersionPickerPO.getId(), XmActionScope.ELEMENT_VERSION));
					}
				}
			}
		}
		// At most one config task plus two tasks per picker for each subgenerator.
		return rebuildAllTasksOfModelConfig;
	}

	/**
	 * Invalidates to get a fresh state of the cache.
	 */
	@PostConstruct
	private void init() {
		// Starts the bean with both caches empty, so the first use does the JNDI lookup.
		this.invalidate();
	}
	
	/**
	 * Returns the metadata objects of all actions (from all Subgenerators); useful
	 * to identify a certain action.
	 */
	private IGeneratorActionMetadata[] getAllActionMetadata() throws NamingException {
		// Same two-pass sizing and copying as getAllProblemMetadata, here for action metadata.
		List<ISubGenerator> subGenerators = this.getDeployedSubGenerators();
		int num = 0;
		for (ISubGenerator subGenerator : subGenerators) {
			num += subGenerator.getAllActionMetadata().length;
		}
		
		IGeneratorActionMetadata[] result = new IGeneratorActionMetadata[num];
		num = 0;
		for (ISubGenerator subGenerator : subGenerators) {
			IGeneratorActionMetadata[] subGenActionMetadata = subGenerator.getAllActionMetadata();
			System.arraycopy(subGenActionMetadata, 0, result, num, subGenActionMetadata.length);
			num += subGenActionMetadata.length;
		}
		return result;
	}

	private static Map<IdSubGenerator, RebuildAllState> getRebuildAllTaskIdsAndRebuildAllStates(
			final Collection<IdSubGenerator> rebuildAllTasks, Map<IdSubGenerator, XmSubGeneratorStatePO> existingXmSubGeneratorStatePOs) {
		Map<IdSubGenerator, RebuildAllState> result = new HashMap<>();
		for (IdSubGenerator idSubGenerator : rebuildAllTasks) {
			XmSubGeneratorStatePO existingRebuildAllState = existingXmSubGeneratorStatePOs.get(idSubGenerator);
			// A task with no stored PO is reported as REQUIRED; otherwise the PO's own rebuild-all
			// status is used.
			result.put(idSubGenerator, existingRebuildAllState == null ?
					RebuildAllState.REQUIRED : existingRebuildAllState.getRebuildAllStatus());
		}
		return result;
	}

}
