package de.vw.exam.server.generator.base.impl;

import com.actimem.jmx.metadata.AnnotatedStandardMXBean;

import de.vw.exam.server.data.design.po.types.XmProcessingState;
import de.vw.exam.server.generator.base.api.AbstractGeneratorStatisticData;
import de.vw.exam.server.generator.base.api.jmx.GeneratorMonitorMXBean;
import de.vw.exam.server.generator.base.api.jmx.GeneratorObjectProcessorCount;
import de.vw.exam.server.generator.base.api.jmx.GeneratorStatusIncremental;
import de.vw.exam.server.generator.base.api.jmx.GeneratorStatusIncrementalForModel;
import de.vw.exam.server.generator.base.api.jmx.SubGeneratorStatusIncremental;
import de.vw.exam.server.generator.base.definitions.LogCode;
import de.vw.exam.server.shared.common.MBeanUtil;
import de.vw.exam.server.shared.common.log.ActivityLogFileKind;
import de.vw.exam.server.shared.common.log.ExamLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Schedule;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.management.NotCompliantMBeanException;

/**
 * Monitors the activity of the complete generator. It is registered in the MBean server, so it can be accessed over JMX.
 * 
 */
@Singleton
@Startup
@LocalBean
public class GeneratorMonitor implements GeneratorMonitorMXBean {

	/**
	 * The default Logger.
	 */
	private static final ExamLogger LOGGER = ExamLogger.getLogger(GeneratorMonitor.class);

	/**
	 * This name must be the same for registering and unregistering, or the MBean stays registered
	 * after shutdown.
	 */
	private static final String MBEAN_NAME = "GeneratorMonitor";

	@EJB
	private GeneratorManager generatorManager;

	/**
	 * Gets whether the generator is monitored.
	 * 
	 * @return <code>true</code> if the generator is monitored, <code>false</code> otherwise
	 */
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	@Override
	public boolean getGeneratorStatisticsActive() {
		return ExamLogger.getLogActivity(ActivityLogFileKind.GENERATOR);
	}

	/**
	 * Sets whether the generator should be monitored. The monitoring is realized by the GeneratorStatisticsCollector. If it is
	 * switched on while it was off, the collected statistic memory is reset.
	 * 
	 * @param generatorStatisticsActive
	 *            <code>true</code> if the generator is monitored, <code>false</code> otherwise
	 */
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	@Override
	public void setGeneratorStatisticsActive(boolean generatorStatisticsActive) {
		// The statistic memory is reset only on an off-to-on switch. Switching on while already on
		// keeps the collected data.
		if (generatorStatisticsActive && !ExamLogger.getLogActivity(ActivityLogFileKind.GENERATOR)) {
			GeneratorStatisticsCollector.getInstance().resetStatisticMemory();
		}
		ExamLogger.setLogActivity(generatorStatisticsActive, ActivityLogFileKind.GENERATOR);
	}

	/**
	 * Collects the current generator monitoring.
	 * 
	 * @return the current monitoring data
	 */
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	@Override
	public AbstractGeneratorStatisticData[] getCurrentGeneratorMonitoring() {
		Collection<AbstractGeneratorStatisticData> statisticsDataItems = GeneratorStatisticsCollector.getInstance()
				.getCurrentStatistics();
		return statisticsDataItems.toArray(new AbstractGeneratorStatisticData[statisticsDataItems.size()]);
	}

	/**
	 * Collects the current monitoring data for the generator. The method is called every minute.
	 */
	@Schedule(minute = "*", hour = "*", persistent = false)
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public void collectStatistics() {
		// The timer fires every minute regardless of the setting, so this check keeps the
		// collector idle while monitoring is off.
		if (!ExamLogger.getLogActivity(ActivityLogFileKind.GENERATOR)) {
			return;
		}
		GeneratorStatisticsCollector.getInstance().collectStatisticData();
	}

	/**
	 * Logs the current status of the generator for all models. The method is called every 5 minutes.
	 */
	@Schedule(minute = "*/5", hour = "*", persistent = false)
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public void logGeneratorStatusForAllModels() {

		if (!ExamLogger.getLogActivity(ActivityLogFileKind.GENERATOR)) {
			return;
		}

		// Any failure is caught and its stack trace is written to the activity log, so the
		// scheduled method never throws.
		try {
			GeneratorStatusIncremental genStatus = generatorManager.getGeneratorStatusIncrementalForAllModels();
			GeneratorObjectProcessorCount pCount = genStatus.getActiveGeneratorObjectProcessors();
			// The line has the form "threadCount;<change dispatchers>;<mission executors>".
			ExamLogger.generatorActivityDebug("threadCount;%d;%d", pCount.getNumChangeDispatchers(), pCount.getNumMissionExecutors());
			for (GeneratorStatusIncrementalForModel modelGenStatus : genStatus.getModelGeneratorStatus()) {
				// Models without change log entry counts or sub generator status are skipped
				// instead of being logged with zeros.
				if (modelGenStatus.getNumChangeLogEntriesPerState() != null) {
					String cleState = genObjectsToString(modelGenStatus.getNumChangeLogEntriesPerState());
					ExamLogger.generatorActivityDebug("cle;%s;%s", modelGenStatus.getModelName(), cleState);
				}
				if (modelGenStatus.getSubGeneratorStatus() != null) {
					for (SubGeneratorStatusIncremental subGenStatus : modelGenStatus.getSubGeneratorStatus()) {
						String missionState = genObjectsToString(subGenStatus.getNumMissionsPerState());
						ExamLogger.generatorActivityDebug("mission;%s;%d;%s", modelGenStatus.getModelName(),
								subGenStatus.getSubGeneratorId(), missionState);
					}
				}
			}
		} catch (Exception e) {
			StringWriter stringWriter = new StringWriter();
			e.printStackTrace(new PrintWriter(stringWriter));
			ExamLogger.generatorActivityDebug("Es ist ein Fehler beim Schreiben des GeneratorStatus aufgetreten:\n%s",
					stringWriter.toString());

		}
	}

	/**
	 * Registers this monitor at the MBeanServer for JMX access.
	 */
	@PostConstruct
	public void registerInJMX() {
		LOGGER.info(LogCode.INFO_GENERATOR_MONITOR_REGISTER, "Registering %s at MBeanServer for JMX access.", getClass()
				.getSimpleName());
		try {
			// A registration failure is only logged. The bean is still created, but it cannot be
			// reached over JMX.
			MBeanUtil.registerMBean(new AnnotatedStandardMXBean(this, GeneratorMonitorMXBean.class), MBEAN_NAME);
		} catch (NotCompliantMBeanException e) {
			LOGGER.error(LogCode.ERR_GENERATOR_MONITOR_INTERNAL, e, "Failed to register %s at MBeanServer for JMX access.", getClass()
					.getSimpleName());
		}
	}

	/**
	 * Removes this monitor from the MBeanServer.
	 */
	@PreDestroy
	private void unregisterFromJMX() {
		LOGGER.info(LogCode.INFO_GENERATOR_MONITOR_UNREGISTER, "Unregistering %s at MBeanServer from JMX access", getClass().getSimpleName());
		MBeanUtil.unregisterMBean(MBEAN_NAME);
	}

	/**
	 * Writes one count per XmProcessingState, in the order of VALUES, and uses 0 for states
	 * missing from the map. For example, states A, B and C with the map {A=3, C=5} give "3;0;5".
	 * The map must not be null, and VALUES must have at least one entry, because removing the
	 * trailing ';' uses substring(0, length - 1).
	 */
	private static String genObjectsToString(Map<String, Long> genObjectStates) {
		StringBuilder sb = new StringBuilder();
		for (XmProcessingState state : XmProcessingState.VALUES) {
			sb.append(genObjectStates.get(state.getName()) == null ? "0" : String.valueOf(genObjectStates.get(state.getName())));
			sb.append(';');
		}
		return sb.substring(0, sb.length() - 1);
	}
}
