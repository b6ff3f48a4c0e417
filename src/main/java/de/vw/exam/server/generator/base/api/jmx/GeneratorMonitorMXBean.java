package de.vw.exam.server.generator.base.api.jmx;

import de.vw.exam.server.generator.base.api.AbstractGeneratorStatisticData;

/**
 * JMX interface for monitoring the activity of the generator.
 */
public interface GeneratorMonitorMXBean {

	/**
	 * Gets whether the generator is monitored.
	 * 
	 * @return <code>true</code> if the generator is monitored
	 */
	boolean getGeneratorStatisticsActive();

	/**
	 * Sets whether the generator is monitored; switching it on resets the collected statistics.
	 * 
	 * @param generatorStatisticsActive
	 *            <code>true</code> to monitor the generator
	 */
	void setGeneratorStatisticsActive(boolean generatorStatisticsActive);

	/**
	 * Returns the statistic data collected in the last minute.
	 * 
	 * @return the statistic data, one item per log code
	 */
	AbstractGeneratorStatisticData[] getCurrentGeneratorMonitoring();
}
