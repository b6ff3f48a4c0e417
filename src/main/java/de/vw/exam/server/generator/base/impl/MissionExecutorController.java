/*
 * Receives messages from the mission trigger queue and passes each to the inherited
 * processMessage, which this class configures through its overridden hooks: the injected mission
 * executor as processor, "Mission" or "Missions" as log names, a concurrency limit, a logger with
 * its internal-error code, and a static data holder. The static helpers expose the number of
 * active mission executors and the configured maximum, which MissionHashCalculator also uses to
 * size its default hash range.
 */
package de.vw.exam.server.generator.base.impl;

import de.vw.exam.server.generator.base.api.IGeneratorObjectProcessor;
import de.vw.exam.server.generator.base.api.local.MissionExecutorLocal;
import de.vw.exam.server.generator.base.definitions.LogCode;
import de.vw.exam.server.shared.common.PropertyUtil;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.util.datatypes.ComparableValidator;
import de.vw.exam.shared.common.util.datatypes.Range;

import java.util.Arrays;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJB;
import javax.ejb.MessageDriven;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Reacts on JMS messages of the Mission trigger queue and starts processing of Missions.
 */
@MessageDriven(mappedName = "GeneratorMissionTriggerQueue", activationConfig = { @ActivationConfigProperty(propertyName="sendUndeliverableMsgsToDMQ",
                                                                                                            propertyValue="false") })
public class MissionExecutorController extends AbstractGeneratorObjectProcessorController implements MessageListener {

    private static final ExamLogger LOGGER = ExamLogger.getLogger(MissionExecutorController.class);

    // The local mission executor bean that the inherited controller logic drives.
    @EJB
    private MissionExecutorLocal missionExecutor;

    // Static, so every pooled listener instance shares the same bookkeeping, including the
    // active-processor count read by getNumActiveMissionExecutors.
    private static final GeneratorObjectProcessorControllerStaticData STATIC_DATA =
            new GeneratorObjectProcessorControllerStaticData(LOGGER);

    // Runs without a transaction.
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void onMessage(Message message) {
        processMessage(message);
    }

    @Override
    protected GeneratorObjectProcessorControllerStaticData getStaticData() {
        return STATIC_DATA;
    }

    @Override
    protected IGeneratorObjectProcessor getGeneratorObjectProcessor() {
        return this.missionExecutor;
    }

    @Override
    protected String getGeneratorObjectName(boolean plural) {
        return plural ? "Missions" : "Mission";
    }

    @Override
    protected short getMaxNumConcurrentGeneratorObjectProcessors() {
        return getMaxNumConcurrentMissionExecutors();
    }

    @Override
    protected ExamLogger getLogger() {
        return LOGGER;
    }

    @Override
    protected LogCode getInternalErrorCode() {
        return LogCode.ERR_MISSION_EXECUTOR_INTERNAL;
    }

    public static int getNumActiveMissionExecutors() {
        return STATIC_DATA.getNumActiveGeneratorObjectProcessors();
    }

    // Reads maxNumConcurrentMissionExecutors with default 5, limited to 1 through Short.MAX_VALUE
    // inclusive; MissionHashCalculator multiplies it by the cluster node count, so 2 nodes with
    // the default give at least 10 hash values.
    public static short getMaxNumConcurrentMissionExecutors() {
        return PropertyUtil.<Short>getSystemProperty("de.vw.exam.server.generator.base.maxNumConcurrentMissionExecutors",
                (short) 5, LOGGER, LogCode.ERR_MISSION_EXECUTOR_INVALID_MAX_NUM_CONCURRENT_MISSION_EXECUTORS,
                new ComparableValidator<Short>("de.vw.exam.server.generator.base.maxNumConcurrentMissionExecutors",
                        Arrays.asList( new Range<Short>(Short.valueOf((short)1), true, Short.valueOf(Short.MAX_VALUE), true) )));
    }

}//end MissionExecutorController
