/*
 * Processes ChangeLogEntries as a stateless EJB plugged into the shared generator-object
 * processing base class. For each reserved entry, it loads the entry, passes it to every deployed
 * sub-generator with one shared MissionCollector, stores the collected missions and marks the
 * entry PROCESSED, all in a transaction of its own. The resulting mission count is then used to
 * trigger mission processing for the model. An entry whose processing failed can be marked FAILED
 * in a separate new transaction. Reservation is delegated to the model API with this bean's
 * instance ID, and models listed in a static set are reported as ignored.
 */
package de.vw.exam.server.generator.base.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.IReserveGeneratorObjectListener;
import de.vw.exam.server.bo.modelling.modelapi.api.local.GeneratorModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.data.design.po.generatordata.XmChangeLogEntryPO;
import de.vw.exam.server.data.design.po.types.XmProcessingState;
import de.vw.exam.server.data.design.so.gen.ChangeLogEntrySO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.generator.base.api.GeneratorObjectEventTimes;
import de.vw.exam.server.generator.base.api.local.ChangeDispatcherLocal;
import de.vw.exam.server.generator.base.definitions.LogCode;
import de.vw.exam.server.generator.base.view.GeneratorSessionCacheLocal;
import de.vw.exam.server.generator.subgenerator.api.ISubGenerator;
import de.vw.exam.server.shared.common.PropertyUtil;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.shared.common.util.datatypes.ComparableValidator;
import de.vw.exam.shared.common.util.datatypes.Range;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;

import javax.annotation.Resource;
import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.naming.NamingException;

@Stateless
@Local(value=ChangeDispatcherLocal.class)
@LocalBean
public class ChangeDispatcher 
		extends AbstractGeneratorObjectProcessor 
		implements ChangeDispatcherLocal {
	private final static ExamLogger LOGGER = ExamLogger.getLogger(ChangeDispatcher.class);
	
	/**
	 * A concurrent set shared by all bean instances. getIgnoredModels returns this set itself, so
	 * callers can add or remove model IDs at run time, and isIgnoreModel sees the change
	 * immediately.
	 */
	private final static Set<String> IGNORED_MODEL_IDS = 
			Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	
	
	@EJB
	private GeneratorSessionCacheLocal generatorSessionCache;
	
	
	@EJB(lookup="java:global/exam/GeneratorModelAPILocal")
	private GeneratorModelAPILocal generatorModelAPI;
	
	
	@EJB(lookup="java:global/exam/VersionConfigAPILocal")
	private VersionConfigAPILocal versionConfigAPI;
	

	@EJB
	private GeneratorConfigurationCache generatorConfigurationCache;
	
	
	@EJB
	private MissionTrigger missionTrigger;
	
	
	@Resource
	private SessionContext sessionContext;
	
	@Override
	protected SessionContext getSessionContext() {
		return sessionContext;
	}
	
	
	@Override
	protected GeneratorSessionCacheLocal getGeneratorSessionCache() {
		return generatorSessionCache;
	}


	@Override
	protected long getGeneratorObjectTriggerInterval() {
		// Uses the same interval as the ChangeLogEntry trigger, including its default.
		return ChangeLogEntryTrigger.getChangeLogEntryTriggerIntervalOrDefault();
	}


	@Override
	protected int getNumGeneratorObjectsToReserve() {
		return getNumChangeLogEntriesToReserve();
	}
	
	
	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	
	/**
	 * Runs asynchronously without a transaction; the per-entry methods below declare REQUIRES_NEW
	 * for their own work.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	@Asynchronous
	@ExamInterceptors(LogActivityInterceptor.class)
	public Future<Void> processGeneratorObjects(
			ConcurrentMap<String, GeneratorObjectEventTimes> generatorObjectEventTimes) {
		try {
			return processGeneratorObjectsImpl(generatorObjectEventTimes);
		} catch (RuntimeException e) {
			// Runtime failures are logged here, and the method returns null instead of rethrowing.
			LOGGER.error(LogCode.ERR_CHANGE_DISPATCHER_INTERNAL, e,
					"Internal Error in %s.", getName());
			
			return null;
		}
	}
	
	
	public static Set<String> getIgnoredModels() {
		return IGNORED_MODEL_IDS;
	}
	
	
	@Override
	protected boolean isIgnoreModel(String modelId) {
		return IGNORED_MODEL_IDS.contains(modelId);
	}
	
	
	/**
	 * REQUIRES_NEW commits each entry's missions and PROCESSED status on their own, so a failure
	 * on one entry rolls back only that entry's work.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@ExamInterceptors(GeneratorCreateCurrentEntityManagerInterceptor.class)
	public Object processGeneratorObject(String modelId, Long changeLogEntryId) {
		// continue with the full session ID (including the model)
		CallerContext.setCurrentSessionIdAndModelName(null,
				CallerContext.getCurrentSessionIdWithModel());
		
		List<ISubGenerator> subGenerators;
		// The sub-generator list is fetched for every entry; a JNDI failure aborts this entry with
		// a RuntimeException.
		try {
			subGenerators = generatorConfigurationCache
					.getDeployedSubGenerators();
		} catch (NamingException e) {
			throw new RuntimeException("Error generating Missions for ChangeLogEntry with ID " + changeLogEntryId + ". Error requesting deployed SubGenerators from JNDI.", e);
		}
		XmChangeLogEntryPO changeLogEntry = 
				generatorModelAPI.findCLEById(
						CallerContext.getSessionIdWithModel(),
						IdUtil.asVAL(changeLogEntryId));
		// The entry was reserved earlier, so finding it missing is raised as an illegal state
		// rather than skipped.
		if (changeLogEntry == null)
			throw new IllegalStateException("Reserved ChangeLogEntry with ID " + changeLogEntryId + " no more found in model " + modelId);
		
		// One collector gathers missions from every sub-generator in list order. storeMissions
		// then writes them and returns the number of missions created.
		MissionCollector missionCollector = new MissionCollector(
				generatorModelAPI, versionConfigAPI, generatorConfigurationCache, changeLogEntryId);
		for (ISubGenerator subGenerator : subGenerators) {
			subGenerator.processChangeLogEntry(changeLogEntry, missionCollector);
		}
		
		int createdMissions;
		try {
			createdMissions = missionCollector.storeMissions(CallerContext.getSessionIdWithModel());
	
			LOGGER.verbose(LogCode.VERBOSE, "Generated " + createdMissions
					+ " Missions for ChangeLogEntry with ID %d of user %s in model %s.\n(Change Kind: %s, Affected Element: ID = %d Branch = %d Version = %d)",
					changeLogEntryId,
					changeLogEntry.getCausingUser(),
					modelId,
					changeLogEntry.getChangeKind().getLiteral(),
					IdUtil.asPO(changeLogEntry.getElementId()),
					IdUtil.asPO(changeLogEntry.getBranchId()),
					IdUtil.asPO(changeLogEntry.getVersionId()));
		} catch (NamingException e) {
			throw new RuntimeException("Error generating Missions for ChangeLogEntry with ID " + changeLogEntryId + ". Error requesting SubGenerator from JNDI.", e);
		}
		
		// The status is set only after storing succeeds. An exception above therefore leaves the
		// status unchanged, and the container rolls back this REQUIRES_NEW transaction.
		changeLogEntry.setStatus(XmProcessingState.PROCESSED);
		
		// The int is boxed to an Integer, which afterProcessGeneratorObject casts back.
		return createdMissions;
	}

	
	/**
	 * Its own transaction lets the FAILED status commit even when the transaction of the failed
	 * processing rolled back.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@ExamInterceptors(GeneratorCreateCurrentEntityManagerInterceptor.class)
	public void setGeneratorObjectFailedImmediate(
			String modelId,
			long generatorObjectId,
			Throwable e) {
		XmChangeLogEntryPO changeLogEntry =
				generatorModelAPI.findCLEById(
						CallerContext.getSessionIdWithModel(),
						generatorObjectId);
		// If the entry no longer exists, only the error is logged, without element details, and no
		// status is changed.
		if (changeLogEntry != null) {
			ChangeLogEntrySO clePropertiesSO = SOGetterSetter.getChangeLogEntryPropertiesSO(changeLogEntry);
			
			LOGGER.error(LogCode.ERR_CHANGE_DISPATCHER_PROCESSING_CLE, e,
					"Error generating Missions for ChangeLogEntry with ID %d in Model %s.\n(Affected Object: %s with UUID = %s (ElementID = %d), Change Kind: %s)",
					IdUtil.asPO(generatorObjectId),
					modelId,
					clePropertiesSO.getElementKind().getLiteral(),
					clePropertiesSO.getElementUUID(),
					IdUtil.asPO(changeLogEntry.getElementId()),
					changeLogEntry.getChangeKind().getLiteral());
			
			changeLogEntry.setStatus(XmProcessingState.FAILED);
		} else {
			LOGGER.error(LogCode.ERR_CHANGE_DISPATCHER_PROCESSING_CLE, e,
					"Error generating Missions for ChangeLogEntry with ID %d in Model %s.\n",
					IdUtil.asPO(generatorObjectId),
					modelId);
		}
	}

	
	@Override
	protected void afterProcessGeneratorObject(String modelId, Long generatorObjectId, Object resultOfProcessGeneratorObject) {
		super.afterProcessGeneratorObject(modelId, generatorObjectId, resultOfProcessGeneratorObject);
		
		// Relies on processGeneratorObject returning an Integer. For example, 4 created missions
		// call missionTrigger.trigger(modelId, 4), while 0 sends no trigger.
		int createdMissions = (Integer) resultOfProcessGeneratorObject;
		if (createdMissions > 0) {
			missionTrigger.trigger(modelId, createdMissions);
		}
	}

	
	@Override
	protected List<Long> reserveNextGeneratorObjectsImmediate(
			String modelId, int maxNumGeneratorObjects, IReserveGeneratorObjectListener reserveGeneratorObjectListener) {
		// Reservation uses the cached session for the model and this bean's instance ID, and
		// passes on the caller's listener.
		String sessionId = generatorSessionCache.getSessionId(modelId);
		
		return generatorModelAPI.reserveNextCLEsImmediate(sessionId, maxNumGeneratorObjects, getInstanceId(), reserveGeneratorObjectListener);
	}
	
	
	/**
	 * Returns the maximum number of ChangeLogEntries to reserve for processing at once.
	 * Default is 3.
	 * 
	 * The value might be configured by setting the system property {@code de.vw.exam.server.generator.base.numChangeLogEntriesToReserve}
	 * to an integer larger than zero.
	 */
	public static int getNumChangeLogEntriesToReserve() {
		// The validator range runs from 1 to Integer.MAX_VALUE. The property name is given twice:
		// once for the lookup and once to the validator.
		return PropertyUtil.<Integer>getSystemProperty(
				"de.vw.exam.server.generator.base.numChangeLogEntriesToReserve",
				3,
				LOGGER,
				LogCode.ERR_CHANGE_DISPATCHER_INVALID_NUM_CHANGELOGENTRIES_TO_RESERVE,
				new ComparableValidator<Integer>(
						"de.vw.exam.server.generator.base.numChangeLogEntriesToReserve",
						Arrays.asList(
								new Range<Integer>(1, true, Integer.MAX_VALUE, true))));
	}
}
