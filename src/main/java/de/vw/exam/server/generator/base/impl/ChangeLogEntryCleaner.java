/*
 * Periodically deletes completed change log entries and missions from every model in the session
 * cache, driven by an EJB interval timer whose info holds its own interval in ms. init cancels any
 * existing timers and creates one from a system property. Each timeout skips ignored model IDs and
 * cleans each remaining model through the container proxy, so each clean runs in its own
 * transaction. It then re-reads the configured interval and recreates the timer only if the
 * interval changed. Per-model deletion counts build up in a shared static map, and when one
 * exceeds its configured threshold, tables and indices are rebuilt and that count resets.
 */
package de.vw.exam.server.generator.base.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.local.GeneratorModelAPILocal;
import de.vw.exam.server.generator.base.api.local.ChangeLogEntryTriggerLocal;
import de.vw.exam.server.generator.base.definitions.LogCode;
import de.vw.exam.server.generator.base.view.GeneratorSessionCacheLocal;
import de.vw.exam.server.shared.common.PropertyUtil;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.exception.IncompatibleSchemaVersionException;
import de.vw.exam.server.shared.common.exception.InvalidUserException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.util.datatypes.ComparableValidator;
import de.vw.exam.shared.common.util.datatypes.Pair;
import de.vw.exam.shared.common.util.datatypes.Range;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 * The singleton ChangeLogEntryCleaner deletes all ChangeLogEntries and
 * Missions that are completed.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@LocalBean
public class ChangeLogEntryCleaner {
	
	private static final ExamLogger LOGGER = ExamLogger.getLogger(ChangeLogEntryCleaner.class);
	
	/**
	 * Concurrent set, so it can be changed from other threads while a timeout is iterating models;
	 * it is read once per model on every timeout.
	 */
	private static final Set<String> IGNORED_MODEL_IDS = 
		Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	/**
	 * Caches for each modelID how many ChangeLogEntries and Missions have been deleted. 
	 */
	private static final Map<String, long[]> DELETED_CLES_MISSIONS = new HashMap<String, long[]>();

	@EJB(lookup="java:global/exam/GeneratorModelAPILocal")
	private GeneratorModelAPILocal generatorModelAPI;
	
	@EJB
	private GeneratorSessionCacheLocal generatorSessionCache;
	
	/**
	 * Trigger for the ChangeLogEntry processing
	 */
	@EJB
	private ChangeLogEntryTriggerLocal changeLogEntryTrigger;
	
	/**
	 * Context of the EJBs
	 */
	@Resource
	private SessionContext sessionContext;

	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public void init() {
		LOGGER.info(LogCode.INFO_CHANGE_LOG_ENTRY_CLEANER_INIT, "EXAM Generator initializing ChangeLogEntryCleaner...");
		
		// Passing null forces any surviving timers to be cancelled and a fresh one to be created
		// from the configured interval.
		updateChangeLogEntryCleanerInterval(null);
	}
	
	/**
	 * Get the current ChangeLogEntryCleaner interval.
	 * @return -1 or the current ChangeLogEntryCleaner interval
	 */
	public long getCurrentChangeLogEntryCleanerInterval() {
		// Returns the info of the first timer, which is the interval it was created with, or -1
		// when no timer exists, for example when cleaning is switched off.
		Collection<Timer> timers = sessionContext.getTimerService().getTimers();
		for (Iterator<Timer> it = timers.iterator(); it.hasNext(); ) {
			Timer timer = it.next();
			return (Long)timer.getInfo();
		}
		return -1L;
	}
	
	/**
	 * Sets the ChangeLogEntryCleaner interval to the configured value.
	 * 
	 * @param currentInterval either null, or the current interval. If the configured interval differs from the currentInterval, the
	 * timer is recreated with the configured interval.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void updateChangeLogEntryCleanerInterval(Long currentInterval) {
		long configuredInterval = getChangeLogEntryCleanerInterval();
		// Example: current 60000 and configured 60000 does nothing; configured 30000 recreates the
		// timer; null always recreates it.
		if (currentInterval == null || configuredInterval != currentInterval) {
			// With bean-managed concurrency the container does not serialize calls, so this lock
			// keeps two concurrent updates from both creating a timer.
			synchronized (getClass()) {
				LOGGER.debug(LogCode.DBG, "Cancelling %s timer", getClass().getSimpleName());
				Collection<Timer> timers = sessionContext.getTimerService().getTimers();
				for (Timer timer : timers) {
					// The info is read before cancelling because a cancelled timer can no longer
					// be queried.
					Long oldInterval = (Long)timer.getInfo();
					// A concurrent update or expiry may already have cancelled this timer between
					// getTimers and cancel; both cases are harmless and ignored.
					try {
						timer.cancel();
						LOGGER.debug(LogCode.DBG, "Cancelling %s timer with interval %d.", getClass().getSimpleName(), oldInterval);
					} catch (IllegalStateException e) {
						// Timer has been canceled
					} catch (NoSuchObjectLocalException e) {
						// Timer has been canceled and already deleted
					}
				}
				// The validator admits only values of -1 or less, or 3000 and more, so a negative
				// value leaves no timer and switches cleaning off.
				if (configuredInterval > 1L) {
					// Create a new timer
					TimerConfig timerConfig = new TimerConfig(configuredInterval, false);
					// Non-persistent timer that first fires after 3 s and then every
					// configuredInterval ms; the interval is stored as info so later timeouts can
					// compare it with the configuration.
					sessionContext.getTimerService().createIntervalTimer(3000L, configuredInterval, timerConfig);
				}
				LOGGER.info(LogCode.INFO_CHANGE_LOG_ENTRY_CLEANER_SET_CLEC_INTERVAL, "%s %s.",
						getClass().getSimpleName(), (configuredInterval < 0) ? "switched off" : "interval set to " + configuredInterval);
			}
		}
	}
	
	/**
	 * Milliseconds until the first timer's next expiry, or -1 when no timer exists.
	 */
	public long getTimeRemaining() {
		Collection<Timer> timers = sessionContext.getTimerService().getTimers();
		if (timers.isEmpty()) {
			return -1L;
		} else {
			return timers.iterator().next().getTimeRemaining();
		}
	}
	
	/**
	 * All models that are not ignored are searched for completed ChangeLogEntries
	 * and Missions. These are deleted. Then the timer interval is updated, if the
	 * configured interval has changed.
	 *
	 * @param timer the expired timer, carrying the current interval as info
	 */
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	@Timeout
	public void timeoutCallback(Timer timer) {
		try {
			// Passed on at the end so the timer is recreated only when the configured interval
			// differs from the one this timer was created with.
			Long currentInterval = (Long)timer.getInfo();
			LOGGER.debug(LogCode.DBG, "%s ChangeLogEntryCleaner removes completed ChangeLogEntries and Missions.",
					getClass().getSimpleName());
			Collection<String> modelIDs = generatorSessionCache.getAllModelIDs();
			for (String modelID : modelIDs) {
				// The per-model catch logs a failure and continues, so one broken model does not
				// stop the others from being cleaned.
				try {
					if (IGNORED_MODEL_IDS.contains(modelID)) {
						LOGGER.debug(LogCode.DBG, "%s ignores model with ID %s.",
								getClass().getSimpleName(), modelID);
					} else {
						// Calling through the business object rather than this makes the container
						// apply the REQUIRES_NEW transaction and the interceptor; a plain
						// self-call would bypass both.
						ChangeLogEntryCleaner changeLogEntryCleaner =
								sessionContext.getBusinessObject(getClass());
						changeLogEntryCleaner.cleanChangeLogEntriesForModel(modelID);
					}					
				} catch (RuntimeException e) {
					LOGGER.error(LogCode.ERR_CHANGE_LOG_ENTRY_CLEANER_INTERNAL, e,
							"Internal error in %s cleaning model %s", getClass().getSimpleName(), modelID);
				}
			}
			ChangeLogEntryCleaner changeLogEntryCleaner =
					sessionContext.getBusinessObject(getClass());
			// Also called through the proxy so the interval update gets its own new transaction;
			// it runs even when some models failed.
			changeLogEntryCleaner.updateChangeLogEntryCleanerInterval(currentInterval);
		} catch (NoSuchObjectLocalException e) {
			// The bean is no longer available; ignored
		} catch (RuntimeException e) {
			LOGGER.error(LogCode.ERR_CHANGE_LOG_ENTRY_CLEANER_INTERNAL, e, "Internal error in %s",
					getClass().getSimpleName());
		}
	}
	
	/**
	 * Deletes the completed ChangeLogEntries and Missions from the <code>modelId</code>.
	 * Tables and indices are rebuilt, if there have been enough deletions since the last rebuild.
	 * 
	 * @param modelId the model to clean
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@ExamInterceptors(GeneratorCreateCurrentEntityManagerInterceptor.class)
	public void cleanChangeLogEntriesForModel(String modelId) {
		// Each login failure is logged as a warning and the model is skipped without deleting
		// anything; nothing propagates to the timeout loop.
		String sessionId;
		try {
			sessionId = generatorSessionCache.getSessionId(modelId);
		} catch (InvalidUserException e) {
			LOGGER.warn(LogCode.WARN_CHANGE_LOG_ENTRY_CLEANER_LOGIN, 
					"%s could not login to model \"%s\". %s Completed ChangeLogEntries and Missions could not be deleted.",
					getClass().getSimpleName(), modelId, e.getMessage());
			return;
		} catch (IncompatibleSchemaVersionException e) {
			LOGGER.warn(LogCode.WARN_CHANGE_LOG_ENTRY_CLEANER_LOGIN, 
					"%s could not login to model \"%s\". %s Completed ChangeLogEntries and Missions could not be deleted.",
					getClass().getSimpleName(), modelId, e.getMessage());
			return;
		} catch (RuntimeException e) {
			LOGGER.warn(LogCode.WARN_CHANGE_LOG_ENTRY_CLEANER_LOGIN, e, 
					"%s could not login to model \"%s\". Completed ChangeLogEntries and Missions could not be deleted.",
					getClass().getSimpleName(), modelId);
			return;
		}
		// The first value of the pair is used as the count of deleted change log entries, the
		// second as deleted missions.
		Pair<Integer,Integer> counters = generatorModelAPI.deleteCompletedMissionsAndCLEs(sessionId);
		int deletedCLEs = counters.getT1();
		int deletedMissions = counters.getT2();
		
		decideToRebuildTablesAndIndices(sessionId, modelId, deletedCLEs, deletedMissions);
	}
	
	/**
	 * Adds this run's deletions to the model's running totals and asks for a rebuild of only the
	 * table kinds whose total passed its threshold.
	 */
	private void decideToRebuildTablesAndIndices(String sessionId, String modelId, int deletedCLEs, int deletedMissions) {
		long clesUntilRebuild = getNumChangeLogEntriesUntilRebuild();
		long missionsUntilRebuild = getNumMissionsUntilRebuild();
		
		boolean rebuildCLEs = false;
		boolean rebuildMissions = false;
		// The map is a plain HashMap shared by all cleanings, so this lock guards both the
		// lookup-or-insert and the counter updates against lost increments.
		synchronized (DELETED_CLES_MISSIONS) {
			long[] newValues = new long[2];
			// putIfAbsent returns null on first insertion, and then the freshly stored array is
			// used; index 0 counts change log entries, index 1 missions.
			long[] values = DELETED_CLES_MISSIONS.putIfAbsent(modelId, newValues);
			if (values == null) {
				values = newValues;
			}
			values[0] += deletedCLEs;
			values[1] += deletedMissions;
			// Example: threshold 50000, previous total 49000, 2000 deleted now gives 51000, so a
			// rebuild is requested and the count resets to 0, dropping the excess 1000; a total of
			// exactly 50000 does not rebuild.
			if (values[0] > clesUntilRebuild) {
				rebuildCLEs = true;
				values[0] = 0;
			}
			if (values[1] > missionsUntilRebuild) {
				rebuildMissions = true;
				values[1] = 0;
			}
		}
		
		// The rebuild runs outside the lock so counting for other models is not blocked while
		// tables are rebuilt.
		if (rebuildCLEs || rebuildMissions) {
			generatorModelAPI.rebuildTablesAndIndices(sessionId, rebuildCLEs, rebuildMissions);
		}
	}
	
	/**
	 * Get the ChangeLogEntryCleanerInterval currently configured.
	 * @return The ChangeLogEntryCleanerInterval currently configured.
	 */
	public static long getChangeLogEntryCleanerInterval() {
		// Default 60000 ms; values from 0 to 2999 fall outside both allowed ranges.
		final String propertyKey = "de.vw.exam.server.generator.base.changeLogEntryCleanerInterval";
        return PropertyUtil.getSystemProperty(propertyKey, 60000L, LOGGER, LogCode.ERR_CHANGE_LOG_ENTRY_CLEANER_INTERVAL,
				new ComparableValidator(propertyKey, new Range[] { Range.longIncluding(Long.MIN_VALUE, -1), Range.longIncluding(3000, Long.MAX_VALUE) })
				);
	}
	
	public static long getNumChangeLogEntriesUntilRebuild() {
		// Default 50000 deletions, with at least 1000 allowed.
		final String propertyKey = "de.vw.exam.server.generator.base.numChangeLogEntriesUntilRebuild";
        return PropertyUtil.getSystemProperty(propertyKey, 50000L, LOGGER, LogCode.ERR_NUM_CHANGE_LOG_ENTRIES_UNTIL_REBUILD,
				new ComparableValidator(propertyKey, new Range[] { Range.longIncluding(1000, Long.MAX_VALUE) })
				);
	}
	
	public static long getNumMissionsUntilRebuild() {
		// Default 100000 deletions, with at least 1000 allowed.
		final String propertyKey = "de.vw.exam.server.generator.base.numMissionsUntilRebuild";
        return PropertyUtil.getSystemProperty(propertyKey, 100000L, LOGGER, LogCode.ERR_NUM_MISSIONS_UNTIL_REBUILD,
				new ComparableValidator(propertyKey, new Range[] { Range.longIncluding(1000, Long.MAX_VALUE) })
				);
	}
	/**
	 * Returns the live set rather than a copy, so models added or removed by callers take effect
	 * at the next timeout.
	 */
	public static Set<String> getIgnoredModels() {
		return IGNORED_MODEL_IDS;
	}

}
