/*
 * Reserves batches of missions for a model and runs each one through the sub-generator its action
 * belongs to, as a stateless EJB. The asynchronous processGeneratorObjects entry point passes the
 * event-time map to the inherited processGeneratorObjectsImpl, and the overridden hooks supply the
 * mission reservation, the session context and cache, the batch size, the ignored-model check and
 * the trigger interval. processGeneratorObject runs one mission in its own new transaction, and
 * setGeneratorObjectFailedImmediate marks one as failed in another. Running a mission means
 * looking up its action metadata and deployed sub-generator, clearing the inconsistencies that
 * action produced earlier, checking that the referred version picker or config still exists, and
 * then calling the sub-generator before the mission is marked processed.
 */
package de.vw.exam.server.generator.base.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.IGeneratorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IReserveGeneratorObjectListener;
import de.vw.exam.server.bo.modelling.modelapi.api.IUntypedGeneratorSubject;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.generator.GeneratorObjectsLockedException;
import de.vw.exam.server.data.design.po.generatordata.XmMissionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.types.XmActionScope;
import de.vw.exam.server.data.design.po.types.XmProcessingState;
import de.vw.exam.server.data.design.so.gen.MissionSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.generator.base.api.GeneratorObjectEventTimes;
import de.vw.exam.server.generator.base.api.local.MissionExecutorLocal;
import de.vw.exam.server.generator.base.definitions.LogCode;
import de.vw.exam.server.generator.base.view.GeneratorSessionCacheLocal;
import de.vw.exam.server.generator.subgenerator.api.AbortActionException;
import de.vw.exam.server.generator.subgenerator.api.AbstractSubGenerator;
import de.vw.exam.server.generator.subgenerator.api.GenerationResultCollector;
import de.vw.exam.server.generator.subgenerator.api.IGenerationResultCollector;
import de.vw.exam.server.generator.subgenerator.api.IGeneratorActionMetadata;
import de.vw.exam.server.generator.subgenerator.api.ISubGenerator;
import de.vw.exam.server.generator.subgenerator.api.util.UntypedGeneratorSubject;
import de.vw.exam.server.shared.common.PropertyUtil;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.shared.common.gc.util.GeneratorCommonConventions;
import de.vw.exam.shared.common.util.datatypes.ComparableValidator;
import de.vw.exam.shared.common.util.datatypes.Range;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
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

/**
 * EJB, which reserves new missions and calls
 * the deployed SubGenerators to process those missions.
 */
@Stateless @Local(MissionExecutorLocal.class) @LocalBean
public class MissionExecutor extends AbstractGeneratorObjectProcessor implements MissionExecutorLocal {

    public static final String UNKNOWN_MISSION_KEY = "<unknown mission key>";

    private static final ExamLogger LOGGER = ExamLogger.getLogger(MissionExecutor.class);

    /**
     * Must be concurrent, as it is exposed for modification via {@link #getIgnoredModels()}.
     */
    protected static final Set<String> IGNORED_MODEL_IDS
                = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Used only to initialize the caller context for the sub-generator in processMission.
     */
    @EJB(lookup="java:global/exam/ModelAPILocal")
    private IModelAPI modelAPI;

    /**
     * Finds missions by ID, deletes an action's earlier model inconsistencies, reserves the next
     * batch of missions and backs the result collector.
     */
    @EJB(lookup="java:global/exam/GeneratorModelAPILocal")
    private IGeneratorModelAPI generatorModelAPI;

    /**
     * Looks up version pickers and version configs for the scope check, and is also passed into
     * the caller-context initialization.
     */
    @EJB(lookup="java:global/exam/VersionConfigAPILocal")
    private IVersionConfigAPI versionConfigAPI;

    /**
     * Maps a model ID to a session ID in the methods that receive only a model ID instead of
     * reading the session from the current caller context.
     */
    @EJB
    private GeneratorSessionCacheLocal generatorSessionCache;

    /**
     * Supplies the action metadata and the deployed sub-generator for a mission's sub-generator ID
     * and action ID.
     */
    @EJB
    private GeneratorConfigurationCache generatorConfigurationCache;

    /**
     * Injected by the container and handed to the base class through getSessionContext.
     */
    @Resource
    private SessionContext sessionContext;

    /**
     * The simple runtime class name, which also appears in the internal-error log message.
     */
    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    /**
     * Runs asynchronously and outside any transaction, so transactional work has to happen in
     * methods such as processGeneratorObject that start their own.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    @Asynchronous
    @ExamInterceptors({ LogActivityInterceptor.class })
    public Future<Void> processGeneratorObjects(ConcurrentMap<String, GeneratorObjectEventTimes> generatorObjectEventTimes) {
        try {
            return processGeneratorObjectsImpl(generatorObjectEventTimes);
        } catch (RuntimeException e) {
            // A runtime exception is logged under the internal-error code and not rethrown; null
            // is returned in its place.
            LOGGER.error(LogCode.ERR_MISSION_EXECUTOR_INTERNAL, e, "Internal Error in %s.", getName());
            return null;
        }
    }

    /**
     * Processes the given Mission
     *
     * @param missionId ID of the Mission to process
     * @return always {@code null}
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @ExamInterceptors({ GeneratorCreateCurrentEntityManagerInterceptor.class })
    public Object processGeneratorObject(String modelId, Long missionId) {
        //Fetch the Mission to process
        XmMissionPO mission = generatorModelAPI.findMissionById(CallerContext.getSessionIdWithModel(), IdUtil.asVAL(missionId));
        // A mission deleted since its reservation is skipped without any status change; the lookup
        // uses the session of the current caller context, not the modelId parameter.
        if(mission == null) {
            LOGGER.verbose(LogCode.VERBOSE, "Ignoring no more existing Mission with ID %d for Model %s",
                            missionId, CallerContext.getCurrentModelName());
            return null; //Mission has been deleted.
        }

        // One collector per mission gathers the model inconsistencies the sub-generator reports;
        // they are stored only if the sub-generator returns normally.
        GenerationResultCollector collector = new GenerationResultCollector(generatorModelAPI);

        // An obsolete mission skips all sub-generator work but still reaches the PROCESSED status
        // at the end of the method.
        boolean isObsolete = mission.getStatus() == XmProcessingState.OBSOLETE;
        LOGGER.verbose(LogCode.VERBOSE,
              "Executing " + (isObsolete ? "obsolete " : "") + "Mission with ID %d for user %s in model %s.\n"
            + "(SubGenerator ID: %d, ActionID: %d, Affected Element: ID = %d Branch = %d Version = %d, ModelConfig Or VersionPicker ID: %d)",
              missionId,  mission.getCausingUser(), CallerContext.getCurrentModelName(), mission.getSubGeneratorId(),
              mission.getActionId(), IdUtil.asPO(mission.getElementId()), IdUtil.asPO(mission.getBranchId()),
              IdUtil.asPO(mission.getVersionId()), IdUtil.asPO(mission.getConfigOrPickerId()));

        if (!isObsolete) {

            IGeneratorActionMetadata actionMetadata;
            ISubGenerator subGenerator;
            try {
                // Both lookups go through the configuration cache, which can throw NamingException
                // when resolving deployed sub-generators over JNDI.
                actionMetadata = generatorConfigurationCache.getActionMetadata(mission.getSubGeneratorId(), mission.getActionId());
                if (actionMetadata == null) {
                    // This exception is not a NamingException, so it escapes the catch below and
                    // leaves the method before the status is changed.
                    throw new ServerInternalErrorException("Unknown Action ID in Mission.\n", mission.toString(), null);
                }
                subGenerator = generatorConfigurationCache.getDeployedSubGenerator(mission.getSubGeneratorId());
            } catch (NamingException e) {
                // The NamingException is rethrown unchecked, so the mission status is likewise
                // left untouched.
                throw new RuntimeException("Error retrieving deployed Subgenerators from JNDI.", e);
            }

            // This deletion comes before the scope check, so the action's earlier inconsistencies
            // are removed even when the referred picker or config is gone and the sub-generator
            // does not run.
            if (actionMetadata.getGeneratesModelInconsistencies()) { //Delete old calculated Model Inconsistencies for this Action by this SubGenerator for this Generator Object
                IUntypedGeneratorSubject generatorSubject = new UntypedGeneratorSubject(mission);
                generatorModelAPI.deleteModelInconsistencies(CallerContext.getSessionIdWithModel(),
                                                             actionMetadata, generatorSubject,
                                                             GeneratorCommonConventions.convertToNullableCause(mission.getCause()));
            }

            // check if the referred model scope still exists
            if (doesReferredScopeExist(mission, actionMetadata)) {
                // When the scope no longer exists the mission is skipped without a log entry and
                // still marked PROCESSED below.
                processMission(mission, collector, actionMetadata, subGenerator);
            }
        }

        // Mark Mission as processed
        mission.setStatus(XmProcessingState.PROCESSED);
        return null;
    }//end processGeneratorObject(String, Long)

    /**
     * Only VERSION_PICKER and VERSION_CONFIG scopes are checked; for example, a VERSION_PICKER
     * mission whose picker was deleted gets an empty map from findVersionPickers and yields false.
     */
    private boolean doesReferredScopeExist(XmMissionPO mission, IGeneratorActionMetadata actionMetadata) {
        if (actionMetadata.getActionScope() == XmActionScope.VERSION_PICKER) {
            // check if version picker still exist
            Map<Long,XmVersionPickerPO> versionPickers = this.versionConfigAPI.findVersionPickers(CallerContext.getSessionIdWithModel(), IdUtil.asPOList0(mission.getConfigOrPickerId()));
            if (versionPickers.isEmpty()) {
                return false;
            }
        } else if (actionMetadata.getActionScope() == XmActionScope.VERSION_CONFIG) {
            // check if version config still exists
            XmVersionConfigPO versionConfig = this.versionConfigAPI.findVersionConfig(CallerContext.getSessionIdWithModel(), IdUtil.asPO(mission.getConfigOrPickerId()));
            // A missing version config comes back as null rather than an exception, which makes
            // the caller skip the mission.
            if (versionConfig == null) {
                return false;
            }
        }
        // other scopes are independent from versioning
        return true;
    }

    /**
     * Prepares the caller context from the action metadata and the mission's config-or-picker ID,
     * calls the sub-generator, then stores the collected inconsistencies in the current session.
     */
    private void processMission(XmMissionPO mission, IGenerationResultCollector genResultCollector,
                                                                      IGeneratorActionMetadata actionMetadata, ISubGenerator subGenerator) {
        try {
            // Check and initialize the caller context for the SubGenerator
            boolean callerContextValid = AbstractSubGenerator.initCallerContextExtended(modelAPI, versionConfigAPI, actionMetadata, mission.getConfigOrPickerId());

            if (!callerContextValid) {
                // This unchecked exception is not an AbortActionException, so it propagates out of
                // processGeneratorObject and the PROCESSED status is never set.
                throw new RuntimeException("Mission with ID " + IdUtil.asPO(mission.getId()) + " has invalid context. Missions like this must not be created.");
            }
            subGenerator.processMission(mission, genResultCollector);
            // Now that the Generator has performed its service, insert collected Model Inconsistencies
            genResultCollector.storeModelInconsistencies(CallerContext.getSessionIdWithModel());
        } catch(AbortActionException abortActionException) {
            // An abort counts as an expected outcome: it is logged only at verbose level and the
            // caller still marks the mission PROCESSED.
            LOGGER.verbose(LogCode.VERBOSE,
                    "Aborted execution of Mission with ID %d for user %s in model %s.\n"
                    + "Reason: %s\n"
                    + "(SubGenerator ID: %d, ActionID: %d, Affected Element: ID = %d Branch = %d Version = %d, ModelConfig Or VersionPicker ID: %d)",
                    IdUtil.asPO(mission.getId()), mission.getCausingUser(), CallerContext.getCurrentModelName(),
                    abortActionException.getMessage(), mission.getSubGeneratorId(), mission.getActionId(),
                    IdUtil.asPO(mission.getElementId()), IdUtil.asPO(mission.getBranchId()), IdUtil.asPO(mission.getVersionId()),
                    IdUtil.asPO(mission.getConfigOrPickerId()));
        }
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @ExamInterceptors({GeneratorCreateCurrentEntityManagerInterceptor.class})
    public void setGeneratorObjectFailedImmediate(String modelId, long generatorObjectId, Throwable e) {
        // Runs in its own new transaction, separate from the one that was processing the mission;
        // the session is resolved from the model ID through the session cache.
        String sessionId = generatorSessionCache.getSessionId(modelId);
        XmMissionPO mission = generatorModelAPI.findMissionById(sessionId, generatorObjectId);

        if (mission != null) { // may have been deleted in the meantime
            // The mission's properties SO supplies the element kind name for the log message.
            MissionSO missionSO = SOGetterSetter.getMissionPropertiesSO(mission);
            LOGGER.error(LogCode.ERR_MISSION_EXECUTOR_PROCESSING_MISSION, e, "Error executing Mission %d with ActionID %d, for %s %d"
                                                                           + " with SubGenerator %d in Model %s.\n",
                              IdUtil.asPO(generatorObjectId), mission.getActionId(), missionSO.getElementKind().getName(),
                              IdUtil.asPO(mission.getElementId()), mission.getSubGeneratorId(), modelId);
            // FAILED is set only when the mission still exists; otherwise only the error with the
            // mission and model IDs is logged.
            mission.setStatus(XmProcessingState.FAILED);
        } else {
            LOGGER.error(LogCode.ERR_MISSION_EXECUTOR_PROCESSING_MISSION, e, "Error executing Mission %d in Model %s.\n",
                              IdUtil.asPO(generatorObjectId), modelId);
        }
    }

    /**
     * Claims up to maxNumGeneratorObjects missions for this instance ID, using the shared hash
     * calculator to compute mission lock hashes.
     */
    @Override
    protected List<Long> reserveNextGeneratorObjectsImmediate(String modelId, int maxNumGeneratorObjects, IReserveGeneratorObjectListener reserveGeneratorObjectListener) throws GeneratorObjectsLockedException {
        String sessionId = generatorSessionCache.getSessionId(modelId);

        try {
            // The first getInstance call builds the calculator, which performs JNDI lookups and
            // reinitializes mission hashes for every model; that is where the NamingException
            // comes from.
            return generatorModelAPI.reserveNextMissionsImmediate(sessionId, maxNumGeneratorObjects, getInstanceId(), MissionHashCalculator.getInstance(), reserveGeneratorObjectListener);
        } catch (NamingException namingException) {
            throw new RuntimeException("Error reserving next Missions for model with ID " + modelId + ". Error requesting SubGenerators from JNDI.", namingException);
        }
    }

    @Override
    protected SessionContext getSessionContext() {
        return sessionContext;
    }

    @Override
    protected GeneratorSessionCacheLocal getGeneratorSessionCache() {
        return generatorSessionCache;
   }


    /**
     * The batch size is read from the system property on every call, so a changed property applies
     * to the next reservation.
     */
    @Override
    protected int getNumGeneratorObjectsToReserve() {
        return getNumMissionsToReserve();
    }

    @Override
    protected boolean isIgnoreModel(String modelId) {
        // Checks the shared static set, so a model added through getIgnoredModels is ignored by
        // every bean instance from its next check on.
        return IGNORED_MODEL_IDS.contains(modelId);
    }

    @Override
    protected long getGeneratorObjectTriggerInterval() {
        // The trigger interval is taken from MissionTrigger, including its default when none is
        // configured.
        return MissionTrigger.getMissionTriggerIntervalOrDefault();
    }

    /**
     * Returns the live concurrent set itself, so callers add or remove ignored model IDs directly
     * on it.
     */
    public static Set<String> getIgnoredModels() {
        return IGNORED_MODEL_IDS;
    }

    /**
     * Reads numMissionsToReserve with default 3; the validator limits it to 1 through
     * Integer.MAX_VALUE, both ends inclusive, so an unset property means 3 missions per
     * reservation.
     */
    public static int getNumMissionsToReserve() {
        return PropertyUtil.<Integer>getSystemProperty("de.vw.exam.server.generator.base.numMissionsToReserve",
                3, LOGGER, LogCode.ERR_MISSION_EXECUTOR_INVALID_NUM_MISSIONS_TO_RESERVE,
                new ComparableValidator<Integer>("de.vw.exam.server.generator.base.numMissionsToReserve",
                        Arrays.asList( new Range<Integer>(Integer.valueOf(1), true, Integer.valueOf(Integer.MAX_VALUE), true) )));
    }
}//end MissionExecutor
