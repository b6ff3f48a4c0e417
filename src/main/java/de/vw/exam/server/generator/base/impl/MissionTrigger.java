package de.vw.exam.server.generator.base.impl;

import de.vw.exam.server.generator.base.api.local.MissionTriggerLocal;
import de.vw.exam.server.generator.base.definitions.LogCode;
import de.vw.exam.server.shared.common.PropertyUtil;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.util.datatypes.ComparableValidator;
import de.vw.exam.shared.common.util.datatypes.Range;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;

/**
 * This bean is responsible for submitting Generator mission execution requests
 * to the generator mission trigger queue.
 */
@Singleton(name="MissionTrigger")
@Local(MissionTriggerLocal.class)
@LocalBean
@EJB(
	name="java:global/exam/MissionTriggerLocal",
	beanInterface=MissionTriggerLocal.class
)
public class MissionTrigger extends AbstractGeneratorTrigger implements MissionTriggerLocal {

	private static final ExamLogger LOGGER = ExamLogger.getLogger(MissionTrigger.class);
	
	@Resource(mappedName="GeneratorMissionTriggerQueueFactory")
	private QueueConnectionFactory missionTriggerQueueConnectionFactory;

	@Resource(mappedName="GeneratorMissionTriggerQueue")
	private Queue missionTriggerQueue;

	/**
	 * Every timer-related method passes this context to the base class.
	 */
	@Resource
	private SessionContext sessionContext;

	@Override
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public void trigger(final String modelID, final int numMissions) {
		// NOT_SUPPORTED runs the send outside any caller transaction, so the queued request is not
		// bound to the caller's commit or rollback.
		super.sendToGeneratorObjectTriggerQueue(modelID, numMissions); 
	}

	/**
	 * Retrieves the current time interval for the timer used to trigger the
	 * generator (expressed in milliseconds).
	 * @return the current timer-based generator trigger interval.
	 */
	@Override
	public long getCurrentTimerBasedTriggeringInterval() {
		return getCurrentTimerBasedTriggeringInterval(this.sessionContext);
	}
	
	/**
	 * Creates or updates the timer of this class with the specified interval.
	 * @param currentInterval the time interval expressed in milliseconds
	 * or <code>null</code>.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void updateTimerBasedTriggeringInterval(final Long currentInterval) {
		super.updateTimerBasedTriggeringInterval(this.sessionContext, currentInterval);
	}

	/**
	 * Initializes the timer for this class.
	 */
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public void init() {
		LOGGER.info(
			LogCode.INFO_MISSION_TRIGGER_INIT,
			"EXAM Generator initializing MissionTrigger...");
		// This is a plain call through this rather than through the container, so REQUIRES_NEW on
		// the called method is not applied. It runs under init's NOT_SUPPORTED attribute.
		updateTimerBasedTriggeringInterval(null);
	}
	
	/** Callback method for handling timer timeout */
	@Timeout
	public void timeoutCallback(Timer timer) {
		super.onTimeout(timer, this.sessionContext);
	}
	
	@Override
	protected Queue getTriggerQueue() {
		return this.missionTriggerQueue;
	}

	@Override
	protected QueueConnectionFactory getTriggerQueueConnectionFactory() {
		return this.missionTriggerQueueConnectionFactory;
	}

	@Override
	protected long getGeneratorObjectTriggerInterval() {
		// This goes through PropertyUtil on every call instead of keeping the interval in a field.
		return getMissionTriggerIntervalOrDefault();
	}

	@Override
	protected ExamLogger getLogger() {
		return LOGGER;
	}

	/** Returns the configured mission trigger interval, or 10000 ms if it is invalid. */
	public static long getMissionTriggerIntervalOrDefault() {
		try {
			return getMissionTriggerInterval();
		}
		catch (IllegalArgumentException ex) {
			// Any IllegalArgumentException raised while reading the property ends here and yields
			// 10000 ms, the same value as the property default.
			LOGGER.error(
				LogCode.ERR_MISSION_TRIGGER_INTERVAL,
				ex,
				"Not using System Property %s",
				"de.vw.exam.server.generator.base.missionExecutorTriggerInterval");
			return 10000L;
		}
	}

	/** Reads the mission trigger interval; allowed are values up to 0 or from 5000 on. */
	public static long getMissionTriggerInterval() throws IllegalArgumentException {
		// The accepted values are up to 0 or from 5000 on, both ranges inclusive, so 1 to 4999
		// fall in neither. 10000 is the default passed to PropertyUtil.
		final String propertyName = "de.vw.exam.server.generator.base.missionExecutorTriggerInterval";
		return PropertyUtil.getSystemProperty(
			propertyName,
			10000L,
			LOGGER,
			LogCode.ERR_MISSION_TRIGGER_INTERVAL,
			new ComparableValidator(
				propertyName,
				new Range[] {
					Range.longIncluding(Long.MIN_VALUE, 0L),
					Range.longIncluding(5000L, Long.MAX_VALUE)}));
	}

}
