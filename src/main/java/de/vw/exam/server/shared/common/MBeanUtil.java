package de.vw.exam.server.shared.common;

import java.lang.management.ManagementFactory;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.ILogCode;

/** Registers MBeans at the platform MBean server and builds exceptions that remote JMX clients can read. */
public final class MBeanUtil {

	private static final String DOMAIN = "de.vw.exam";

	private MBeanUtil() {
	}

	/** Registers the MBean as "de.vw.exam:type=name", replacing one already registered under that name. */
	public static void registerMBean(Object mbean, String name) {
		final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try {
			final ObjectName objectName = objectName(name);
			if (server.isRegistered(objectName)) {
				server.unregisterMBean(objectName);
			}
			server.registerMBean(mbean, objectName);
		} catch (JMException e) {
			throw new RuntimeException("Could not register MBean " + name, e);
		}
	}

	/** Unregisters the MBean of that name; does nothing if none is registered. */
	public static void unregisterMBean(String name) {
		try {
			ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName(name));
		} catch (InstanceNotFoundException e) {
			// not registered: nothing to do
		} catch (JMException e) {
			throw new RuntimeException("Could not unregister MBean " + name, e);
		}
	}

	/**
	 * Logs the error and returns a RuntimeException whose message holds the text and each cause of the chain;
	 * no cause object is attached, since a remote JMX client may not have its class.
	 */
	public static RuntimeException logAndCreateJMXRuntimeException(ILogCode code, Class<?> clazz, Throwable cause,
			String fmt, Object... args) {
		final String message = ExamLogger.format(fmt, args);
		ExamLogger.getLogger(clazz).error(code, cause, "%s", message);
		final StringBuilder text = new StringBuilder(message);
		for (Throwable t = cause; t != null; t = t.getCause()) {
			text.append("\nCause: ").append(t);
		}
		return new RuntimeException(text.toString());
	}

	private static ObjectName objectName(String name) throws JMException {
		return new ObjectName(DOMAIN + ":type=" + name);
	}
}
