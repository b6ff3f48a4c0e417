/*
 * Exposes generator administration as a JMX MXBean: a startup singleton registers its own
 * container proxy with the MBean server and removes it again on shutdown. Public operations check
 * model IDs against the session cache, delegate to the rebuild-all host, triggers, cleaner and
 * model APIs, and turn runtime failures into JMX exceptions through MBeanUtil. Work that needs a
 * new transaction and the entity-manager interceptor is sent through the session context's
 * business object to the per-model methods, so each model runs in its own transaction and one
 * model's failure is collected instead of stopping the rest. Starting and stopping a model changes
 * its membership in static ignored-model collections on four processor classes, and the status
 * reports read those back.
 */
package de.vw.exam.server.generator.base.impl;

import com.actimem.jmx.metadata.AnnotatedStandardMXBean;

import de.vw.exam.server.bo.modelling.modelapi.api.local.GeneratorModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.data.design.po.generatordata.XmSubGeneratorStatePO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.types.IdSubGenerator;
import de.vw.exam.server.data.design.po.types.XmProcessingState;
import de.vw.exam.server.generator.base.api.RebuildAllMode;
import de.vw.exam.server.generator.base.api.jmx.GeneratorManagerMXBean;
import de.vw.exam.server.generator.base.api.jmx.GeneratorObjectProcessorCount;
import de.vw.exam.server.generator.base.api.jmx.GeneratorStatusIncremental;
import de.vw.exam.server.generator.base.api.jmx.GeneratorStatusIncrementalForModel;
import de.vw.exam.server.generator.base.api.jmx.GeneratorStatusRebuildAll;
import de.vw.exam.server.generator.base.api.jmx.GeneratorStatusRebuildAllForModel;
import de.vw.exam.server.generator.base.api.jmx.GeneratorStatusTimerIntervals;
import de.vw.exam.server.generator.base.api.jmx.ModelConfigInfo;
import de.vw.exam.server.generator.base.api.jmx.ModelConfigRebuildAllInfo;
import de.vw.exam.server.generator.base.api.jmx.RebuildAllTaskState;
import de.vw.exam.server.generator.base.api.jmx.SubGeneratorInfo;
import de.vw.exam.server.generator.base.api.jmx.SubGeneratorRebuildAllTasksStates;
import de.vw.exam.server.generator.base.api.jmx.SubGeneratorStatusIncremental;
import de.vw.exam.server.generator.base.api.jmx.SubGeneratorStatusRebuildAll;
import de.vw.exam.server.generator.base.api.local.ChangeLogEntryTriggerLocal;
import de.vw.exam.server.generator.base.api.local.MissionTriggerLocal;
import de.vw.exam.server.generator.base.api.local.RebuildAllHostLocal;
import de.vw.exam.server.generator.base.definitions.LogCode;
import de.vw.exam.server.generator.base.view.GeneratorSessionCacheLocal;
import de.vw.exam.server.generator.subgenerator.api.ISubGenerator;
import de.vw.exam.server.shared.common.MBeanUtil;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.exception.IncompatibleSchemaVersionException;
import de.vw.exam.server.shared.common.exception.InvalidUserException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.util.datatypes.ComparableValidator;
import de.vw.exam.shared.common.util.datatypes.Range;
import de.vw.exam.shared.ws1.basetypes.RebuildAllState;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.RebuildAllStateUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.management.NotCompliantMBeanException;
import javax.naming.NamingException;

import org.eclipse.jdt.annotation.Checks;

/**
 * <p>
 * JMX interface for accessing the EXAM-Generator.
 * </p>
 */

@Singleton
@Startup
@LocalBean
public class GeneratorManager implements GeneratorManagerMXBean {
    /**
     * Standard logger.
     */
    private static final ExamLogger LOGGER = ExamLogger.getLogger(GeneratorManager.class);

    /**
     * MBean name.
     */
    private static final String MBEAN_NAME = "GeneratorManager";

    //EJBs
    @EJB(lookup = "java:global/exam/GeneratorModelAPILocal")
    private GeneratorModelAPILocal generatorModelAPI;

    /**
     * Resolved by the global JNDI name given in the lookup attribute rather than by type.
     */
    @EJB(lookup = "java:global/exam/VersionConfigAPILocal")
    private VersionConfigAPILocal versionConfigAPI;

    @EJB(lookup = "java:global/exam/RebuildAllHostLocal")
    private RebuildAllHostLocal rebuildAllHost;

    /**
     * Injected by type, with no lookup name.
     */
    @EJB
    private ChangeLogEntryTriggerLocal changeLogEntryTrigger;

    @EJB
    private MissionTriggerLocal missionTrigger;

    @EJB
    private GeneratorSessionCacheLocal generatorSessionCache;

    @EJB
    private GeneratorConfigurationCache generatorConfigurationCache;

    /**
     * Besides the interval methods, this class also exposes a static ignored-model collection that
     * the start, stop and status operations read and change.
     */
    @EJB
    private ChangeLogEntryCleaner changeLogEntryCleaner;

    //Transaction / Container
    @Resource
    private SessionContext sessionContext;

    /**
     * Clears the configuration and session caches and the mission hash cache first, then removes
     * orphaned sub-generator states model by model, and finally passes null to all four timer
     * interval updaters. A login or schema-version failure on one model is only logged, so the
     * remaining models are still processed; any other runtime failure ends the whole call.
     */
    @Override
    public void invalidateCaches() {
        try {
            LOGGER.info(LogCode.INFO_GENERATOR_MANAGER_INVALIDATE_CACHES,
                    "Invalidating caches for configurations and sessions of Generator explicitly");
            //Invalidate caches
            getGeneratorConfigurationCache().invalidate();
            getGeneratorSessionCache().invalidate();
            MissionHashCalculator.invalidate();

            // The model list is read only after the session cache was invalidated above.
            for (final String modelId : getAllModelIds()) {
                try {
                    getRebuildAllHost().deleteOrphanedSubGeneratorStates(modelId);
                } catch (InvalidUserException | IncompatibleSchemaVersionException e) {
                    LOGGER.warn(LogCode.ERR_GENERATOR_MANAGER_INVALIDATE_GENERATOR_CACHES, e,
                            "Error deleting orphaned RebuildAll tasks for model %s.", modelId);
                }
            }

            //Reset timer intervals
            getRebuildAllHost().updateRebuildAllSchedulerInterval(null);
            getChangeLogEntryCleaner().updateChangeLogEntryCleanerInterval(null);
            getChangeLogEntryTrigger().updateTimerBasedTriggeringInterval(null);
            getMissionTrigger().updateTimerBasedTriggeringInterval(null);
        } catch (final RuntimeException e) {
            //should not occur
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_INVALIDATE_GENERATOR_CACHES,
                    getClass(), e, "Could not invalidate Generator's caches.");
        }
    }

    /**
     * Copies the model IDs known to the session cache into an array; checkModelID reads the same
     * cache, so the IDs returned here pass that check as long as the cache does not change in
     * between.
     */
    @Override
    public String[] getAllModelIds() {
        try {
            final Collection<String> allModelIDs = getGeneratorSessionCache().getAllModelIDs();
            return allModelIDs.toArray(new String[allModelIDs.size()]);
        } catch (final RuntimeException e) {
            //should not occur
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_GET_ALL_MODEL_IDS, getClass(),
                    e, "Error retrieving all configured models.");
        }
    }

    @Override
    public long getServerCurrentTimeMillis() {
        try {
            return System.currentTimeMillis();
        } catch (final RuntimeException e) {
            //should not occur
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_INTERNAL, getClass(), e,
                    "Could not retrieve server system time.");
        }
    }

    /**
     * Builds one SubGeneratorInfo with ID and name per sub-generator that the configuration cache
     * reports as deployed, in that collection's iteration order. A JNDI failure during the lookup
     * gets its own log code; other runtime failures use the internal error code.
     */
    @Override
    public SubGeneratorInfo[] getAllDeployedSubGenerators() {
        try {
            final Collection<ISubGenerator> subGens = getGeneratorConfigurationCache().getDeployedSubGenerators();
            final SubGeneratorInfo[] result = new SubGeneratorInfo[subGens.size()];
            short i = 0;
            for (final ISubGenerator deployedSubGenerator : subGens) {
                result[i++] = new SubGeneratorInfo(deployedSubGenerator.getId(), deployedSubGenerator.getName());
            }
            return result;
        } catch (final NamingException e) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_GET_ALL_SUBGENERATORS,
                    getClass(), e, "Error accessing JNDI to get the installed SubGenerators");
        } catch (final RuntimeException e) {
            //should not occur
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_INTERNAL, getClass(), e,
                    "Could not retrieve server system time.");
        }
    }

    /**
     * Boolean.parseBoolean treats only a case-insensitive "true" as true, so null or any other
     * text leaves ReleaseConfigs out. The call goes through the business object so that the
     * internal method's REQUIRES_NEW transaction and interceptor apply; a plain this-call would
     * bypass the container.
     */
    @Override
    public ModelConfigInfo[] getAllModelConfigurations(final String modelId, final String includeReleaseConfigs) {
        try {
            return getSessionContext().getBusinessObject(getClass())
                    .getAllModelConfigurationsInternal(modelId, Boolean.parseBoolean(includeReleaseConfigs));
        } catch (final RuntimeException e) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_INTERNAL, getClass(), e,
                    "Could not retrieve model configurations.");
        }
    }

    @Override
    public GeneratorObjectProcessorCount getNumActiveGeneratorObjectProcessors() {
        try {
            // Both counts come from static methods on the controller classes and are read one
            // after the other.
            final int numActiveChangeDispatchers = ChangeDispatcherController.getNumActiveChangeDispatchers();
            final int numActiveMissionExecutors = MissionExecutorController.getNumActiveMissionExecutors();
            return new GeneratorObjectProcessorCount(numActiveChangeDispatchers, numActiveMissionExecutors);
        } catch (final RuntimeException e) {
            //should not occur
            throw MBeanUtil.logAndCreateJMXRuntimeException(
                    LogCode.ERR_GENERATOR_MANAGER_GET_NUM_ACTIVE_GENERATOR_OBJECT_PROCESSORS, getClass(), e,
                    "Could not retrieve number of active ChangeDispatchers and MissionExecutors.");
        }
    }

    /**
     * All IDs are checked first, so one unknown ID fails the whole call before any status is
     * gathered. Processor counts and timer intervals are read once and shared by all models. Each
     * model's status is then built in its own transaction; a model that throws is logged and
     * replaced by a placeholder, e.g. for IDs a and b where b fails, the second entry is named
     * "b(failed!)" with null counts and all enabled flags false.
     */
    @Override
    public GeneratorStatusIncremental getGeneratorStatusIncrementalForModels(final String[] modelIds)
            throws IOException {
        try {

            checkModelIDs(modelIds);

            final GeneratorObjectProcessorCount numProcessors = getNumActiveGeneratorObjectProcessors();
            final GeneratorStatusTimerIntervals timerIntervals = new GeneratorStatusTimerIntervals(
                    getRebuildAllHost().getCurrentRebuildAllSchedulerInterval(),
                    getChangeLogEntryCleaner().getCurrentChangeLogEntryCleanerInterval(),
                    getChangeLogEntryTrigger().getCurrentTimerBasedTriggeringInterval(),
                    getMissionTrigger().getCurrentTimerBasedTriggeringInterval());

            // One slot per requested ID, filled in input order through the index i.
            final GeneratorStatusIncrementalForModel[] status = new GeneratorStatusIncrementalForModel[modelIds.length];
            int i = 0;
            for (final String modelId : modelIds) {
                try {
                    status[i] = getSessionContext().getBusinessObject(getClass())
                            .getModelGeneratorIncrementalStatusInternal(modelId);
                } catch (final RuntimeException e) {
                    LOGGER.warn(LogCode.WARN_GENERATOR_MANAGER_GET_GENERATOR_STATUS, e,
                            "Error retrieving generator status for model %s.", modelId);
                    // The placeholder keeps the array aligned with the input IDs, so a failed
                    // model does not shift the entries of the models after it.
                    status[i] = new GeneratorStatusIncrementalForModel(modelId + "(failed!)", null, false, false, false,
                            false, null);
                }
                i += 1;
            }

            return new GeneratorStatusIncremental(numProcessors, timerIntervals,
                    status);

        } catch (final RuntimeException e) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_INTERNAL, getClass(), e,
                    "Could not retrieve generator status for models " + modelIds + ".");
        }
    }

    /**
     * Same per-model pattern as the incremental status: IDs are checked first, each model is
     * evaluated in a new transaction through the business object, and failures become "(failed!)"
     * placeholders. Both flag strings go through Boolean.parseBoolean, so anything other than
     * "true" counts as false.
     */
    @Override
    public GeneratorStatusRebuildAll getGeneratorStatusRebuildAllForModels(final String[] modelIds,
            final String includeRebuildAllNotRequired, final String includeReleaseConfigurations) throws IOException {
        try {
            checkModelIDs(modelIds);

            final GeneratorStatusRebuildAllForModel[] status = new GeneratorStatusRebuildAllForModel[modelIds.length];
            int i = 0;
            for (final String modelId : modelIds) {
                try {
                    status[i] = getSessionContext().getBusinessObject(getClass())
                            .getModelGeneratorRebuildAllStatusInternal(modelId,
                                    Boolean.parseBoolean(includeRebuildAllNotRequired),
                                    Boolean.parseBoolean(includeReleaseConfigurations));
                } catch (final RuntimeException e) {
                    LOGGER.warn(LogCode.WARN_GENERATOR_MANAGER_GET_GENERATOR_STATUS, e,
                            "Error retrieving generator status for model %s.", modelId);
                    status[i] = new GeneratorStatusRebuildAllForModel(modelId + "(failed!)", null, null, false, null);
                }
                i += 1;
            }

            // The running-thread count and the concurrency limit are read after all models were
            // evaluated, so they show the host's values at the end of the call.
            return new GeneratorStatusRebuildAll(
                    getRebuildAllHost().getNumRunningRebuildAllThreads(),
                    getRebuildAllHost().getMaxNumConcurrentRebuildAllTasks(), status);

        } catch (final RuntimeException e) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_INTERNAL, getClass(), e,
                    "Could not retrieve generator status for models " + modelIds + ".");
        }
    }

    /**
     * The validator accepts the closed range from 1 to Short.MAX_VALUE; since the parameter is
     * already a short, only the lower bound can fail. For example 0 or -3 is rejected before the
     * host is called, while 1 or 40 is forwarded as the new limit.
     */
    @Override
    public void setMaximumNumberRebuildAlls(final short maxNumRebuildAlls) {
        try {
            //check value
            final ComparableValidator<Short> examComparableValidator = new ComparableValidator<>(
                    "maximumNumberRebuildAlls",
                    Arrays.asList(new Range<Short>(Short.valueOf((short) 1), true, Short.valueOf(Short.MAX_VALUE), true)));
            examComparableValidator.validate(maxNumRebuildAlls);

            //update maximum number of RebuildAlls
            getRebuildAllHost().setMaxNumConcurrentRebuildAllTasks(maxNumRebuildAlls);
        } catch (final RuntimeException e) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_INTERNAL, getClass(), e,
                    "Could not set maximum number of rebuild alls.");
        }
    }

    @Override
    public short getMaximumNumberRebuildAlls() {
        try {
            return getRebuildAllHost().getMaxNumConcurrentRebuildAllTasks();
        } catch (final RuntimeException e) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_INTERNAL, getClass(), e,
                    "Could not get maximum number of rebuild alls.");
        }
    }

    /**
     * Takes every model ID from the session cache and reuses the per-model method, whose own ID
     * check reads the cache again.
     */
    @Override
    public GeneratorStatusIncremental getGeneratorStatusIncrementalForAllModels() throws IOException {
        try {
            final Collection<String> modelIds = getGeneratorSessionCache().getAllModelIDs();
            return getGeneratorStatusIncrementalForModels(modelIds.toArray(new String[modelIds.size()]));
        } catch (final RuntimeException e) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_INTERNAL, getClass(), e,
                    "Could not retrieve Generator Status for all models.");
        }
    }

    /**
     * Forwards all cached model IDs together with both flag strings unchanged to the per-model
     * variant.
     */
    @Override
    public GeneratorStatusRebuildAll getGeneratorStatusRebuildAllForAllModels(
            final String includeRebuildAllNotRequired, final String includeReleaseConfigurations) throws IOException {
        try {
            final Collection<String> modelIds = getGeneratorSessionCache().getAllModelIDs();
            return getGeneratorStatusRebuildAllForModels(modelIds.toArray(new String[modelIds.size()]),
                    includeRebuildAllNotRequired, includeReleaseConfigurations);
        } catch (final RuntimeException e) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_INTERNAL, getClass(), e,
                    "Could not retrieve Generator Status for all models.");
        }
    }

    /**
     * A model counts as busy when it still has ChangeLogEntries to complete or any rebuild-all
     * task in a scheduled or active state. For example 0 open entries and task counts 2 and 0 give
     * true, while all zeros give false.
     */
    @Override
    public boolean isBusy(final String modelId) {
        try {
            checkModelID(modelId);

            // The model ID is mapped to its session ID, which the model API queries below take.
            final String sessionId = getGeneratorSessionCache().getSessionId(modelId);

            //check whether there are normal CLEs to process
            final int numCLEsToComplete = getGeneratorModelAPI().getNumCLEsToComplete(sessionId);
            // Returns early, so the rebuild-all task query is only made when no entries are
            // pending.
            if (numCLEsToComplete > 0) {
                return true;
            }

            //get number of RebuildAll tasks
            final Map<RebuildAllState, Long> numRebuildAllTasks = getGeneratorModelAPI()
                    .getNumSubGeneratorStatePOIDsPerRebuildAllStates(sessionId,
                            RebuildAllStateUtil.REBUILD_ALL_SCHEDULED_OR_ACTIVE_STATES);
            // Any non-zero count is enough; an empty map leaves the result false.
            for (final Long numRebuildAllTask : numRebuildAllTasks.values()) {
                if (numRebuildAllTask.intValue() > 0) {
                    return true;
                }
            }

            return false;
        } catch (final RuntimeException e) {
            //should not occur
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_IS_BUSY, getClass(), e,
                    "Could not retrieve busy-state of Generator for model %s.", modelId);
        }
    }

    /**
     * Checks the models one by one through the business object and stops at the first busy one. A
     * model whose check throws is skipped and so counts as idle; with no models at all the result
     * is false.
     */
    @Override
    public boolean isBusy() {
        for (final String modelId : getAllModelIds()) {
            try {
                if (getSessionContext().getBusinessObject(getClass()).isBusy(modelId)) {
                    return true;
                }
            } catch (final RuntimeException e) {
                //skip
            }
        }
        return false;
    }

    /**
     * Each model is checked and retried on its own, in its own REQUIRES_NEW transaction, so a
     * failing model neither rolls back nor stops the others. Failed IDs are collected, each after
     * a newline, and reported together in one exception once the loop is done, e.g. failures on m1
     * and m3 give one message listing m1 and m3 on separate lines.
     */
    @Override
    public void retryFailedMissionsForModels(final String[] modelIds) {
        try {
            final StringBuilder b = new StringBuilder();
            for (final String modelId : modelIds) {
                try {
                    checkModelID(modelId);

                    getSessionContext().getBusinessObject(getClass())
                            .retryFailedMissionsForModelInternal(modelId);
                } catch (final RuntimeException e) {
                    b.append('\n');
                    b.append(modelId);
                }
            }
            // An empty builder means every model succeeded, so nothing is thrown.
            if (b.length() > 0) {
                throw MBeanUtil.logAndCreateJMXRuntimeException(
                        LogCode.ERR_GENERATOR_MANAGER_RETRY_FAILED_MISSIONS,
                        getClass(), null, "Could retry failed missions for the following models:%s", b.toString());
            }
        } catch (final RuntimeException e) {
            //should not occur
            throw MBeanUtil.logAndCreateJMXRuntimeException(
                    LogCode.ERR_GENERATOR_MANAGER_RETRY_FAILED_MISSIONS,
                    getClass(), e, "Could retry failed missions for the following Models:%s", Arrays.toString(modelIds));
        }

    }

    /**
     * Uses the session cache's model list, so only models known there are retried.
     */
    @Override
    public void retryFailedMissionsForAllModels() {
        retryFailedMissionsForModels(getAllModelIds());
    }

    /**
     * Same collect-and-report pattern as for missions, but without an outer catch: check or retry
     * failures of single models are gathered and thrown once at the end, while a null array throws
     * a NullPointerException directly from the loop.
     */
    @Override
    public void retryFailedChangeLogEntriesForModels(final String[] modelIds) {
        final StringBuilder b = new StringBuilder();
        for (final String modelId : modelIds) {
            try {
                checkModelID(modelId);

                getSessionContext().getBusinessObject(getClass())
                        .retryFailedChangeLogEntriesForModel(modelId);
            } catch (final RuntimeException e) {
                b.append('\n');
                b.append(modelId);
            }
        }
        if (b.length() > 0) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(
                    LogCode.ERR_GENERATOR_MANAGER_RETRY_FAILED_CHANGE_LOG_ENTRIES,
                    getClass(), null, "Could retry failed ChangeLogEntries for the following Models:%s", b.toString());
        }
    }

    @Override
    public void retryFailedChangeLogEntriesForAllModels() {
        retryFailedChangeLogEntriesForModels(getAllModelIds());
    }

    /**
     * Schedules the rebuild five seconds after the call. Null ID arrays become null collections,
     * which Checks.requireNonNull rejects with the given message; the int mode is mapped through
     * RebuildAllMode.fromOrdinal before the host is called.
     */
    @Override
    public void startRebuildAllsForModelConfigs(final String modelId,
            final short[] subGeneratorIds,
            final long[] modelConfigIds,
            final int rebuildAllMode) throws IOException {
        try {
            checkModelID(modelId);

            //Start Rebuild-All in five seconds
            final Calendar startTime = Calendar.getInstance();
            // Calendar.add carries over into minutes, hours and days as needed, e.g. 12:59:58
            // becomes 13:00:03.
            startTime.add(Calendar.SECOND, 5);

            getRebuildAllHost().startRebuildAllForModelConfigs(modelId,
                    Checks.requireNonNull(arrayToUnmodifiableCollection(modelConfigIds), "No ModelConfigs specified"),
                    Checks.requireNonNull(arrayToUnmodifiableCollection(subGeneratorIds), "No Subgenerators specified"),
                    RebuildAllMode.fromOrdinal(rebuildAllMode),
                    startTime);
        } catch (final RuntimeException e) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_START_REBUILD_ALL, getClass(),
                    e, "Could not start RebuildAll for SubGenerators %s on model %s.",
                    Arrays.toString(subGeneratorIds), modelId);
        }

    }

    /**
     * Like the ID variant, but ModelConfigs are given by name. Arrays.asList throws a
     * NullPointerException for a null name array, so that case fails before the host is called,
     * without the explicit message used for the sub-generator IDs.
     */
    @Override
    public void startRebuildAllsForModelConfigsByName(final String modelId,
            final short[] subGeneratorIDs,
            final String[] modelConfigNames,
            final int rebuildAllMode) throws IOException {
        try {
            checkModelID(modelId);

            //Start Rebuild-All in five seconds
            final Calendar startTime = Calendar.getInstance();
            startTime.add(Calendar.SECOND, 5);

            getRebuildAllHost().startRebuildAllForModelConfigsByName(modelId,
                    Arrays.asList(modelConfigNames),
                    Checks.requireNonNull(arrayToUnmodifiableCollection(subGeneratorIDs), "No Subgenerators specified"),
                    RebuildAllMode.fromOrdinal(rebuildAllMode),
                    startTime);
        } catch (final RuntimeException e) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_START_REBUILD_ALL, getClass(),
                    e, "Could not start RebuildAll for SubGenerators %s on model %s.",
                    Arrays.toString(subGeneratorIDs), modelId);
        }

    }

    /**
     * The steps run in sequence: the host first prepares a rebuild-all for the whole model, then
     * all ModelConfig and ReleaseConfig IDs of the model are fetched and started five seconds
     * later for the same sub-generators and mode. The sub-generator collection and the mode are
     * converted once and used by both host calls.
     */
    @Override
    public void startRebuildAllsForSubGensForModel(final String modelId,
            final short[] subGeneratorIDs,
            final int rebuildAllModeOrdinal) {
        try {
            checkModelID(modelId);

            final Collection<Short> subGeneratorIDsCollection = Checks.requireNonNull(
                    arrayToUnmodifiableCollection(subGeneratorIDs), "No Subgenerators specified");
            final RebuildAllMode rebuildAllMode = RebuildAllMode.fromOrdinal(rebuildAllModeOrdinal);
            //prepare RebuildAll for entire model
            getRebuildAllHost().prepareRebuildAllForWholeModel(modelId, subGeneratorIDsCollection, rebuildAllMode);

            //Start Rebuild-All in five seconds
            final Calendar startTime = Calendar.getInstance();
            startTime.add(Calendar.SECOND, 5);

            //Start Rebuild-All for all ModelConfigs and ReleaseConfigs of this model and the given SubGenerators
            final List<Long> modelConfigIDs = getVersionConfigAPI()
                    .getVersionConfigIDs(modelId,
                            Arrays.asList(VersionConfigKind.MODEL_CONFIG, VersionConfigKind.RELEASE_CONFIG));
            getRebuildAllHost().startRebuildAllForModelConfigs(modelId,
                    modelConfigIDs,
                    subGeneratorIDsCollection,
                    rebuildAllMode, startTime);
        } catch (final RuntimeException e) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_START_REBUILD_ALL, getClass(),
                    e, "Could not start RebuildAll for SubGenerators %s on model %s.",
                    Arrays.toString(subGeneratorIDs), modelId);
        }

    }

    /**
     * Expands to every deployed sub-generator, e.g. deployed IDs 1 and 4 become the array [1, 4],
     * and delegates; the model check happens in the delegate. With nothing deployed an empty array
     * is passed, which is non-null and so passes the requireNonNull check there.
     */
    @Override
    public void startRebuildAllsForModel(final String modelId, final int rebuildAllMode) {
        try {
            //Select all SubGenerators
            final SubGeneratorInfo[] allSubGenerators = getAllDeployedSubGenerators();
            final short[] allSubGeneratorIds = new short[allSubGenerators.length];
            int i = 0;
            for (final SubGeneratorInfo subGeneratorInfo : allSubGenerators) {
                allSubGeneratorIds[i++] = subGeneratorInfo.getId();
            }

            startRebuildAllsForSubGensForModel(modelId, allSubGeneratorIds, rebuildAllMode);
        } catch (final RuntimeException e) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_START_REBUILD_ALL, getClass(),
                    e, "Could not start RebuildAll for all SubGenerators on model %s.", modelId);
        }
    }

    /**
     * Checks the model, then hands the boxed sub-generator IDs to the host; a null array is
     * rejected with "No Subgenerators specified".
     */
    @Override
    public void abortRebuildAllsForSubGensForModel(final String modelId, final short[] subGeneratorIDs) {
        try {
            checkModelID(modelId);
            getRebuildAllHost().abortRebuildAll(modelId,
                    Checks.requireNonNull(arrayToUnmodifiableCollection(subGeneratorIDs), "No Subgenerators specified"));
        } catch (final RuntimeException e) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_ABORT_REBUILD_ALL, getClass(),
                    e, "Could not abort RebuildAlls for SubGenerators %s on model %s.", Arrays.toString(subGeneratorIDs),
                    modelId);
        }
    }

    /**
     * Collects all deployed sub-generator IDs the same way as startRebuildAllsForModel and aborts
     * for those.
     */
    @Override
    public void abortRebuildAllsForModel(final String modelId) {
        try {
            //Select all SubGenerators
            final SubGeneratorInfo[] allSubGenerators = getAllDeployedSubGenerators();
            final short[] allSubGeneratorIds = new short[allSubGenerators.length];
            int i = 0;
            for (final SubGeneratorInfo subGeneratorInfo : allSubGenerators) {
                allSubGeneratorIds[i++] = subGeneratorInfo.getId();
            }
            abortRebuildAllsForSubGensForModel(modelId, allSubGeneratorIds);
        } catch (final RuntimeException e) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_ABORT_REBUILD_ALL, getClass(),
                    e, "Could not abort RebuildAlls for all SubGenerators on model %s.", modelId);
        }
    }

    /**
     * The deployed sub-generator list is built once and reused for every model. Each model is
     * aborted through the public method, which wraps its own errors; those are caught here, the
     * model ID is collected, and one combined exception is thrown after every model was tried.
     */
    @Override
    public void abortRebuildAllForAllModels() {
        try {
            //Select all SubGenerators
            final SubGeneratorInfo[] allSubGenerators = getAllDeployedSubGenerators();
            final short[] allSubGeneratorIds = new short[allSubGenerators.length];
            int i = 0;
            for (final SubGeneratorInfo subGeneratorInfo : allSubGenerators) {
                allSubGeneratorIds[i++] = subGeneratorInfo.getId();
            }

            //Abort RebuildAlls for all SubGenerators on all models
            final StringBuilder b = new StringBuilder();
            for (final String modelId : getAllModelIds()) {
                try {
                    abortRebuildAllsForSubGensForModel(modelId, allSubGeneratorIds);
                } catch (final RuntimeException e) {
                    b.append('\n');
                    b.append(modelId);
                }
            }

            if (b.length() > 0) {
                throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_ABORT_REBUILD_ALL,
                        getClass(), null,
                        "Could not abort RebuildAlls for all SubGenerators on the following models:%s.", b.toString());
            }
        } catch (final RuntimeException e) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_ABORT_REBUILD_ALL, getClass(),
                    e, "Could not abort RebuildAlls for all SubGenerators on all models.");
        }
    }

    /**
     * Converts the host's set to an array in the set's iteration order; the model ID is passed on
     * without a checkModelID call.
     */
    @Override
    public ModelConfigRebuildAllInfo[] getScheduledRebuildAlls(final String modelId) {
        try {
            final Set<ModelConfigRebuildAllInfo> scheduled = getRebuildAllHost().getScheduledRebuildAlls(modelId);
            return scheduled.toArray(new ModelConfigRebuildAllInfo[scheduled.size()]);
        } catch (final RuntimeException e) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(
                    LogCode.ERR_GENERATOR_MANAGER_GET_SCHEDULED_REBUILD_ALLS, getClass(), e,
                    "Could not retrieve scheduled RebuildAlls.");
        }
    }

    /**
     * Checks the model and parses the flag, then reads the details in a new transaction through
     * the business object.
     */
    @Override
    public SubGeneratorRebuildAllTasksStates[] getRebuildAllStateDetailed(final String modelId,
            final long modelConfigId,
            final String includeNotRequired) {
        try {
            checkModelID(modelId);

            return getSessionContext().getBusinessObject(getClass())
                    .getRebuildAllStateDetailedInternal(modelId, modelConfigId,
                            Boolean.parseBoolean(includeNotRequired));
        } catch (final RuntimeException e) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(
                    LogCode.ERR_GENERATOR_MANAGER_GET_REBUILD_ALL_STATE_DETAILED, getClass(), e,
                    "Could not retrieve scheduled RebuildAlls.");
        }
    }

    /**
     * Resolves the single ModelConfig name to its ID first. An empty lookup result means the model
     * has no config of that name and raises IllegalArgumentException; more than one entry is
     * refused with the IDs listed as IllegalStateException; the catch below wraps both as a JMX
     * exception.
     */
    @Override
    public SubGeneratorRebuildAllTasksStates[] getRebuildAllStateDetailedByName(final String modelId,
            final String modelConfigName,
            final String includeNotRequired) {
        try {
            checkModelID(modelId);

            final Map<String, Long> versionConfigIds = getVersionConfigAPI()
                    .findVersionConfigIdsByNames(modelId, Collections.singleton(modelConfigName));
            if (versionConfigIds.isEmpty()) {
                throw new IllegalArgumentException("Could not find a  ModelConfig named \"" + modelConfigName
                        + "\" in model \"" + modelId + "\".");
            }
            if (versionConfigIds.size() > 1) {
                throw new IllegalStateException("Found multiple ModelConfigs named \"" + modelConfigName
                        + "\" in model \"" + modelId + "\". They have the following IDs:\n"
                        + versionConfigIds.values().toString());
            }
            // IdUtil.asVAL yields the long ID that the internal method takes.
            final long versionConfigId = IdUtil.asVAL(versionConfigIds.get(modelConfigName));
            return getSessionContext().getBusinessObject(getClass())
                    .getRebuildAllStateDetailedInternal(modelId, versionConfigId,
                            Boolean.parseBoolean(includeNotRequired));
        } catch (final RuntimeException e) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(
                    LogCode.ERR_GENERATOR_MANAGER_GET_REBUILD_ALL_STATE_DETAILED, getClass(), e,
                    "Could not retrieve scheduled RebuildAlls.");
        }
    }

    /**
     * Starts each model separately in its own transaction. A model whose start fails is stopped
     * again inside startGeneratorForModel, which is why the collected message says the generator
     * was deactivated for the listed models.
     */
    @Override
    public void startGeneratorForModels(final String[] modelIds) {
        final StringBuilder b = new StringBuilder();
        for (final String modelId : modelIds) {
            try {
                checkModelID(modelId);

                getSessionContext().getBusinessObject(getClass()).startGeneratorForModel(modelId);
            } catch (final RuntimeException e) {
                b.append(modelId);
                b.append('\n');
            }
        }
        if (b.length() > 0) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_START_GENERATOR, getClass(),
                    null, "Could not start generator for the following Models:%s\nGenerator has been deactivated for these models.",
                    b.toString());
        }
    }

    @Override
    public void startGeneratorForAllModels() {
        startGeneratorForModels(getAllModelIds());
    }

    /**
     * All IDs are checked before anything changes, so one unknown ID leaves every ignored-model
     * collection untouched. Valid IDs are then added to the static collections of all four
     * processors.
     */
    @Override
    public void stopGeneratorForModels(final String[] modelIds) {
        try {
            checkModelIDs(modelIds);

            final List<String> modelIdsAsList = Arrays.asList(modelIds);
            ChangeDispatcher.getIgnoredModels().addAll(modelIdsAsList);
            MissionExecutor.getIgnoredModels().addAll(modelIdsAsList);
            ChangeLogEntryCleaner.getIgnoredModels().addAll(modelIdsAsList);
            RebuildAllHost.getIgnoredModels().addAll(modelIdsAsList);
        } catch (final RuntimeException e) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_STOP_GENERATOR, getClass(), e,
                    "Could not stop generator for the following models:%s\nGenerator has been deactivated for these models.", Arrays.toString(modelIds));
        }
    }

    @Override
    public void stopGeneratorForAllModels() {
        stopGeneratorForModels(getAllModelIds());
    }

    /**
     * Unions the four ignored-model collections into a HashSet, so a model listed in several
     * appears once and a model stopped in only some processors still appears; the array order is
     * unspecified.
     */
    @Override
    public String[] getModelsWithStoppedGenerator() {
        final Set<String> ignoredModels = new HashSet<>();
        ignoredModels.addAll(ChangeDispatcher.getIgnoredModels());
        ignoredModels.addAll(MissionExecutor.getIgnoredModels());
        ignoredModels.addAll(RebuildAllHost.getIgnoredModels());
        ignoredModels.addAll(ChangeLogEntryCleaner.getIgnoredModels());
        return ignoredModels.toArray(new String[ignoredModels.size()]);
    }


    /**
     * Internal method invoked transactionally via the business object of this bean.
     * @param modelId The model ID.
     * @param includeReleaseConfigs Whether to include ReleaseConfigs
     * @return Info on the ModelConfigs found in the given model, sorted by ID.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @ExamInterceptors(GeneratorCreateCurrentEntityManagerInterceptor.class)
    public ModelConfigInfo[] getAllModelConfigurationsInternal(final String modelId, final boolean includeReleaseConfigs) {
        // The model ID is mapped to a session ID, and all version-config queries below use that
        // session ID.
        final String sessionId = getGeneratorSessionCache().getSessionId(modelId);
        final List<Long> versionConfigIDs;
        // With the flag the query covers both the ModelConfig and ReleaseConfig kinds; without it
        // only the ModelConfig kind.
        if (includeReleaseConfigs) {
            versionConfigIDs = getVersionConfigAPI()
                    .getVersionConfigIDs(sessionId,
                            Arrays.asList(VersionConfigKind.MODEL_CONFIG, VersionConfigKind.RELEASE_CONFIG));
        } else {
            versionConfigIDs = getVersionConfigAPI()
                    .getVersionConfigIDs(sessionId, VersionConfigKind.MODEL_CONFIG.getSingleton());
        }
        // The IDs are loaded as full persistent objects in a second query, and one info object
        // with ID, name and kind is built per loaded object.
        final List<XmVersionConfigPO> versionConfigs = getVersionConfigAPI()
                .getVersionConfigs(sessionId, versionConfigIDs);

        final ModelConfigInfo[] result = new ModelConfigInfo[versionConfigs.size()];
        int i = 0;
        for (final XmVersionConfigPO xmVersionConfigPO : versionConfigs) {
            result[i++] = new ModelConfigInfo(xmVersionConfigPO.getId(), xmVersionConfigPO.getName(),
                    xmVersionConfigPO.getConfigKind());
        }

        //sort by ID ascending
        Arrays.sort(result, new Comparator<ModelConfigInfo>() {
            @Override
            public int compare(final ModelConfigInfo o1, final ModelConfigInfo o2) {
                // Nulls sort first and a null right-hand side counts as ID 0. Example: IDs 12, 3
                // and 8 end up as 3, 8, 12.
                if (o1 == null) {
                    return o2 == null ? 0 : -1;
                }
                final long id1 = o1.getId();
                final long id2 = o2 == null ? 0 : o2.getId();
                return id1 < id2 ? -1 : (id1 == id2 ? 0 : 1);
            }
        });

        return result;
    }

    /**
     * Internal method invoked transactionally via the business object of this bean.
     * @param modelId The model ID.
     * @param modelConfigId The MC ID.
     * @param includeNotRequired Whether to include the final state 'not required'.
     * @return The rebuild-all status details for the given MC id.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @ExamInterceptors(GeneratorCreateCurrentEntityManagerInterceptor.class)
    public SubGeneratorRebuildAllTasksStates[] getRebuildAllStateDetailedInternal(final String modelId,
            final long modelConfigId,
            final boolean includeNotRequired) {
        try {
            // Fetches, for the given config and every deployed sub-generator, each rebuild-all
            // task key together with its current state.
            final Map<IdSubGenerator, RebuildAllState> rebuildAllTasks = generatorConfigurationCache.getRebuildAllTaskIdsAndRebuildAllStates(
                    IdUtil.asPO(modelConfigId),
                    getGeneratorConfigurationCache().getDeployedSubGeneratorIDs());
            final Map<Short, Collection<RebuildAllTaskState>> map = new HashMap<>();
            for (final Entry<IdSubGenerator, RebuildAllState> entry : rebuildAllTasks.entrySet()) {
                final IdSubGenerator rebuildAllTask = entry.getKey();
                final RebuildAllState rebuildAllState = entry.getValue();

                final Short subGenId = rebuildAllTask.getSubGeneratorID();
                Collection<RebuildAllTaskState> rebuildAllTasksStates = map.get(subGenId);
                // The group for a sub-generator is created before the NOT_REQUIRED filter, so a
                // sub-generator whose tasks are all NOT_REQUIRED still appears, with an empty
                // state array, when that flag is false.
                if (rebuildAllTasksStates == null) {
                    rebuildAllTasksStates = new ArrayList<>();
                    map.put(subGenId, rebuildAllTasksStates);
                }

                if (rebuildAllState == RebuildAllState.NOT_REQUIRED && !includeNotRequired) {
                    continue;
                }
                rebuildAllTasksStates.add(new RebuildAllTaskState(rebuildAllTask.getActionScope(),
                        rebuildAllTask.getConfigOrPickerId(),
                        rebuildAllState));
            }

            // The result has one entry per sub-generator that had at least one task, filtered or
            // not.
            final SubGeneratorRebuildAllTasksStates[] result = new SubGeneratorRebuildAllTasksStates[map.size()];
            int i = 0;
            for (final Entry<Short, Collection<RebuildAllTaskState>> entry : map.entrySet()) {
                final short subGenId = entry.getKey().shortValue();
                // The configuration cache must know the sub-generator's name; otherwise
                // Checks.requireNonNull fails with the ID as its message.
                final SubGeneratorInfo subGeneratorInfo = new SubGeneratorInfo(subGenId,
                        Checks.requireNonNull(getGeneratorConfigurationCache().getDeployedSubGeneratorName(subGenId),
                                String.valueOf(subGenId)));
                final Collection<RebuildAllTaskState> value = Checks.requireNonNull(entry.getValue(),
                        entry.getKey().toString());
                final RebuildAllTaskState[] states = value.toArray(new RebuildAllTaskState[value.size()]);
                //sort by ActionScope, then by ConfigOrPickerId, ascending
                Arrays.sort(states, 0, states.length, new Comparator<RebuildAllTaskState>() {
                    @Override
                    public int compare(final RebuildAllTaskState o1, final RebuildAllTaskState o2) {
                        // Nulls sort first; otherwise tasks are ordered by the sign of the action
                        // scope difference and, on a tie, by config or picker ID. Example: (scope
                        // 2, id 5), (scope 1, id 9), (scope 1, id 3) sort to (1, 3), (1, 9), (2,
                        // 5).
                        if (o1 == null) {
                            return o2 == null ? 0 : -1;
                        }
                        final int comp = Integer
                                .signum(o1.getActionScope().getValue()
                                        - (o2 == null ? 0 : o2.getActionScope().getValue()));
                        return comp == 0
                                ? Long.signum(
                                        o1.getConfigOrPickerId() - (o2 == null ? 0 : o2.getConfigOrPickerId()))
                                : comp;
                    }
                });

                result[i++] = new SubGeneratorRebuildAllTasksStates(subGeneratorInfo, states);
            }

            Arrays.sort(result, 0, result.length, new Comparator<SubGeneratorRebuildAllTasksStates>() {
                @Override
                public int compare(final SubGeneratorRebuildAllTasksStates o1,
                        final SubGeneratorRebuildAllTasksStates o2) {
                    // Sub-generators are ordered by ID ascending with nulls first, e.g. 7, 2, 5
                    // becomes 2, 5, 7.
                    if (o1 == null) {
                        return o2 == null ? 0 : -1;
                    }
                    return o1.getSubGeneratorInfo().getId()
                            - (o2 == null ? 0 : o2.getSubGeneratorInfo().getId());
                }
            });
            return result;
        } catch (final NamingException e) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_INTERNAL, getClass(), e,
                    "Error getting deployed SubGenerators from JNDI.");
        }
    }

    /**
     * Internal method invoked transactionally via the business object of this bean.
     * @param modelId The model ID.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @ExamInterceptors(GeneratorCreateCurrentEntityManagerInterceptor.class)
    public void retryFailedMissionsForModelInternal(final String modelId) {
        // The reset uses the session from CallerContext.getCurrentSessionIdWithModel(); modelId
        // only appears in the log line, which reports how many missions were reset.
        final int numFailedMissions = getGeneratorModelAPI().resetFailedMissionsImmediate(CallerContext.getCurrentSessionIdWithModel());
        LOGGER.info(LogCode.INFO_GENERATOR_MANAGER_RETRY_FAILED_MISSIONS, "Retrying %d failed Missions in model %s",
                numFailedMissions, modelId);
    }

    /**
     * Internal method invoked transactionally via the business object of this bean.
     * @param modelId The model ID.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @ExamInterceptors(GeneratorCreateCurrentEntityManagerInterceptor.class)
    public void retryFailedChangeLogEntriesForModel(final String modelId) {
        try {
            // The log line comes before the reset, so it is written even when the reset then
            // fails.
            LOGGER.info(LogCode.INFO_GENERATOR_MANAGER_RETRY_FAILED_CHANGE_LOG_ENTRIES,
                    "Retrying failed ChangeLogEntries in model %s", modelId);
            getGeneratorModelAPI().resetFailedCLEsImmediate(CallerContext.getCurrentSessionIdWithModel());
        } catch (final RuntimeException e) {
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_RETRY_FAILED_CHANGE_LOG_ENTRIES, getClass(), e,
                    "Could not reset ChangeLogEntries for model %s.", modelId);
        }
    }

    /**
     * Internal method invoked transactionally via the business object of this bean.
     * @param modelId The model ID.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @ExamInterceptors(GeneratorCreateCurrentEntityManagerInterceptor.class)
    public void startGeneratorForModel(final String modelId) {
        // The reset of all ChangeLogEntries runs first; only if it succeeds is the model removed
        // from the four ignored-model collections.
        LOGGER.info(LogCode.INFO_GENERATOR_MANAGER_START_GENERATOR, "Resetting Change Log and Missions for Model %s.", modelId);
        try {
            //Reset all ChangeLogEntries
            getGeneratorModelAPI().resetAllCLEs(CallerContext.getCurrentSessionIdWithModel());

            //Enable generator for this model
            MissionExecutor.getIgnoredModels().remove(modelId);
            ChangeDispatcher.getIgnoredModels().remove(modelId);
            ChangeLogEntryCleaner.getIgnoredModels().remove(modelId);
            RebuildAllHost.getIgnoredModels().remove(modelId);
        } catch (final RuntimeException e) {
            // On any failure the model is put back into all four ignored-model collections, so a
            // failed start leaves it stopped. Login and schema-version errors get their own log
            // code and message; everything else is reported as an internal start error.
            stopGeneratorForModels(new String[] {
                    modelId
            });
            if (e instanceof InvalidUserException || e instanceof IncompatibleSchemaVersionException) {
                throw MBeanUtil
                        .logAndCreateJMXRuntimeException(
                                LogCode.ERR_GENERATOR_MANAGER_LOGIN, getClass(), e,
                                "EXAM-Generator could not login to model %s. %s Could not start Generator.", modelId,
                                e.getMessage());
            }
            throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_GENERATOR_MANAGER_START_GENERATOR, getClass(), e,
                    "Internal error starting EXAM-Generator for model %s.\n", modelId, e.getMessage());
        }
    }

    /**
     * Setup JMX-Management.
     */
    @PostConstruct
    public void registerInJMX() {
        // Registers the container proxy rather than this instance, so JMX calls pass through the
        // EJB container with its transaction and interceptor handling. A non-compliant interface
        // is only logged, and the bean still starts, just without JMX access.
        LOGGER.info(LogCode.INFO_GENERATOR_MANAGER_REGISTER, "Registering %s at MBeanServer for JMX access.",
                getClass().getSimpleName());
        try {
            MBeanUtil.registerMBean(new AnnotatedStandardMXBean(getSessionContext().getBusinessObject(GeneratorManager.class), GeneratorManagerMXBean.class), MBEAN_NAME);
        } catch (final NotCompliantMBeanException e) {
            LOGGER.error(LogCode.ERR_GENERATOR_MANAGER_INTERNAL, e,
                    "Failed to register %s at MBeanServer for JMX access.", getClass().getSimpleName());
        }
    }

    /**
     * De-Register JMX-Management.
     */
    @PreDestroy
    public void unregisterFromJMX() {
        LOGGER.info(LogCode.INFO_GENERATOR_MANAGER_UNREGISTER, "Unregistering %s at MBeanServer from JMX access",
                getClass().getSimpleName());
        // Uses the same MBEAN_NAME as the registration, so the matching entry is removed.
        MBeanUtil.unregisterMBean(MBEAN_NAME);
    }

    /**
     * Internal method invoked transactionally via the business object of this bean.
     * @param modelId The model ID.
     * @return the incremental status.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @ExamInterceptors(GeneratorCreateCurrentEntityManagerInterceptor.class)
    public GeneratorStatusIncrementalForModel getModelGeneratorIncrementalStatusInternal(final String modelId) {
        // Mission counts per sub-generator are gathered first, then the ChangeLogEntry counts for
        // the model's session.
        final SubGeneratorStatusIncremental[] subGeneratorStatus = getSubGeneratorIncrementalStatus(modelId);
        final Map<String, Long> numChangeLogEntriesPerState = new HashMap<>();
        final String sessionId = getGeneratorSessionCache().getSessionId(modelId);
        final Map<XmProcessingState, Long> numCLEsPerState = getGeneratorModelAPI().getNumCLEsPerState(sessionId);
        final int numIncomplete = getGeneratorModelAPI().getNumCLEsToComplete(sessionId);
        // "incomplete" holds the number of entries still to complete; it is kept apart and not
        // added to "total".
        numChangeLogEntriesPerState.put("incomplete", Long.valueOf(numIncomplete));
        long numCLEs = 0;
        // Every state except OBSOLETE is stored under its name and summed into "total", e.g.
        // counts 3, 1 and 0 give a total of 4. The state map must hold an entry for each of these
        // states, otherwise longValue() throws a NullPointerException.
        for (final XmProcessingState xmProcessingState : XmProcessingState.VALUES) {
            if (xmProcessingState == XmProcessingState.OBSOLETE) {
                continue;
            }
            final Long count = numCLEsPerState.get(xmProcessingState);
            numChangeLogEntriesPerState.put(xmProcessingState.getName(), count);
            numCLEs += count.longValue();
        }
        numChangeLogEntriesPerState.put("total", Long.valueOf(numCLEs));

        // Each of the four enabled flags is the negation of membership in that processor's static
        // ignored-model collection.
        return new GeneratorStatusIncrementalForModel(modelId,
                numChangeLogEntriesPerState,
                !ChangeDispatcher.getIgnoredModels().contains(modelId),
                !MissionExecutor.getIgnoredModels().contains(modelId),
                !RebuildAllHost.getIgnoredModels().contains(modelId),
                !ChangeLogEntryCleaner.getIgnoredModels().contains(modelId),
                subGeneratorStatus);
    }

    /**
     * Internal method invoked transactionally via the business object of this bean.
     * @param modelId The model ID.
     * @param includeRebuildAllNotRequired Whether to include the final state 'not required'.
     * @param includeReleaseConfigurations Whether to include ReleaseConfigs into the status.
     * @return the RebuildAll status.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @ExamInterceptors(GeneratorCreateCurrentEntityManagerInterceptor.class)
    public GeneratorStatusRebuildAllForModel getModelGeneratorRebuildAllStatusInternal(final String modelId,
            final boolean includeRebuildAllNotRequired, final boolean includeReleaseConfigurations) {
        // The per-sub-generator status is computed first; the rest of this method only folds it
        // into model-wide totals.
        final SubGeneratorStatusRebuildAll[] subGeneratorStatus = getSubGeneratorRebuildAllStatus(modelId,
                includeRebuildAllNotRequired, includeReleaseConfigurations);
        final Map<RebuildAllState, Integer> numRebuildAllTasksPerRebuildAllState = new HashMap<>();
        final Map<Long, RebuildAllState> rebuildAllStatePerModelConfig = new HashMap<>();
        //aggregate
        for (final RebuildAllState state : RebuildAllState.values()) {
            int cnt = 0;
            for (final SubGeneratorStatusRebuildAll item : subGeneratorStatus) {
                final Integer stateValue = item.getNumRebuildAllTasksPerRebuildAllState().get(state);
                cnt += Checks.requireNonNull(stateValue, state.getName()).intValue();

                // A ModelConfig listed under several states or sub-generators is folded into one
                // state with aggregateRebuildAllStates; the first time a config is seen the
                // previous value is null. The folding follows the order of
                // RebuildAllState.values(), then of the sub-generator array.
                final Set<Long> modelConfigIDs = item.getModelConfigsPerRebuildAllState().get(state);
                if (modelConfigIDs != null) {
                    for (final Long id : modelConfigIDs) {
                        final RebuildAllState aggregated = RebuildAllStateUtil
                                .aggregateRebuildAllStates(rebuildAllStatePerModelConfig.get(id), state);
                        rebuildAllStatePerModelConfig.put(id, aggregated);
                    }
                }
            }
            numRebuildAllTasksPerRebuildAllState.put(state, cnt);
        }
        // Inverts the per-config map into state to set of config IDs; since each config is one key
        // there, it lands in exactly one set.
        final Map<RebuildAllState, Set<Long>> modelConfigsPerRebuildAllState = new HashMap<>();
        for (final Entry<Long, RebuildAllState> entry : rebuildAllStatePerModelConfig.entrySet()) {
            Set<Long> modelConfigs = modelConfigsPerRebuildAllState.get(entry.getValue());
            if (modelConfigs == null) {
                modelConfigs = new HashSet<>();
                modelConfigsPerRebuildAllState.put(Checks.requireNonNull(entry.getValue()), modelConfigs);
            }
            modelConfigs.add(entry.getKey());
        }

        return new GeneratorStatusRebuildAllForModel(modelId,
                numRebuildAllTasksPerRebuildAllState, modelConfigsPerRebuildAllState,
                !RebuildAllHost.getIgnoredModels().contains(modelId), subGeneratorStatus);
    }

    /**
     * @return the generatorModelAPI
     */
    protected GeneratorModelAPILocal getGeneratorModelAPI() {
        // Checks.requireNonNull throws if injection left the field null, so a missing bean fails
        // at this access rather than at a later dereference; the other accessors below work the
        // same way.
        return Checks.requireNonNull(generatorModelAPI);
    }

    /**
     * @return the versionConfigAPI
     */
    protected VersionConfigAPILocal getVersionConfigAPI() {
        return Checks.requireNonNull(versionConfigAPI);
    }

    /**
     * @return the rebuildAllHost
     */
    protected RebuildAllHostLocal getRebuildAllHost() {
        return Checks.requireNonNull(rebuildAllHost);
    }

    /**
     * @return the changeLogEntryTrigger
     */
    protected ChangeLogEntryTriggerLocal getChangeLogEntryTrigger() {
        return Checks.requireNonNull(changeLogEntryTrigger);
    }

    /**
     * @return the missionTrigger
     */
    protected MissionTriggerLocal getMissionTrigger() {
        return Checks.requireNonNull(missionTrigger);
    }

    /**
     * @return the generatorSessionCache
     */
    protected GeneratorSessionCacheLocal getGeneratorSessionCache() {
        return Checks.requireNonNull(generatorSessionCache);
    }

    /**
     * @return the generatorConfigurationCache
     */
    protected GeneratorConfigurationCache getGeneratorConfigurationCache() {
        return Checks.requireNonNull(generatorConfigurationCache);
    }

    /**
     * @return the changeLogEntryCleaner
     */
    protected ChangeLogEntryCleaner getChangeLogEntryCleaner() {
        return Checks.requireNonNull(changeLogEntryCleaner);
    }

    /**
     * @return the sessionContext
     */
    protected SessionContext getSessionContext() {
        // The session context supplies the business-object proxy used for every self-call that
        // needs a new transaction.
        return Checks.requireNonNull(sessionContext);
    }

    /**
     * Builds one incremental status per deployed sub-generator: mission counts per state keyed by
     * state name plus a "total" entry, e.g. counts 2 and 5 give a total of 7. JNDI failures become
     * a plain RuntimeException, which the status callers turn into a failed-model placeholder.
     */
    private SubGeneratorStatusIncremental[] getSubGeneratorIncrementalStatus(final String modelId) {
        try {
            final String sessionId = getGeneratorSessionCache().getSessionId(modelId);
            final Collection<Short> deployedIDs = getGeneratorConfigurationCache().getDeployedSubGeneratorIDs();
            final Map<Short, SubGeneratorStatusIncremental> statusMap = new HashMap<>(deployedIDs.size());
            for (final Short subGeneratorId : deployedIDs) {
                final Map<XmProcessingState, Long> missionsPerState = getGeneratorModelAPI()
                        .getNumMissionsPerStateForSubGenerator(sessionId, subGeneratorId);
                // Capacity is the number of states plus one for the "total" key.
                final Map<String, Long> numMissionsPerState = new HashMap<>(missionsPerState.size() + 1);
                long sumMissions = 0;
                for (final Entry<XmProcessingState, Long> entry : missionsPerState.entrySet()) {
                    numMissionsPerState.put(entry.getKey().getName(), entry.getValue());
                    sumMissions += Checks.requireNonNull(entry.getValue(), entry.getKey().getName()).longValue();
                }
                numMissionsPerState.put("total", Long.valueOf(sumMissions));

                statusMap.put(subGeneratorId,
                        new SubGeneratorStatusIncremental(subGeneratorId,
                                Checks.requireNonNull(getGeneratorConfigurationCache()
                                        .getDeployedSubGeneratorName(subGeneratorId.shortValue())),
                                numMissionsPerState));
            }
            // The array order follows HashMap iteration and is not sorted by sub-generator ID.
            return statusMap.values()
                    .toArray(new SubGeneratorStatusIncremental[statusMap.size()]);
        } catch (final NamingException e) {
            throw new RuntimeException("Error accessing JNDI to get deployed SubGenerators", e);
        }
    }

    /**
     * Builds the rebuild-all status per deployed sub-generator in two passes: first the task
     * counts per state from the stored state objects, then, for each ModelConfig and optionally
     * each ReleaseConfig, the state that config has for each sub-generator.
     */
    private SubGeneratorStatusRebuildAll[] getSubGeneratorRebuildAllStatus(final String modelId,
            final boolean includeRebuildAllNotRequired, final boolean includeReleaseConfigurations) {
        try {
            final String sessionId = getGeneratorSessionCache().getSessionId(modelId);
            final Collection<Short> deployedIDs = getGeneratorConfigurationCache().getDeployedSubGeneratorIDs();
            //find StatePOs per SubGen
            final Map<Short, Collection<XmSubGeneratorStatePO>> subGeneratorStatePOsBySubGen = getGeneratorModelAPI()
                    .findSubGeneratorStatePOsBySubGenerator(sessionId,
                            deployedIDs);

            //initialize basic structure and StatePO-Map
            final Map<Short, SubGeneratorStatusRebuildAll> statusMap = new HashMap<>(deployedIDs.size());
            final Map<IdSubGenerator, XmSubGeneratorStatePO> existingSubGeneratorStatePOs = new HashMap<>();
            for (final Short subGeneratorId : deployedIDs) {
                // Every state starts at 0, so later readers can rely on an entry for each state.
                final Map<RebuildAllState, Integer> numTasksPerState = new HashMap<>();
                for (final RebuildAllState rebuildAllState : RebuildAllState.values()) {
                    numTasksPerState.put(rebuildAllState, 0);
                }
                // The lookup result must contain an entry for every deployed sub-generator; a
                // missing one fails the requireNonNull check.
                final Collection<XmSubGeneratorStatePO> subGeneratorStatePOs = Checks
                        .requireNonNull(subGeneratorStatePOsBySubGen.get(subGeneratorId));
                for (final XmSubGeneratorStatePO xmSubGeneratorStatePO : subGeneratorStatePOs) {
                    // Increments the counter for the object's state, e.g. three objects in the
                    // same state raise it from 0 to 3.
                    final Integer oldCounter = numTasksPerState.get(xmSubGeneratorStatePO.getRebuildAllStatus());
                    numTasksPerState.put(xmSubGeneratorStatePO.getRebuildAllStatus(),
                            oldCounter == null ? 1 : Integer.valueOf(oldCounter.intValue() + 1));
                    // State objects of all sub-generators are also indexed by their ID for the
                    // per-config lookup in the second pass.
                    existingSubGeneratorStatePOs.put(xmSubGeneratorStatePO.getId(), xmSubGeneratorStatePO);
                }

                // Starts empty and is filled in the second pass through the item's getter.
                final Map<RebuildAllState, Set<Long>> modelConfigsPerRebuildAllState = new HashMap<>();
                statusMap.put(subGeneratorId,
                        new SubGeneratorStatusRebuildAll(subGeneratorId,
                                Checks.requireNonNull(getGeneratorConfigurationCache()
                                        .getDeployedSubGeneratorName(subGeneratorId.shortValue())),
                                numTasksPerState,
                                modelConfigsPerRebuildAllState));
            }

            //add ModelConfigs
            final List<Long> versionConfigIDs;
            if (includeReleaseConfigurations) {
                versionConfigIDs = getVersionConfigAPI()
                        .getVersionConfigIDs(sessionId,
                                Arrays.asList(VersionConfigKind.MODEL_CONFIG, VersionConfigKind.RELEASE_CONFIG));
            } else {
                versionConfigIDs = getVersionConfigAPI()
                        .getVersionConfigIDs(sessionId, VersionConfigKind.MODEL_CONFIG.getSingleton());
            }

            //create ModelConfig dependent rebuild-all state and collect the data to set the correct rebuild-all-state per modelconfig and subgen
            for (final Long versionConfigID : versionConfigIDs) {
                // For one config, the cache maps each task of the deployed sub-generators to its
                // state, given the state objects collected above.
                final Map<IdSubGenerator, RebuildAllState> rebuildAllTaskIdsAndRebuildAllStates = getGeneratorConfigurationCache()
                        .getRebuildAllTaskIdsAndRebuildAllStates(existingSubGeneratorStatePOs,
                                versionConfigID, deployedIDs);

                // Several tasks of the same sub-generator are folded into one state per
                // sub-generator with aggregateRebuildAllStates, starting from null.
                final Map<Short, RebuildAllState> aggregatedSubGenRebuildAllStates = new HashMap<>();
                for (final Entry<IdSubGenerator, RebuildAllState> entry : rebuildAllTaskIdsAndRebuildAllStates
                        .entrySet()) {
                    final Short subGeneratorId = entry.getKey().getSubGeneratorID();
                    final RebuildAllState oldRebuildAllState = aggregatedSubGenRebuildAllStates.get(subGeneratorId);
                    aggregatedSubGenRebuildAllStates.put(subGeneratorId,
                            RebuildAllStateUtil.aggregateRebuildAllStates(oldRebuildAllState,
                                    entry.getValue()));
                }

                for (final Short subGeneratorId : deployedIDs) {
                    final SubGeneratorStatusRebuildAll subGeneratorStatusItem = Checks
                            .requireNonNull(statusMap.get(subGeneratorId));

                    final Map<RebuildAllState, Set<Long>> modelConfigsPerRebuildAllState = subGeneratorStatusItem
                            .getModelConfigsPerRebuildAllState();

                    // A sub-generator without any task for this config counts as NOT_REQUIRED, and
                    // such entries are dropped unless NOT_REQUIRED was asked for. The flag only
                    // affects these config sets, not the task counters from the first pass.
                    RebuildAllState rebuildAllState = aggregatedSubGenRebuildAllStates.get(subGeneratorId);
                    if (rebuildAllState == null) {
                        rebuildAllState = RebuildAllState.NOT_REQUIRED;
                    }
                    if (!includeRebuildAllNotRequired && rebuildAllState == RebuildAllState.NOT_REQUIRED) {
                        continue;
                    }

                    // The config ID is added to the set for its folded state, and the set is
                    // created on first use.
                    Set<Long> modelConfigIDs = modelConfigsPerRebuildAllState.get(rebuildAllState);
                    if (modelConfigIDs == null) {
                        modelConfigIDs = new HashSet<>();
                        modelConfigsPerRebuildAllState.put(rebuildAllState, modelConfigIDs);
                    }
                    modelConfigIDs.add(versionConfigID);
                }
            }

            // As in the incremental variant, the array order follows HashMap iteration.
            return statusMap.values()
                    .toArray(new SubGeneratorStatusRebuildAll[statusMap.size()]);
        } catch (final NamingException e) {
            throw new RuntimeException("Error accessing JNDI to get deployed SubGenerators", e);
        }
    }

    /**
     * Throws IllegalArgumentException when the session cache does not list the ID, before any
     * model data is touched.
     */
    private void checkModelID(final String modelId) {
        final Collection<String> allModelIDs = getGeneratorSessionCache().getAllModelIDs();
        if (!allModelIDs.contains(modelId)) {
            throw new IllegalArgumentException("Undefined Model-ID \"" + modelId + "\".");
        }
    }

    /**
     * Collects every unknown ID before failing, e.g. a, x and y with x and y unknown gives a
     * message naming "x, y". An empty array passes, and a null array throws a NullPointerException
     * in the loop.
     */
    private void checkModelIDs(final String[] modelIds) {
        final Collection<String> allModelIDs = getGeneratorSessionCache().getAllModelIDs();
        StringBuilder illegalModelIDs = null;
        for (final String modelId : modelIds) {
            if (!allModelIDs.contains(modelId)) {
                // The first unknown ID creates the builder; each later one is preceded by a comma
                // and a space.
                if (illegalModelIDs == null) {
                    illegalModelIDs = new StringBuilder();
                } else {
                    illegalModelIDs.append(", ");
                }
                illegalModelIDs.append(modelId);
            }
        }
        if (illegalModelIDs != null) {
            throw new IllegalArgumentException("Undefined Model-IDs:" + illegalModelIDs + "\".");
        }
    }

    /**
     * Converts an array of objects to an unmodifiable collection
     * @param array The array.
     * @return A collection containing the array elements. Null maps to null.
     */
    public static <T> Collection<T> arrayToUnmodifiableCollection(final T[] array) {
        // Null is passed through so that the callers' Checks.requireNonNull calls can report their
        // own message. The result is a read-only view over Arrays.asList, which is backed by the
        // array, so later writes to the array show through.
        if (array == null) {
            return null;
        }
        return Collections.unmodifiableCollection(Arrays.asList(array));
    }

    /**
     * Converts an array of shorts to an unmodifiable collection of Shorts
     * @param array The array.
     * @return A collection containing the array elements. Null maps to null.
     */
    public static Collection<Short> arrayToUnmodifiableCollection(final short[] array) {
        // Boxes each short into a new list, so the result no longer follows the array afterwards;
        // e.g. {3, 7} becomes [3, 7].
        if (array == null) {
            return null;
        }
        final Collection<Short> result = new ArrayList<>(array.length);
        for (final short s : array) {
            result.add(Short.valueOf(s));
        }
        return Collections.unmodifiableCollection(result);
    }

    /**
     * Converts an array of longs to an unmodifiable collection of Longs
     * @param array The array.
     * @return A collection containing the array elements. Null maps to null.
     */
    public static Collection<Long> arrayToUnmodifiableCollection(final long[] array) {
        // Same copy-and-box approach for long IDs; null again maps to null.
        if (array == null) {
            return null;
        }
        final Collection<Long> result = new ArrayList<>(array.length);
        for (final long s : array) {
            result.add(Long.valueOf(s));
        }
        return Collections.unmodifiableCollection(result);
    }

    /**
     * Safe conversion. Returns 0 if l is null.
     * @param l The source value
     * @return l as an int (or 0, if null)
     */
    public static int longToInt(final Long l) {
        // Long.intValue keeps only the low 32 bits, so values outside the int range wrap, e.g.
        // 4294967297L gives 1.
        return l == null ? 0 : l.intValue();
    }
}
