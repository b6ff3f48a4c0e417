/*
 * Receives ChangeLogEntry trigger messages from a JMS queue as a message-driven bean and hands
 * them to the inherited controller logic, which keeps up to a configured number of asynchronous
 * ChangeDispatcher runs going. A single static data holder is shared by every instance of this
 * bean. As a result, the running dispatcher futures and the per-model trigger times are common to
 * all of them, and the limit applies to the bean as a whole.
 */
package de.vw.exam.server.generator.base.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.local.GeneratorModelAPILocal;
import de.vw.exam.server.generator.base.api.IGeneratorObjectProcessor;
import de.vw.exam.server.generator.base.api.local.ChangeDispatcherLocal;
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

@MessageDriven(
	mappedName="GeneratorChangeLogEntryTriggerQueue",
	activationConfig={
			@ActivationConfigProperty(propertyName="sendUndeliverableMsgsToDMQ",
					propertyValue="false")
		}
)
public class ChangeDispatcherController 
		extends AbstractGeneratorObjectProcessorController
		implements MessageListener {
	private final static ExamLogger LOGGER = ExamLogger.getLogger(ChangeDispatcherController.class);
	
	@EJB(lookup="java:global/exam/GeneratorModelAPILocal")
	private GeneratorModelAPILocal generatorModelAPI;

	@EJB
	private ChangeDispatcherLocal changeDispatcher;
	
	// Static, so every pooled bean instance tracks the same futures and event times. A
	// per-instance holder would let each instance start its own full set of dispatchers.
	private static final GeneratorObjectProcessorControllerStaticData
			STATIC_DATA = new GeneratorObjectProcessorControllerStaticData(LOGGER);
	
	
	@Override
	protected GeneratorObjectProcessorControllerStaticData getStaticData() {
		return STATIC_DATA;
	}
	
	
	@Override
	protected IGeneratorObjectProcessor getGeneratorObjectProcessor() {
		return changeDispatcher;
	}
	
	
	@Override
	protected String getGeneratorObjectName(boolean plural) {
		// The singular form also builds the queue name in log and error texts, e.g.
		// ChangeLogEntryTriggerQueue.
		return plural ? "ChangeLogEntries" : "ChangeLogEntry";
	}
	
	
	@Override
	protected short getMaxNumConcurrentGeneratorObjectProcessors() {
		return getMaxNumConcurrentChangeDispatchers();
	}
	
	
	@Override
	protected ExamLogger getLogger() {
		return LOGGER;
	}
	
	
	@Override
	protected LogCode getInternalErrorCode() {
		return LogCode.ERR_CHANGE_DISPATCHER_INTERNAL;
	}
	
	
	// Counts dispatcher runs started through this controller that have not finished yet.
	public static int getNumActiveChangeDispatchers() {
		return STATIC_DATA.getNumActiveGeneratorObjectProcessors();
	}
	
	
	/** This constant can be configured by setting the system property 
	 * {@code de.vw.exam.server.generator.base.maxNumConcurrentChangeDispatchers}.
	 * @return 5 if not configured
	 */
	public static short getMaxNumConcurrentChangeDispatchers() {
		// The accepted range is 1 to Short.MAX_VALUE. The default 5 is cast to short so that it
		// matches the Short validator's type.
		return PropertyUtil.getSystemProperty(
				"de.vw.exam.server.generator.base.maxNumConcurrentChangeDispatchers",
				(short) 5,
				LOGGER,
				LogCode.ERR_CHANGE_DISPATCHER_INVALID_MAX_NUM_CONCURRENT_CHANGE_DISPATCHERS,
				new ComparableValidator<Short>("de.vw.exam.server.generator.base.maxNumConcurrentChangeDispatchers",
						Arrays.asList(new Range<Short>(Short.valueOf((short) 1), true, Short.MAX_VALUE, true))));
	}
	
	
	// Runs without a transaction; the dispatchers started from here open a new transaction for
	// each ChangeLogEntry.
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public void onMessage(Message message) {
		processMessage(message);
	}
}
