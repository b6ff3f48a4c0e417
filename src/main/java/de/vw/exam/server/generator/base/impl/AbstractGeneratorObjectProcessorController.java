/*
 * Turns trigger messages into a bounded pool of asynchronous generator-object processors.
 * processMessage reads the model ID and object count from a JMS message and stamps the model's
 * last-trigger time in a shared map. It then asks the static data holder to drop finished
 * processor futures and start new ones until the configured maximum is reached. Each processor is
 * handed that same event-times map, so trigger times recorded here are visible to processors while
 * they run. Subclasses supply the holder, processor, limit, logger and names, and every runtime
 * failure is logged rather than thrown back to the message listener's caller.
 */
package de.vw.exam.server.generator.base.impl;

import de.vw.exam.server.generator.base.api.GeneratorObjectEventTimes;
import de.vw.exam.server.generator.base.api.IGeneratorObjectProcessor;
import de.vw.exam.server.generator.base.definitions.GeneratorMessagingConstants;
import de.vw.exam.server.generator.base.definitions.LogCode;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.util.StringUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.function.Function;

import javax.jms.JMSException;
import javax.jms.Message;

public abstract class AbstractGeneratorObjectProcessorController {
	protected static class GeneratorObjectProcessorControllerStaticData {
		private final ExamLogger logger;
		/**
		 * Static, so one value is shared by every holder instance of every subclass. The limit is
		 * logged whenever it differs from the last value any of them recorded; on the first call,
		 * any non-zero limit differs from the initial 0.
		 */
		private static short lastMaxNumConcurrentGeneratorObjectTasks = 0;
		
		protected final ConcurrentMap<String, GeneratorObjectEventTimes> generatorObjectEventTimes = 
				new ConcurrentHashMap<String, GeneratorObjectEventTimes>();
		protected final ConcurrentMap<String, Long> lastTriggerTimes = new ConcurrentHashMap<String, Long>();
		
		/**
		 * Futures of started processors. This list is only touched inside the two synchronized
		 * methods, which serialize access to the LinkedList on this holder's monitor.
		 */
		protected List<Future<Void>> concurrentGeneratorObjectProcessors = new LinkedList<Future<Void>>();

		
		protected GeneratorObjectProcessorControllerStaticData(ExamLogger logger) {
			this.logger = logger;
		}
		
		/**
		 * Counts futures that are not yet done and skips null entries. For example, futures in the
		 * states [done, running, running] give 2.
		 */
		protected synchronized int getNumActiveGeneratorObjectProcessors() {
			int result = 0;
			for (Future<?> future : concurrentGeneratorObjectProcessors) {
				if (future != null
						&& !future.isDone())
					result++;
			}
			
			return result;
		}
		
		protected synchronized void restartTerminatedObjectProcessors(short maxNumConcurrentGeneratorObjectProcessors, IGeneratorObjectProcessor generatorObjectProcessor) {
			if (maxNumConcurrentGeneratorObjectProcessors != lastMaxNumConcurrentGeneratorObjectTasks) {
				logger.info(LogCode.INFO_GENERATOR_OBJECT_PROCESSOR_TASKS, "Maximum number of concurrent %s-tasks set to %d.",
						generatorObjectProcessor.getName(), maxNumConcurrentGeneratorObjectProcessors);
				lastMaxNumConcurrentGeneratorObjectTasks = maxNumConcurrentGeneratorObjectProcessors;
			}
			
			// restart terminated generators
			Iterator<Future<Void>> it = concurrentGeneratorObjectProcessors.iterator();
			// Finished futures are pruned first, so the size used below counts only processors
			// that were still running at that moment.
			while (it.hasNext()) {
				Future<Void> future = it.next();
				
				if (future.isDone())
					it.remove();
			}
			
			// Example: with a limit of 5 and three futures of which one was done, the size is 2,
			// so 3 new processors start. If the limit was lowered below the current size, the
			// difference is negative and nothing is started or cancelled.
			int numToStart = maxNumConcurrentGeneratorObjectProcessors - concurrentGeneratorObjectProcessors.size();
			if (numToStart > 0) {
				for (int i = 0; i < numToStart; i++) {
					// Each started processor receives the whole shared event-times map, not a
					// single per-model entry.
					Future<Void> future = generatorObjectProcessor.processGeneratorObjects(generatorObjectEventTimes);
					concurrentGeneratorObjectProcessors.add(future);
				}
			}
		}
		
	}
	
	
	/**
	 * The returned holder decides the scope of the limit: ChangeDispatcherController returns one
	 * static holder, so all its instances share one pool.
	 */
	protected abstract GeneratorObjectProcessorControllerStaticData getStaticData();
	protected abstract short getMaxNumConcurrentGeneratorObjectProcessors();
	protected abstract ExamLogger getLogger();
	protected abstract IGeneratorObjectProcessor getGeneratorObjectProcessor();
	protected abstract String getGeneratorObjectName(boolean plural);
	protected abstract LogCode getInternalErrorCode();
	
	
	protected void processMessage(Message message) {
		try {
			String modelID = null;
			try {
				modelID = message.getStringProperty(GeneratorMessagingConstants.GENERATOR_MESSAGE_PROPERTY_MODEL);
			} catch (JMSException e) {
				throw new RuntimeException("Internal Error: " + getGeneratorObjectName(false) + "TriggerMessage doesn't contain a EXAM Model identifier as expected.", e);
			}
			// An empty model property is treated like no model, which the log line below reports
			// as any model.
			modelID = StringUtil.isEmpty(modelID) ? null : modelID;
			
			int numGeneratorObjects = 0;
			try {
				// The count only feeds the log line below; a negative value is logged as an
				// unknown number.
				numGeneratorObjects = message.getIntProperty(GeneratorMessagingConstants.GENERATOR_MESSAGE_PROPERTY_NUM_OBJECTS);
			} catch (JMSException e) {
				throw new RuntimeException("Internal Error: " + getGeneratorObjectName(false) + "TriggerMessage doesn't contain a number of " + getGeneratorObjectName(true) + " as expected.", e);
			}
			
			if (modelID != null) {
				// ConcurrentHashMap.computeIfAbsent creates the per-model entry atomically, so
				// concurrent messages for a new model share one GeneratorObjectEventTimes
				// instance.
				GeneratorObjectEventTimes generatorObjectEventTimes = getStaticData().generatorObjectEventTimes.computeIfAbsent(modelID, new Function<String, GeneratorObjectEventTimes>() {
					@Override
					public GeneratorObjectEventTimes apply(String t) {
						return new GeneratorObjectEventTimes();
					}
				});
				
				generatorObjectEventTimes.updateLastTriggered();
			}
			
			getLogger().verbose(LogCode.VERBOSE, "Received Trigger due to %s %s for model %s from %sTriggerQueue",
					// e.g. 5 ChangeLogEntries or an unknown number of ChangeLogEntries
					 numGeneratorObjects < 0 ? "unknown number of" : String.valueOf(numGeneratorObjects),
					 getGeneratorObjectName(true),
					 modelID == null ? "<any model>" : modelID,
					 getGeneratorObjectName(false));
			
			// The limit is read again for every message, so a changed setting applies on the next
			// trigger.
			short maxNumConcurrentGeneratorObjectProcessors = getMaxNumConcurrentGeneratorObjectProcessors(); 

			getStaticData().restartTerminatedObjectProcessors(maxNumConcurrentGeneratorObjectProcessors, getGeneratorObjectProcessor());
		} catch (RuntimeException e) {
			// Missing message properties arrive here wrapped in a RuntimeException and are only
			// logged, so onMessage returns normally.
			getLogger().error(getInternalErrorCode(), e, "Internal Error in " + getClass().getSimpleName() + ".");
		}
	}
}
