/*
 * Schedules and runs RebuildAll tasks, where each task is a persisted sub-generator state keyed by
 * an IdSubGenerator and moved between RebuildAllState values. The start, prepare and abort methods
 * change these states inside their own transactions. A repeating container timer calls
 * timeoutCallback, which starts asynchronous doRebuildAll workers up to a configured cap. Each
 * worker claims the next enqueued state of a model, runs the deployed sub-generator and records
 * the end state. The Future list and the cap fields are shared by workers and guarded by the
 * bean's monitor, and init fills a static set of models that all workers skip. Calls that need
 * their own transaction attribute go through getBusinessObject rather than this.
 */
package de.vw.exam.server.generator.base.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.local.GeneratorModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.data.design.po.generatordata.XmSubGeneratorStatePO;
import de.vw.exam.server.data.design.po.generatordata.devel.RebuildAllStateTransition;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.types.IdSubGenerator;
import de.vw.exam.server.data.design.po.types.XmActionScope;
import de.vw.exam.server.data.design.po.types.devel.XmActionScopeUtil;
import de.vw.exam.server.generator.base.api.AbortException;
import de.vw.exam.server.generator.base.api.RebuildAllMode;
import de.vw.exam.server.generator.base.api.StandardSubGeneratorId;
import de.vw.exam.server.generator.base.api.jmx.ModelConfigRebuildAllInfo;
import de.vw.exam.server.generator.base.api.local.RebuildAllHostLocal;
import de.vw.exam.server.generator.base.definitions.LogCode;
import de.vw.exam.server.generator.base.view.GeneratorSessionCacheLocal;
import de.vw.exam.server.generator.base.view.LoginException;
import de.vw.exam.server.generator.subgenerator.api.ISubGenerator;
import de.vw.exam.server.generator.subgenerator.api.util.OptimisticLockingUtil;
import de.vw.exam.server.shared.common.ModelAndSessionId;
import de.vw.exam.server.shared.common.PropertyUtil;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.em.EntityManagerFactoryInitializerLocal;
import de.vw.exam.server.shared.common.exception.IncompatibleSchemaVersionException;
import de.vw.exam.server.shared.common.exception.InvalidUserException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.common.util.datatypes.ComparableValidator;
import de.vw.exam.shared.common.util.datatypes.Range;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.RebuildAllState;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.RebuildAllStateUtil;
import de.vw.exam.shared.ws1.basetypes.devel.VersionPickerKindUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.Asynchronous;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.EJBs;
import javax.ejb.Local;
import javax.ejb.LocalBean;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.naming.NamingException;

import org.eclipse.jdt.annotation.Checks;

/**
 * Concurrency is bean-managed, so the container does not serialise calls; the methods that touch
 * the shared Future list are synchronized themselves, and the timer reconfiguration locks on the
 * class object.
 */
@Singleton
@ConcurrencyManagement( ConcurrencyManagementType.BEAN )
@Local( { RebuildAllHostLocal.class } )
@LocalBean
@EJBs( value = {
    @EJB( name = RebuildAllHost.GLOBAL_JNDI_NAME, beanInterface = RebuildAllHost.class ),
    @EJB( name = "java:global/exam/RebuildAllHostLocal", beanInterface = RebuildAllHostLocal.class ) } )
public class RebuildAllHost implements RebuildAllHostLocal {

	// Name under which the bean registers itself in the @EJBs annotation on the class, next to the
	// name for the local interface.
	public static final String GLOBAL_JNDI_NAME = "java:global/exam/RebuildAllHost";
	private static final ExamLogger LOGGER = ExamLogger.getLogger( RebuildAllHost.class );

	// Milliseconds in one day, 86,400,000, which fits in an int; doRebuildAll uses it to split a
	// duration into whole days plus a remainder.
	private static final int MS_PER_DAY = 24 * 60 * 60 * 1000;
	// Static and backed by a ConcurrentHashMap, so init can add to it while asynchronous workers
	// read it; doRebuildAll skips every model found here.
	private static final Set< String > IGNORED_MODEL_IDS = Collections.newSetFromMap( new ConcurrentHashMap< String, Boolean >() );

	// Zero means the value has not been read yet; getMaxNumConcurrentRebuildAllTasks then loads it
	// from the system property on the next call.
	private short maxNumConcurrentRebuildAllTasks = 0;
	// Last cap that was logged, so a change of the cap is logged once and not on every worker
	// start.
	private short lastMaxNumConcurrentRebuildAllTasks = 0;
	// Futures of started doRebuildAll workers. The LinkedList is not thread-safe, so it is only
	// used inside the synchronized startRebuildAllThread and getNumRunningRebuildAllThreads.
	private final Collection< Future< Void > > concurrentRebuildAllTasks = new LinkedList<>();

	@EJB
	private GeneratorSessionCacheLocal generatorSessionCache;
	@EJB
	private GeneratorConfigurationCache generatorConfigurationCache;

	@EJB( lookup = "java:global/exam/ModelAPILocal" )
	private ModelAPILocal modelAPI;
	@EJB( lookup = "java:global/exam/VersionConfigAPILocal" )
	private VersionConfigAPILocal versionConfigAPI;
	@EJB( lookup = "java:global/exam/GeneratorModelAPILocal" )
	private GeneratorModelAPILocal generatorModelAPI;
	@EJB( lookup = "java:global/exam/EntityManagerFactoryInitializerLocal" )
	private EntityManagerFactoryInitializerLocal entityManagerFactoryInitializer;

	@Resource
	private SessionContext sessionContext;

	@Override
	public long getCurrentRebuildAllSchedulerInterval() {
		// Each timer is created with its interval as info, so the first timer found gives the
		// active interval; updateRebuildAllSchedulerInterval creates no timer for an interval of
		// zero or below, in which case this returns -1.
		Collection< Timer > timers = getSessionContext().getTimerService().getTimers();
		for ( Timer timer : timers ) {
			return ( Long ) timer.getInfo();
		}
		return -1L; // No scheduler timer active
	}

	@Override
	public synchronized int getNumRunningRebuildAllThreads() {
		int result = 0;
		for ( Iterator< Future< Void > > it = this.concurrentRebuildAllTasks.iterator(); it.hasNext(); ) {
			final Future< Void > future = it.next();
			if ( !future.isDone() ) {
				++result;
			}
		}
		return result;
	}

	@Override
	public short getMaxNumConcurrentRebuildAllTasks() {
		// Lazy load: the system property is read with a default of 9 and validated to the range 1
		// through Short.MAX_VALUE, and the result is kept until the field is set back to zero.
		if ( this.maxNumConcurrentRebuildAllTasks == 0 ) {
			this.maxNumConcurrentRebuildAllTasks = PropertyUtil.getSystemProperty( "de.vw.exam.server.generator.base.maxNumConcurrentRebuildAllTasks",
					( short ) 9, LOGGER, LogCode.ERR_REBUILD_ALL_HOST_MAX_NUM_CONCURRENT_REBUILD_ALL_TASKS,
					new ComparableValidator< Short >( "de.vw.exam.server.generator.base.maxNumConcurrentRebuildAllTasks",
							Arrays.asList(
									new Range< Short >( Short.valueOf( ( short ) 1 ), true,
											Short.valueOf( Short.MAX_VALUE ), true ) ) ) );
		}
		return this.maxNumConcurrentRebuildAllTasks;
	}

	@Override
	public void setMaxNumConcurrentRebuildAllTasks( short maxNumRebuildAll ) {
		// The value is stored without validation. Zero makes the next getter call reload the
		// property; a negative value means the size check in startRebuildAllThread is never met,
		// so no new worker is started.
		this.maxNumConcurrentRebuildAllTasks = maxNumRebuildAll;
	}

	@Override
	@TransactionAttribute( TransactionAttributeType.REQUIRES_NEW )
	public void updateRebuildAllSchedulerInterval( Long currentInterval ) {
		// The timer passes its own interval in, while init passes null. A null argument never
		// equals the configured value, so init always rebuilds the timer.
		Long configuredInterval;
		try {
			configuredInterval = getGeneratorRebuildAllSchedulerInterval();
		} catch ( IllegalArgumentException e ) {
			LOGGER.error( LogCode.ERR_REBUILD_ALL_HOST_REBUILD_ALL_SCHEDULER_INTERVAL, e, "Not using System Property %s", "de.vw.exam.server.generator.base.rebuildAllSchedulerInterval" );
			configuredInterval = 5000L;
		}
		if ( !configuredInterval.equals( currentInterval ) ) {
			// Locking on the class object keeps concurrent timeouts from cancelling and creating
			// timers at the same time, which could otherwise leave two interval timers running.
			synchronized ( getClass() ) {
				LOGGER.debug( LogCode.DBG, "Cancelling RebuildAll scheduling timer" );
				Collection< Timer > timers = getSessionContext().getTimerService().getTimers();
				// All existing timers are cancelled, not just one, so at most one timer remains
				// after the new one is created. A timer that expired or disappeared in the
				// meantime is skipped.
				for ( Timer timer : timers ) {
					Long oldInterval = ( Long ) timer.getInfo();
					try {
						timer.cancel();
						LOGGER.debug( LogCode.DBG, "Cancelling RebuildAll Scheduler timer with interval %d.", oldInterval );
					} catch ( IllegalStateException e ) {
						// Ignore - timer already expired
					} catch ( NoSuchObjectLocalException e ) {
						// Ignore - timer no longer exists
					}
				}
				long interval;
				try {
					// The interval is read again inside the lock, so the timer that gets created
					// uses the value current at that moment and not the one compared before
					// locking.
					interval = getGeneratorRebuildAllSchedulerInterval();
				} catch ( IllegalArgumentException e ) {
					LOGGER.error( LogCode.ERR_REBUILD_ALL_HOST_REBUILD_ALL_SCHEDULER_INTERVAL, e, "Not using System Property %s", "de.vw.exam.server.generator.base.rebuildAllSchedulerInterval" );
					interval = 5000L;
				}
				// Only a positive interval creates a timer: the first run is after 100 ms, then
				// every interval ms. The timer is non-persistent and carries the interval as info.
				// For example, a property of 0 leaves no timer, and
				// getCurrentRebuildAllSchedulerInterval then returns -1.
				if ( interval > 0 ) {
					getSessionContext().getTimerService().createIntervalTimer( 100L, interval, new TimerConfig( interval, false ) );
				}
				LOGGER.info( LogCode.INFO_REBUILD_ALL_HOST_SCHEDULING, "RebuildAll Scheduler %s.", ( interval < 0L ? "switched off" : "interval set to " + String.valueOf( interval ) ) );
			}
		}
	}

	@Override
	@ExamInterceptors( GeneratorCreateCurrentEntityManagerInterceptor.class )
	public void startRebuildAllForModelConfigsByName( String modelID, Collection< String > versionConfigNames, Collection< Short > subGeneratorIDs, RebuildAllMode rebuildAllMode, Calendar scheduleTime ) {
		// Names are resolved to ids within the current caller session of the model.
		final Map< String, Long > versionConfigIDs = getVersionConfigAPI().findVersionConfigIdsByNames(
				CallerContext.getCurrentSessionIdWithModel(), versionConfigNames );
		// The check compares counts: if the map holds fewer entries than there were names, at
		// least one name was not resolved. The missing names are found by removing every resolved
		// key from a copy of the input.
		if ( versionConfigIDs.size() < versionConfigNames.size() ) {
			final List< String > invalidNames = new ArrayList<>( versionConfigNames );
			invalidNames.removeAll( versionConfigIDs.keySet() );
			throw new IllegalArgumentException(
					"Could not find the follwing ModelConfigurations in model " + modelID + ":"
							+ invalidNames.toString() );
		}
		startRebuildAllForModelConfigs( modelID, versionConfigIDs.values(), subGeneratorIDs, rebuildAllMode, scheduleTime );
	}

	@Override
	@ExamInterceptors( GeneratorCreateCurrentEntityManagerInterceptor.class )
	public void startRebuildAllForModelConfigs( final String modelID, Collection< Long > versionConfigIDs, Collection< Short > subGeneratorIDs, RebuildAllMode rebuildAllMode, Calendar scheduleTime ) {
		// Up to 10 attempts per configuration. Tries 1 to 9 retry after an optimistic-lock
		// conflict; on the tenth, or on any other exception, the exception propagates and later
		// configurations are not processed.
		int maxTries = 10;
		for ( Long versionConfigID : versionConfigIDs ) {
			for ( int tries = 1; tries <= maxTries; ++tries ) {
				try {
					// Each configuration goes through the business object so its REQUIRES_NEW
					// transaction applies. Configurations handled before a failure stay committed,
					// and a retry repeats only the failing one. The first argument passed is the
					// current caller session id, not modelID.
					getSessionContext().getBusinessObject( getClass() ).startRebuildAllForModelConfig(
							CallerContext.getCurrentSessionIdWithModel(), versionConfigID, subGeneratorIDs, rebuildAllMode, scheduleTime );
					break;
				} catch ( Exception e ) {
					if ( OptimisticLockingUtil.isCausedByOptimisticLock( e ) && tries < maxTries ) {
						LOGGER.info( LogCode.BASE_REBUILD_ALL_HOST, "Could not update RebuildAll Tasks for VersionConfig with id '" + versionConfigID + "' due to concurrent access. Try again (" + tries + "/" + maxTries + ")." );
						continue;
					} else {
						throw e;
					}
				}
			}
		}
	}

	@TransactionAttribute( TransactionAttributeType.REQUIRES_NEW )
	@ExamInterceptors( GeneratorCreateCurrentEntityManagerInterceptor.class )
	public void startRebuildAllForModelConfig( String modelID, Long versionConfigID, Collection< Short > subGeneratorIDs, RebuildAllMode rebuildAllMode, Calendar scheduleTime ) {
		final XmVersionConfigPO versionConfig = getVersionConfigAPI().getVersionConfig( modelID, versionConfigID );
		// The input is copied so the caller's collection is not changed by the filtering below.
		Collection< Short > actualSubGeneratorIDs = new ArrayList<>( subGeneratorIDs );
		// A release configuration only takes the Python code generator. For example, a request for
		// {Python, X} becomes {Python}, while a request for {X} becomes empty and nothing is
		// enqueued.
		if ( versionConfig.getConfigKind() == VersionConfigKind.RELEASE_CONFIG ) {
			actualSubGeneratorIDs.retainAll( Collections.singleton( StandardSubGeneratorId.PYTHON_CODE_GENERATOR.getShortValue() ) );
		}
		// A null value in this map means no state exists yet for that task id; a non-null value is
		// the existing persisted state.
		final Map< IdSubGenerator, XmSubGeneratorStatePO > rebuildAllTaskIdsAndExistingSubGeneratorStatePOs = getGeneratorConfigurationCache().getRebuildAllTaskIdsAndExistingSubGeneratorStatePOs(
				versionConfigID, actualSubGeneratorIDs, rebuildAllMode );
		LOGGER.info( LogCode.INFO_REBUILD_ALL_HOST_ENQUEUING,
				"Enqueuing RebuildAll-Tasks for ModelConfiguration with ID %1$d on Model %2$s at %3$tD %3$tT in RebuildAll mode %4$s.",
				versionConfigID, modelID, scheduleTime, rebuildAllMode.getName() );
		// scheduleTime must not be null, because its milliseconds become the schedule of every
		// task. New states are created directly as ENQUEUED; existing states get the new schedule
		// and then the start transition.
		for ( Map.Entry< IdSubGenerator, XmSubGeneratorStatePO > entry : rebuildAllTaskIdsAndExistingSubGeneratorStatePOs.entrySet() ) {
			XmSubGeneratorStatePO xmSubGeneratorStatePO = entry.getValue();
			if ( xmSubGeneratorStatePO == null ) {
				xmSubGeneratorStatePO = getGeneratorModelAPI().createGeneratorSubConfiguration(
						Checks.requireNonNull( CallerContext.getCurrentSessionIdWithModel() ),
						entry.getKey(),
						RebuildAllState.ENQUEUED,
						scheduleTime.getTimeInMillis(), null );
			} else {
				xmSubGeneratorStatePO.setSchedule( scheduleTime.getTimeInMillis() );
				RebuildAllStateTransition.towardsStart( xmSubGeneratorStatePO );
			}
		}
	}

	@Override
	@TransactionAttribute( TransactionAttributeType.REQUIRES_NEW )
	@ExamInterceptors( GeneratorCreateCurrentEntityManagerInterceptor.class )
	public void abortRebuildAll( String modelID, Collection< Short > subGeneratorIDs ) {
		// No picker kinds are passed for filtering, so the abort transition applies to every state
		// of the listed sub-generators in the model.
		applyRebuildAllStateTransitionsToWholeModel( modelID, subGeneratorIDs, RebuildAllStateTransition.TOWARDS_ABORT, null );
	}

	@Override
	@TransactionAttribute( TransactionAttributeType.REQUIRES_NEW )
	@ExamInterceptors( GeneratorCreateCurrentEntityManagerInterceptor.class )
	public void prepareRebuildAllForWholeModel( String modelID, Collection< Short > subGeneratorIDs, RebuildAllMode rebuildAllMode ) {
		// AVOID_BASELINES leaves states whose version picker is of a baseline kind untouched, and
		// FORCE_ALL transitions them all. There is no default branch, so any other mode changes
		// nothing.
		switch ( rebuildAllMode ) {
		case AVOID_BASELINES:
			applyRebuildAllStateTransitionsToWholeModel( modelID, subGeneratorIDs, RebuildAllStateTransition.TOWARDS_REBUILD_WHOLE_MODEL, VersionPickerKindUtil.BASELINE_TYPES );
			break;
		case FORCE_ALL:
			applyRebuildAllStateTransitionsToWholeModel( modelID, subGeneratorIDs, RebuildAllStateTransition.TOWARDS_REBUILD_WHOLE_MODEL, null );
			break;
		}
	}

	@TransactionAttribute( TransactionAttributeType.REQUIRED )
	@ExamInterceptors( GeneratorCreateCurrentEntityManagerInterceptor.class )
	public Set< Long > getRequiredRebuildAlls( String modelId, Set< Long > versionConfigPOIds ) {
		Set< Long > result = new HashSet<>();
		Collection< Short > deployedSubGeneratorIDs;
		try {
			// The set of deployed sub-generators is looked up in JNDI. A lookup failure turns into
			// a RuntimeException, and an empty set returns an empty result without querying any
			// configuration.
			deployedSubGeneratorIDs = getGeneratorConfigurationCache().getDeployedSubGeneratorIDs();
		} catch ( NamingException e ) {
			throw new RuntimeException( "Internal error searching deployed SubGenerators in JNDI", e );
		}
		if ( deployedSubGeneratorIDs.isEmpty() ) {
			return result;
		}
		// A configuration counts as requiring a RebuildAll as soon as one of its tasks for a
		// deployed sub-generator is in a required state; the break skips its remaining tasks. The
		// modelId parameter is not used in this method.
		for ( Long versionConfigPOId : versionConfigPOIds ) {
			Map< IdSubGenerator, RebuildAllState > rebuildAllTaskIds = this.generatorConfigurationCache.getRebuildAllTaskIdsAndRebuildAllStates( versionConfigPOId, deployedSubGeneratorIDs );
			for ( Iterator< Map.Entry< IdSubGenerator, RebuildAllState > > iterator = rebuildAllTaskIds.entrySet().iterator(); iterator.hasNext(); ) {
				final Map.Entry< IdSubGenerator, RebuildAllState > entry = iterator.next();
				if ( RebuildAllStateUtil.REBUILD_ALL_REQUIRED_STATES.contains( entry.getValue() ) ) {
					result.add( versionConfigPOId );
					break;
				}
			}
		}
		return result;
	}

	@Override
	@ExamInterceptors( GeneratorCreateCurrentEntityManagerInterceptor.class )
	public Set< ModelConfigRebuildAllInfo > getScheduledRebuildAlls( String modelId ) {
		// Reports each configuration and sub-generator pair with its tasks in a scheduled or
		// active state, aggregated by getModelConfigurationsWithRebuildAllTasksInStates.
		return getModelConfigurationsWithRebuildAllTasksInStates( modelId,
				RebuildAllStateUtil.REBUILD_ALL_SCHEDULED_OR_ACTIVE_STATES );
	}

	@TransactionAttribute( TransactionAttributeType.REQUIRES_NEW )
	@ExamInterceptors( GeneratorCreateCurrentEntityManagerInterceptor.class )
	public void resetSubGeneratorRebuildAllStateImmediate( String modelID ) {
		final String sessionID = getGeneratorSessionCache().getSessionId( modelID );
		// init calls this before creating the timer, so every task still marked as executing is
		// turned back into REQUIRED and is no longer counted as running.
		List< XmSubGeneratorStatePO > generatorSubConfigurations = getGeneratorModelAPI().getSubGeneratorStatePOIDsByRebuildAllStates( sessionID, RebuildAllStateUtil.REBUILD_ALL_EXECUTING_STATES );
		for ( XmSubGeneratorStatePO xmGeneratorSubConfigurationPO : generatorSubConfigurations ) {
			xmGeneratorSubConfigurationPO.setRebuildAllStatus( RebuildAllState.REQUIRED );
		}
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public void deleteOrphanedSubGeneratorStates( String modelId ) {
		try {
			final Collection< Short > subGeneratorIDs = getGeneratorConfigurationCache().getDeployedSubGeneratorIDs();
			final String sessionId = getGeneratorSessionCache().getSessionId( modelId );
			getGeneratorModelAPI().deleteOrphanedSubGeneratorConfigurations(sessionId, subGeneratorIDs);
		} catch ( NamingException e ) {
			throw new RuntimeException( "Internal error searching deployed SubGenerators in JNDI", e );
		}
	}

	@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
	public void init() {
		LOGGER.info( LogCode.INFO_REBUILD_ALL_HOST_INIT, "EXAM Generator initializing RebuildAllHost..." );
		// For each model, orphaned states are deleted first and executing states are reset
		// afterwards in a separate transaction, so a failing reset does not undo the deletion.
		for ( String modelId : getGeneratorSessionCache().getAllModelIDs() ) {
			try {
				deleteOrphanedSubGeneratorStates( modelId );
				getSessionContext().getBusinessObject( getClass() ).resetSubGeneratorRebuildAllStateImmediate( modelId );
			} catch ( EJBException | LoginException | InvalidUserException | IncompatibleSchemaVersionException e ) {
				// An EJBException whose cause is not a LoginException is logged and rethrown,
				// which ends init before the timer is set up. Login failures put the model in the
				// ignored set, and the loop continues with the next model.
				if ( ( e instanceof EJBException ) && !( e.getCause() instanceof LoginException ) ) {
					LOGGER.error( LogCode.WARN_GENERATOR_LIFECYCLE_CONTROLLER_LOGIN, e, "Uncaught severe EJBException for model %s.", modelId );
					throw e;
				}
				getIgnoredModels().add( modelId );
				LOGGER.warn( LogCode.WARN_GENERATOR_LIFECYCLE_CONTROLLER_LOGIN, e, "Error resetting RebuildAll state of Subgenerators in model %s. Could not login to model.", modelId );
			} catch ( RuntimeException e ) {
				LOGGER.warn( LogCode.WARN_GENERATOR_LIFECYCLE_CONTROLLER_START_GENERATORS, e, "Error starting Generator for all models" );
			}
		}
		// Passing null always rebuilds the timer, so scheduling starts only after every model has
		// been prepared.
		updateRebuildAllSchedulerInterval( null );
	}

	@PreDestroy
	public void deinit() {
		LOGGER.info( LogCode.INFO_REBUILD_ALL_HOST_DEINIT, "EXAM Generator deinitializing RebuildAllHost..." );
		// Every model gets the abort transition for all deployed sub-generators. A JNDI failure is
		// logged per model, so the remaining models are still handled.
		for ( String modelId : getGeneratorSessionCache().getAllModelIDs() ) {
			try {
				abortRebuildAll( modelId, getGeneratorConfigurationCache().getDeployedSubGeneratorIDs() );
			} catch ( NamingException e ) {
				LOGGER.error( LogCode.ERR_GENERATOR_LIFECYCLE_CONTROLLER_INTERMAL, e, "Error retrieving deployed SubGenerators from JNDI." );
			}
		}
		LOGGER.info( LogCode.INFO_REBUILD_ALL_HOST_DEINIT, "EXAM Generator deinitialization of RebuildAllHost initiated." );
	}

	@TransactionAttribute( TransactionAttributeType.NOT_SUPPORTED )
	@Timeout
	public void timeoutCallback( Timer timer ) {
		try {
			// The interval the timer carries is used to detect a changed property in the call
			// below.
			Long currentInterval = ( Long ) timer.getInfo();
			// A worker is started first, if below the cap, and only then is the timer checked
			// against the configured interval.
			startRebuildAllThread();
			getSessionContext().getBusinessObject( getClass() ).updateRebuildAllSchedulerInterval( currentInterval );
		} catch ( NoSuchObjectLocalException e ) {
			return;
		} catch ( RuntimeException e ) {
			LOGGER.error( LogCode.ERR_REBUILD_ALL_HOST_INTERNAL, e, "Internal error in %s", getClass().getSimpleName() );
		}
	}

	@Asynchronous
	@TransactionAttribute( TransactionAttributeType.NOT_SUPPORTED )
	@ExamInterceptors( LogActivityInterceptor.class )
	public Future< Void > doRebuildAll() {
		boolean found;
		do {
			// Each round works on a shuffled copy of the model ids, so concurrent workers visit
			// the models in different orders and no model is always served first.
			List< String > allModelIDs = new ArrayList<>( getGeneratorSessionCache().getAllModelIDs() );
			CollectionUtil.shuffleList( allModelIDs );
			found = false;
			for ( String modelId : allModelIDs ) {
				if ( getIgnoredModels().contains( modelId ) ) {
					continue;
				}
				String sessionId = getGeneratorSessionCache().getSessionId( modelId );
				// Atomically claims the next enqueued task of the model for processing, passing
				// the current time; null means nothing was claimed for this model.
				IdSubGenerator rebuildAllTask = getGeneratorModelAPI().setNextEnqueuedSubGeneratorStatePOToProcessing( sessionId, System.currentTimeMillis() );
				if ( rebuildAllTask != null ) {
					// Before running the claimed task, the worker asks for one more worker, so the
					// pool grows up to the cap while there is work.
					startRebuildAllThread();
					// Runs synchronously through the business object so the task gets its own
					// REQUIRES_NEW transaction; this worker waits for it before moving to the next
					// model.
					getSessionContext().getBusinessObject( getClass() ).doRebuildAll( modelId, rebuildAllTask );
					found = true;
				}
			}
		} while ( found );
		return null;
	}

	@TransactionAttribute( TransactionAttributeType.REQUIRES_NEW )
	@ExamInterceptors( GeneratorCreateCurrentEntityManagerInterceptor.class )
	public void doRebuildAll( String modelId, IdSubGenerator rebuildAllTask ) {
		// Fallback name used in the log messages when the sub-generator lookup below fails before
		// the real name is known.
		String subGeneratorName = "with ID " + rebuildAllTask.getSubGeneratorID();//$NON-NLS-1$
		boolean rebuildAllSuccessful = false;
		long startTime = System.currentTimeMillis();
		try {
			try {
				ISubGenerator subGenerator = null;
				try {
					subGenerator = getGeneratorConfigurationCache().getDeployedSubGenerator( rebuildAllTask.getSubGeneratorID() );
				} catch ( NamingException e ) {
					throw new RuntimeException( "Internal error searching deployed SubGenerators in JNDI", e );
				}
				// A null lookup means no deployed sub-generator has this id. The
				// IllegalStateException is caught by the outer catch, so the worker only logs it.
				if ( subGenerator == null ) {
					// SubGeneratorStatePO refers to a SubGenerator that is not deployed. Orphaned SubGeneratorStatePOs
					// are deleted when the RebuildAllHost is initialized.
					throw new IllegalStateException( String.format(
						"Error in RebuildAll: SubGenerator mit ID=%d existiert nicht.", rebuildAllTask.getSubGeneratorID() ) );
				}
				subGeneratorName = subGenerator.getName();
				LOGGER.info( LogCode.INFO_REBUILD_ALL_HOST_PROCESSING, "Starting RebuildAll Task for SubGenerator %s on Model %s, ModelConfig or VersionPicker ID %d and scope %s.", subGeneratorName, modelId, IdUtil.asPO( rebuildAllTask.getConfigOrPickerId() ), rebuildAllTask.getActionScope().getName() );
				// Change log entries and missions are cancelled in their own transaction, which
				// commits before the rebuild and is not undone if the rebuild rolls back.
				getSessionContext().getBusinessObject( getClass() ).cancelChangeLogEntriesAndMissionsImmediate( CallerContext.getCurrentSessionIdWithModel(), rebuildAllTask, subGenerator );
				try {
					subGenerator.rebuildAll( rebuildAllTask );
					rebuildAllSuccessful = true;
				} catch ( AbortException e ) {
					LOGGER.warn( LogCode.WARN_REBUILD_ALL_HOST_ABORT, "Rebuild All for SubGenerator %s on Model %s, ModelConfig or VersionPicker ID %d and scope %s aborted.", subGeneratorName, modelId, IdUtil.asPO( rebuildAllTask.getConfigOrPickerId() ), rebuildAllTask.getActionScope().getName() );
					// An abort rolls back only this task's transaction; the flag stays false, so
					// the end state is recorded as not successful.
					getSessionContext().setRollbackOnly();
				}
			} finally {
				// Runs in its own transaction in this finally block, so the end state is written
				// even when the task transaction rolls back or the rebuild throws.
				getSessionContext().getBusinessObject( getClass() ).setSubGeneratorStatePORebuildAllEndState( modelId, rebuildAllTask, rebuildAllSuccessful );
			}
		} catch ( RuntimeException e ) {
			LOGGER.error( LogCode.ERR_REBUILD_ALL_HOST_INTERNAL, e, "Internal Error in Rebuild All for SubGenerator %s on Model %s, ModelConfig or VersionPicker ID %d and scope %s.", subGeneratorName, modelId, IdUtil.asPO( rebuildAllTask.getConfigOrPickerId() ), rebuildAllTask.getActionScope().getName() );
			return;
		} finally {
			// A GMT calendar set to the duration prints its remainder as a time of day. For
			// example, 90,061,001 ms gives 90,061,001 / 86,400,000 = 1 day, and the calendar shows
			// 01:01:01,001.
			long duration = System.currentTimeMillis() - startTime;
			Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
			cal.setTimeInMillis( duration );
			String executionResult = rebuildAllSuccessful ? "finished successfully" : "terminated early";
			LOGGER.info( LogCode.INFO_REBUILD_ALL_HOST_PROCESSING, "RebuildAll for SubGenerator %1$s on Model %2$s, ModelConfig or VersionPicker ID %3$d and scope %4$s %5$s after %6$d days and %7$tH:%7$tM:%7$tS,%7$tL h:min:s,ms.", subGeneratorName, modelId, IdUtil.asPO( rebuildAllTask.getConfigOrPickerId() ), rebuildAllTask.getActionScope().getName(), executionResult, duration / MS_PER_DAY, cal );
		}
	}

	@TransactionAttribute( TransactionAttributeType.REQUIRES_NEW )
	@ExamInterceptors( GeneratorCreateCurrentEntityManagerInterceptor.class )
	public void setSubGeneratorStatePORebuildAllEndState( String modelId, IdSubGenerator rebuildAllTaskId, boolean rebuildAllSuccessful ) throws IllegalStateException {
		// The state is loaded again in this new transaction rather than reusing an object from the
		// task transaction.
		Map< IdSubGenerator, XmSubGeneratorStatePO > xmSubGeneratorStatePOs = getGeneratorModelAPI().findSubGeneratorStatePOsById(
				CallerContext.getCurrentSessionIdWithModel(), Collections.singleton( rebuildAllTaskId ) );
		XmSubGeneratorStatePO xmSubGeneratorStatePO = xmSubGeneratorStatePOs.get( rebuildAllTaskId );
		// The assertion only runs when assertions are enabled; without them, a missing state makes
		// the switch throw a NullPointerException, which doRebuildAll logs.
		assert xmSubGeneratorStatePO != null : "xmSubGeneratorStatePO no more found for " + rebuildAllTaskId;
		RebuildAllState newRebuildAllState = null;
		// PROCESSING ends as NOT_REQUIRED on success and REQUIRED on failure. RESTARTING goes back
		// to ENQUEUED so the task is claimed again, and ABORTING ends as REQUIRED. The idle states
		// REQUIRED, NOT_REQUIRED and ENQUEUED throw, since a task being finished must not be in
		// any of them.
		switch ( xmSubGeneratorStatePO.getRebuildAllStatus() ) {
		case PROCESSING:
			newRebuildAllState = rebuildAllSuccessful ? RebuildAllState.NOT_REQUIRED : RebuildAllState.REQUIRED;
			break;
		case RESTARTING:
			newRebuildAllState = RebuildAllState.ENQUEUED;
			break;
		case ABORTING:
			newRebuildAllState = RebuildAllState.REQUIRED;
			break;
		case REQUIRED:
		case NOT_REQUIRED:
		case ENQUEUED:
			// A running RebuildAll must not be in one of these states
			throw new IllegalStateException( "Illegal RebuildAllState of running RebuildAll " + rebuildAllTaskId + ": " + xmSubGeneratorStatePO.getRebuildAllStatus().getName() );
		default:
			throw new IllegalStateException( "Unknown RebuildAllState " + xmSubGeneratorStatePO.getRebuildAllStatus() );
		}
		assert newRebuildAllState != null;
		xmSubGeneratorStatePO.setRebuildAllStatus( newRebuildAllState );
	}

	@TransactionAttribute( TransactionAttributeType.REQUIRES_NEW )
	@ExamInterceptors( GeneratorCreateCurrentEntityManagerInterceptor.class )
	public void cancelChangeLogEntriesAndMissionsImmediate( String sessionId, IdSubGenerator rebuildAllTask, ISubGenerator subGenerator ) {
		LOGGER.debug( LogCode.DBG, "Setting ChangeLogEntries and Missions obsolete for SubGenerator %s, ModelConfig- or VersionPicker-ID %d at scope %s on Model %s",
				subGenerator.getName(), IdUtil.asPO( rebuildAllTask.getConfigOrPickerId() ), rebuildAllTask.getActionScope().getName(), ModelAndSessionId.getModelNameOrNull( sessionId ) );
		// First marks the unprocessed change log entries of this task obsolete.
		getGeneratorModelAPI().setUnprocessedCLEsObsoleteForSubGenerator( sessionId, rebuildAllTask );
		// Then marks new missions obsolete for every action the sub-generator defines at this
		// scope, limited to this configuration or picker id.
		Collection< Integer > actionIDs = subGenerator.getAllActionIds( rebuildAllTask.getActionScope() );
		getGeneratorModelAPI().setNewMissionsObsolete(
				sessionId, rebuildAllTask.getSubGeneratorID(), actionIDs, Collections.singleton( IdUtil.asPO( rebuildAllTask.getConfigOrPickerId() ) ) );
	}

	private synchronized void startRebuildAllThread() {
		// The cap is read on every call, so a changed cap takes effect the next time a worker is
		// requested.
		short maxNumConcurrentTasks = getMaxNumConcurrentRebuildAllTasks();
		if ( this.lastMaxNumConcurrentRebuildAllTasks != maxNumConcurrentTasks ) {
			LOGGER.info( LogCode.INFO_REBUILD_ALL_HOST_TASKS, "Maximum number of concurrent RebuildAll-tasks set to %d.", maxNumConcurrentTasks );
			this.lastMaxNumConcurrentRebuildAllTasks = maxNumConcurrentTasks;
		}
		// Finished workers are removed first, so only unfinished ones count against the cap.
		for ( Iterator< Future< Void > > it = this.concurrentRebuildAllTasks.iterator(); it.hasNext(); ) {
			final Future< Void > future = it.next();
			if ( future.isDone() ) {
				it.remove();
			}
		}
		// At most one worker starts per call. For example, with a cap of 9 and 9 futures of which
		// 3 are done, pruning leaves 6 and one new worker starts; further workers come from
		// running workers calling this method.
		if ( this.concurrentRebuildAllTasks.size() < getMaxNumConcurrentRebuildAllTasks() ) {
			// The call goes through the business object so @Asynchronous applies and this method
			// returns at once with a Future.
			final Future< Void > future = getSessionContext().getBusinessObject( getClass() ).doRebuildAll();
			this.concurrentRebuildAllTasks.add( future );
		}
	}

	/**
	 * @return Set of ModelconfigRebuildAllInfos with the aggregated rebuildAllState
	 */
	private Set< ModelConfigRebuildAllInfo > getModelConfigurationsWithRebuildAllTasksInStates( String modelId, Collection< RebuildAllState > rebuildAllStates ) {
		// Keys and values are the same objects, which lets aggregateRebuildAllState look up an
		// equal entry and update its state in place.
		final Map< ModelConfigRebuildAllInfo, ModelConfigRebuildAllInfo > modelConfigRebuildAllInfos = new HashMap<>();
		final String sessionId = getGeneratorSessionCache().getSessionId( modelId );
		// Caches the configurations containing each picker, so a picker shared by many states is
		// resolved once per call.
		final Map< Long, Collection< Long > > versionConfigByPickerIdCache = new HashMap<>();
		// The caller context is set to this model's session before the model API is used to find
		// the non-versioned picker id.
		CallerContext.setCurrentSessionIdAndModelName( null, sessionId );
		Long defaultVersionPickerId = SpecialElementIdGetter.getNonVersionedPickerId( getModelAPI() );
		assert defaultVersionPickerId != null;
		final List< XmSubGeneratorStatePO > subGeneratorStatePOs =
				getGeneratorModelAPI().getSubGeneratorStatePOIDsByRebuildAllStates( sessionId, rebuildAllStates );
		for ( XmSubGeneratorStatePO subGeneratorStatePO : subGeneratorStatePOs ) {
			// States at configuration scope map directly to their configuration; the other scopes
			// are spread over every configuration that contains their picker.
			if ( subGeneratorStatePO.getId().getActionScope() == XmActionScope.VERSION_CONFIG ) {
				final ModelConfigRebuildAllInfo rebuildAllInfo = new ModelConfigRebuildAllInfo(
						subGeneratorStatePO.getId().getConfigOrPickerId(),
						subGeneratorStatePO.getId().getSubGeneratorID(),
						subGeneratorStatePO.getRebuildAllStatus() );
				aggregateRebuildAllState( modelConfigRebuildAllInfos, rebuildAllInfo );
			} else {
				// Determine all the referencing ModelConfigurations
				Long pickerId = IdUtil.asPO( subGeneratorStatePO.getId().getConfigOrPickerId() );
				// States on the non-versioned picker are left out of the result.
				if ( defaultVersionPickerId.equals( pickerId ) ) {
					// Ignore Model independent Missions
					continue;
				}
				Collection< Long > versionConfigIds = versionConfigByPickerIdCache.get( pickerId );
				if ( versionConfigIds == null ) {
					versionConfigIds = getVersionConfigAPI().getVersionConfigContainingPickerId( sessionId, subGeneratorStatePO.getId().getConfigOrPickerId() );
					versionConfigByPickerIdCache.put( pickerId, versionConfigIds );
				}
				for ( Long versionConfigId : versionConfigIds ) {
					final ModelConfigRebuildAllInfo rebuildAllInfo = new ModelConfigRebuildAllInfo(
							IdUtil.asVAL( versionConfigId ),
							subGeneratorStatePO.getId().getSubGeneratorID(),
							subGeneratorStatePO.getRebuildAllStatus() );
					aggregateRebuildAllState( modelConfigRebuildAllInfos, rebuildAllInfo );
				}
			}
		}
		// Returns the key set of the map, which holds one aggregated entry per equal info.
		return modelConfigRebuildAllInfos.keySet();
	}

	private void applyRebuildAllStateTransitionsToWholeModel( String modelID, Collection< Short > subGeneratorIDs, EnumMap< RebuildAllState, RebuildAllState > stateTransitions, Set< VersionPickerKind > pickerKindsToIgnore ) {
		Map< Short, Collection< XmSubGeneratorStatePO > > subGeneratorStatePOsBySubGen = getGeneratorModelAPI().findSubGeneratorStatePOsBySubGenerator(
				modelID, subGeneratorIDs );
		// scan for version picker and create version picker set
		boolean notAllPickerKinds = false;
		Set< Long > baselinePickerIds = new HashSet<>();
		// Filtering applies only when some but not all picker kinds are to be ignored. With null,
		// or a set that covers every kind, notAllPickerKinds stays false and every state is
		// transitioned.
		if ( pickerKindsToIgnore != null && ! pickerKindsToIgnore.containsAll( VersionPickerKind.VALUES ) ) {
			notAllPickerKinds = true;
			Set< Long > pickerIds = new HashSet<>();
			for ( Collection< XmSubGeneratorStatePO > xmSubGeneratorStatePOs : subGeneratorStatePOsBySubGen.values() ) {
				for ( XmSubGeneratorStatePO xmSubGeneratorStatePO : xmSubGeneratorStatePOs ) {
					// Only states at picker or element-version scope carry a picker id that needs
					// its kind looked up.
					if ( XmActionScopeUtil.PICKER_OR_ELEMENT_VERSION_SCOPE.contains(
							xmSubGeneratorStatePO.getId().getActionScope() ) ) {
						pickerIds.add( IdUtil.asPO( xmSubGeneratorStatePO.getId().getConfigOrPickerId() ) );
					}
				}
			}
			Map< Long, XmVersionPickerPO > versionPickers = getVersionConfigAPI().findVersionPickers( modelID, pickerIds );
			for ( Map.Entry< Long, XmVersionPickerPO > entry : versionPickers.entrySet() ) {
				XmVersionPickerPO value = entry.getValue();
				// A picker that was not found comes back as null and is not skipped.
				if ( value != null && pickerKindsToIgnore.contains( value.getPickerKind() ) ) {
					baselinePickerIds.add( entry.getKey() );
				}
			}
		}
		for ( Collection< XmSubGeneratorStatePO > xmSubGeneratorStatePOs : subGeneratorStatePOsBySubGen.values() ) {
			for ( XmSubGeneratorStatePO xmSubGenStatePO : xmSubGeneratorStatePOs ) {
				// A state is skipped when its id is one of the picker ids whose kind is to be
				// ignored; all other states get the transition from the given map.
				if ( notAllPickerKinds && baselinePickerIds.contains( IdUtil.asPO( xmSubGenStatePO.getId().getConfigOrPickerId() ) ) ) {
					continue;
				}
				RebuildAllStateTransition.makeTransition( stateTransitions, xmSubGenStatePO );
			}
		}
	}

	// Each accessor fails when its injected field is null, so a missing injection shows up at its
	// first use and not deeper inside a call.
	protected GeneratorConfigurationCache getGeneratorConfigurationCache() {
		return Checks.requireNonNull( this.generatorConfigurationCache );
	}

	protected GeneratorSessionCacheLocal getGeneratorSessionCache() {
		return Checks.requireNonNull( this.generatorSessionCache );
	}

	protected ModelAPILocal getModelAPI() {
		return Checks.requireNonNull( this.modelAPI );
	}

	protected GeneratorModelAPILocal getGeneratorModelAPI() {
		return Checks.requireNonNull( this.generatorModelAPI );
	}

	protected VersionConfigAPILocal getVersionConfigAPI() {
		return Checks.requireNonNull( this.versionConfigAPI );
	}

	protected SessionContext getSessionContext() {
		return Checks.requireNonNull( this.sessionContext );
	}

	// Default 5000 ms. Allowed values are zero or below, which switch scheduling off, or at least
	// 1000; values from 1 to 999 are rejected, and a rejection surfaces as the declared
	// IllegalArgumentException, which updateRebuildAllSchedulerInterval catches and replaces with
	// 5000.
	public static long getGeneratorRebuildAllSchedulerInterval() throws IllegalArgumentException {
		return PropertyUtil.getSystemProperty( "de.vw.exam.server.generator.base.rebuildAllSchedulerInterval",
				5000L, LOGGER, LogCode.ERR_REBUILD_ALL_HOST_REBUILD_ALL_SCHEDULER_INTERVAL,
				new ComparableValidator< Long >( "de.vw.exam.server.generator.base.rebuildAllSchedulerInterval",
						Range.longIncluding( Long.MIN_VALUE, 0L ),
						Range.longIncluding( 1000L, Long.MAX_VALUE ) ) );
	}

	/**
	 * @return Set of modelIds which login caused a login-exception in the init method
	 */
	public static Set< String > getIgnoredModels() {
		// Returns the shared static set itself, so additions made through it are seen by every
		// worker.
		return IGNORED_MODEL_IDS;
	}

	/**
	 * Aggregates the rebuildAllState of a SubGeneratorState for a VersionConfig
	 */
	private static void aggregateRebuildAllState(
			final Map< ModelConfigRebuildAllInfo, ModelConfigRebuildAllInfo > modelConfigRebuildAllInfos,
			final ModelConfigRebuildAllInfo modelConfigRebuildAllInfo ) {
		// The lookup relies on the info objects' equality to find an existing entry for the same
		// configuration and sub-generator.
		final ModelConfigRebuildAllInfo existingModelConfigRebuildAllInfo = modelConfigRebuildAllInfos.get( modelConfigRebuildAllInfo );
		if ( existingModelConfigRebuildAllInfo == null ) {
			modelConfigRebuildAllInfos.put( modelConfigRebuildAllInfo, modelConfigRebuildAllInfo );
		} else {
			// The lower numeric state value wins. For example, with an existing value of 3, a new
			// value of 1 replaces it and a new value of 5 leaves it unchanged.
			if ( modelConfigRebuildAllInfo.getRebuildAllState().getValue() <
					existingModelConfigRebuildAllInfo.getRebuildAllState().getValue() ) {
				existingModelConfigRebuildAllInfo.setRebuildAllState( modelConfigRebuildAllInfo.getRebuildAllState() );
			}
		}
	}

}
