package de.vw.exam.server.generator.base.impl;

import de.vw.exam.server.generator.base.api.local.ChangeLogEntryTriggerLocal;
import de.vw.exam.server.generator.base.definitions.LogCode;
import de.vw.exam.server.shared.common.PropertyUtil;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.util.datatypes.ComparableValidator;
import de.vw.exam.shared.common.util.datatypes.Range;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.EJBs;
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
 * The singleton ChangeLogEntryTrigger triggers the processing of
 * ChangeLogEntries via a queue and a timer.
 */
@Singleton(name="ChangeLogEntryTrigger")
@Local(ChangeLogEntryTriggerLocal.class)
@LocalBean
@EJBs( {
		// The no-interface view and ChangeLogEntryTriggerLocal are each referenced under their own
		// java:global name.
		@EJB(name=ChangeLogEntryTrigger.GLOBAL_JNDI_NAME,
				beanInterface=ChangeLogEntryTrigger.class),
		@EJB(name="java:global/exam/ChangeLogEntryTriggerLocal",
				beanInterface=ChangeLogEntryTriggerLocal.class)
}
)
public class ChangeLogEntryTrigger extends AbstractGeneratorTrigger implements ChangeLogEntryTriggerLocal {
	// Used as the name of the first @EJB entry above, so both must stay the same.
	public static final String GLOBAL_JNDI_NAME = "java:global/exam/ChangeLogEntryTrigger";
	private static final ExamLogger LOGGER = ExamLogger
			.getLogger(ChangeLogEntryTrigger.class);

	/**
	 * Connection factory for sending messages to the queue
	 * GeneratorChangeLogEntryTriggerQueue
	 */
	@Resource(mappedName = "GeneratorChangeLogEntryTriggerQueueFactory")
	private QueueConnectionFactory generatorChangeLogEntryTriggerQueueConnectionFactory;

	/**
	 * Trigger messages are sent to this queue.
	 */
	@Resource(mappedName = "GeneratorChangeLogEntryTriggerQueue")
	private Queue generatorChangeLogEntryTriggerQueue;

	/**
	 * Context of the EJBs
	 */
	@Resource
	private SessionContext sessionContext;

	@Override
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public void trigger(String modelID, int numChangeLogEntries) {
		// No transaction, so the queue message is sent right away rather than when a caller's
		// transaction commits.
		sendToGeneratorObjectTriggerQueue(modelID, numChangeLogEntries);
	}

	@Override
	public long getCurrentTimerBasedTriggeringInterval() {
		return getCurrentTimerBasedTriggeringInterval(sessionContext);
	}

	/**
	 * Sets the ChangeLogEntry trigger interval to the configured value.
	 * 
	 * @param currentInterval
	 *            either null, or the current interval.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void updateTimerBasedTriggeringInterval(Long currentInterval) {
		updateTimerBasedTriggeringInterval(sessionContext, currentInterval);
	}

	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public void init() {
		LOGGER.info(LogCode.INFO_CHANGE_LOG_ENTRY_TRIGGER_INIT,
				"EXAM Generator initializing ChangeLogEntryTrigger...");

		// Null forces the timer to be recreated regardless of any current interval.
		updateTimerBasedTriggeringInterval(null);
	}

	/**
	 * Called when the timer expires; delegates to the timeout handling of
	 * the base class.
	 * 
	 * @param timer the expired timer
	 */
	@Timeout
	public void timeoutCallback(Timer timer) {
		onTimeout(timer, sessionContext);
	}

	@Override
	protected Queue getTriggerQueue() {
		return generatorChangeLogEntryTriggerQueue;
	}

	@Override
	protected QueueConnectionFactory getTriggerQueueConnectionFactory() {
		return generatorChangeLogEntryTriggerQueueConnectionFactory;
	}

	@Override
	protected long getGeneratorObjectTriggerInterval() {
		// The base class reads the interval through this method, so an invalid setting falls back
		// to 10000 ms instead of failing.
		return getChangeLogEntryTriggerIntervalOrDefault();
	}

	@Override
	protected ExamLogger getLogger() {
		return LOGGER;
	}

	/**
	 * Get the configured ChangeLogEntryTriggerInterval in ms, or 10000 ms if
	 * the configured value is invalid.
	 * 
	 * @return the trigger interval
	 */
	public static long getChangeLogEntryTriggerIntervalOrDefault() {
		// Only IllegalArgumentException is turned into the 10000 ms default. Other exceptions
		// reach the caller.
		try {
			return getChangeLogEntryTriggerInterval();
		} catch (final IllegalArgumentException e) {
			LOGGER.error(LogCode.ERR_CHANGE_DISPATCHER_TRIGGER_INTERVAL, e,
					"Not using System Property %s",
					"de.vw.exam.server.generator.base.changeDispatcherTriggerInterval");
			return 10000L;
		}
	}

	/**
	 * Get the configured ChangeLogEntryTriggerInterval in ms.
	 * 
	 * @return the configured trigger interval
	 */
	public static long getChangeLogEntryTriggerInterval()
			throws IllegalArgumentException {
		// Valid values are 0 or below, or 5000 and up. Values from 1 to 4999 are rejected. Default
		// is 10000 ms.
		return PropertyUtil
				.getSystemProperty(
						"de.vw.exam.server.generator.base.changeDispatcherTriggerInterval",
						10000L,
						LOGGER,
						LogCode.ERR_CHANGE_DISPATCHER_TRIGGER_INTERVAL,
						new ComparableValidator(
								"de.vw.exam.server.generator.base.changeDispatcherTriggerInterval",
								new Range[] { Range.longIncluding(
										Long.MIN_VALUE, 0),
										Range.longIncluding(5000, Long.MAX_VALUE) }));
	}

}
