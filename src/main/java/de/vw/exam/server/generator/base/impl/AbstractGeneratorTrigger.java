/*
 * Sends non-persistent trigger messages to a JMS queue and keeps an EJB interval timer in step
 * with a configured trigger interval. sendToGeneratorObjectTriggerQueue opens a connection for
 * each message and writes the model ID and object count as message properties, which the
 * controller side reads back. The timer helpers treat the info of the existing timer as its
 * interval. On each timeout, the subclass's trigger is called for all models, and the timer is
 * rebuilt if the configured interval has changed. Errors are logged and are not propagated to the
 * caller.
 */
package de.vw.exam.server.generator.base.impl;

import de.vw.exam.server.generator.base.api.IGeneratorTrigger;
import de.vw.exam.server.generator.base.definitions.GeneratorMessagingConstants;
import de.vw.exam.server.generator.base.definitions.LogCode;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.util.StringUtil;

import java.util.Collection;
import java.util.Iterator;

import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.SessionContext;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;

/**
 * Sends a JMS message for programmatically triggering the {@link IGeneratorObjectProcessor}.
 */
public abstract class AbstractGeneratorTrigger implements IGeneratorTrigger {
	protected abstract Queue getTriggerQueue();
	protected abstract QueueConnectionFactory getTriggerQueueConnectionFactory();
	protected abstract long getGeneratorObjectTriggerInterval();
	protected abstract ExamLogger getLogger();
	
	
	/**
	 * Sends a JMS message to the trigger queue for triggering the {@link IGeneratorObjectProcessor}.
	 */
	protected void sendToGeneratorObjectTriggerQueue(String modelID, int numGeneratorObjects) {
		try {
			getLogger().verbose(LogCode.VERBOSE, "Generator received trigger call for %s",
					modelID == null ? "all models" : "model " + modelID);
			
			// A new connection is made per call and closed in the finally block; under JMS,
			// closing a connection also closes the session and producer created from it.
			Connection jmsConTriggerQueue = getTriggerQueueConnectionFactory().createConnection();
			
			try {
				// The session is non-transacted with automatic acknowledgement, so the send takes
				// effect without a commit.
				Session jmsSessionTriggerQueue = jmsConTriggerQueue.createSession(
						false,
						Session.AUTO_ACKNOWLEDGE);
				MessageProducer producerTriggerQueue = jmsSessionTriggerQueue.createProducer(getTriggerQueue());
				
				// NB: Message is not persisted and not guaranteed to be delivered.
				producerTriggerQueue.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
				
				Message generatorObjectMessage = jmsSessionTriggerQueue.createMessage();
				// A null model ID goes through StringUtil.nonNull before being set as a property;
				// the controller treats an empty model property as any model.
				generatorObjectMessage.setStringProperty(GeneratorMessagingConstants.GENERATOR_MESSAGE_PROPERTY_MODEL,
							StringUtil.nonNull(modelID));
					generatorObjectMessage.setIntProperty(GeneratorMessagingConstants.GENERATOR_MESSAGE_PROPERTY_NUM_OBJECTS,
							numGeneratorObjects);
					
				producerTriggerQueue.send(generatorObjectMessage);
			} finally {
				jmsConTriggerQueue.close();
			}
		} catch (JMSException e) {
			// JMS failures are logged as a warning only; the message is non-persistent anyway, and
			// the method still returns normally.
			getLogger().warn(LogCode.WARN_GENERATOR_TRIGGER_INTERNAL, e,
					"Internal Error: Could not create or close connection to TriggerQueue with %s for model \"%s\"",
					this.getClass().getSimpleName(), modelID);
	    } catch (RuntimeException e) {
	    	getLogger().error(LogCode.ERR_GENERATOR_TRIGGER_INTERNAL, e,
	    			"Internal error triggering Generator with %s for model \"%s\"",
	    			this.getClass().getSimpleName(), modelID);
	    }
	}
	
	
	/**
	 * Returns the info of the first timer found, which updateTimerBasedTriggeringInterval stores
	 * as the interval. It returns -1 when the bean has no timer.
	 */
	protected long getCurrentTimerBasedTriggeringInterval(SessionContext sessionContext) {
		Collection<Timer> timers = sessionContext.getTimerService().getTimers();
		
		for (Iterator<Timer> it = timers.iterator(); it.hasNext(); ) {
			Timer timer = it.next();
			return (Long) timer.getInfo();
		}
		
		return -1L;
	}
	
	
	protected void updateTimerBasedTriggeringInterval(SessionContext sessionContext, Long currentInterval) {
		Long configuredInterval = getGeneratorObjectTriggerInterval();
		// Example: with no timer yet the current value is -1, which differs from a configured
		// 30000, so the timer is rebuilt. Equal values leave the timers untouched.
		if (!configuredInterval.equals(currentInterval)) {
			// Locks on the concrete class object, so concurrent instances of one subclass do not
			// cancel and recreate timers at the same time.
			synchronized (getClass()) {
				getLogger().debug(LogCode.DBG, "Cancelling %s timer",
						getClass().getSimpleName());
				
				Collection<Timer> timers = sessionContext.getTimerService().getTimers();
				
				// All of the bean's timers are cancelled before the new one is created.
				for (Iterator<Timer> it = timers.iterator(); it.hasNext(); ) {
					Timer timer = it.next();
					Long oldInterval = (Long) timer.getInfo();
					
					try {
						timer.cancel();
						
						getLogger().debug(LogCode.DBG, "Cancelling %s timer with interval %d.",
								getClass().getSimpleName(), oldInterval);
					} catch (IllegalStateException e) {
						// timer might already have been cancelled
					} catch (NoSuchObjectLocalException e) {
						// timer might already have been cancelled
					}
				}
				
				// The interval is read again here, and this value, not configuredInterval, becomes
				// the new timer's period and its info.
				long interval = getGeneratorObjectTriggerInterval();
				if (interval > 0) {
					// EJB timer times are in milliseconds: the first expiry comes after 100 ms,
					// then one every interval ms. The interval is stored as non-persistent timer
					// info so getCurrentTimerBasedTriggeringInterval can read it back. A value of
					// 0 or less creates no timer, which switches timed triggering off.
					sessionContext.getTimerService().createIntervalTimer(
							100, 
							interval,
							new TimerConfig(interval, false));
				}
				
				getLogger().info(LogCode.INFO_GENERATOR_TRIGGER_INITIALIZATION, "%s %s.",
						getClass().getSimpleName(),
						interval <= 0 ? "switched off" : "interval set to " + String.valueOf(interval));
			}
		}
	}
	
	
	protected void onTimeout(Timer timer, SessionContext sessionContext) {
		try {
			Long currentInterval = (Long) timer.getInfo();
			// Each expiry triggers all models (null) with an unknown count (-1).
			trigger(null, -1);

			// Re-checking after every expiry lets a changed configured interval replace the
			// running timer on its next tick.
			updateTimerBasedTriggeringInterval(sessionContext, currentInterval);
		} catch (NoSuchObjectLocalException e) {
			// timer no longer exists
		} catch (RuntimeException e) {
			getLogger().error(LogCode.ERR_GENERATOR_TRIGGER_INTERNAL, e,
					"Internal error in %s",
					getClass().getSimpleName());
		}
	}
}
