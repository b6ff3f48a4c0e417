package de.vw.exam.server.generator.base.api;

/**
 * Contributes statistic data to the generator monitoring.
 */
public interface GeneratorStatisticContributor {

	/**
	 * Returns the statistic data collected since the last call and starts collecting anew.
	 * 
	 * @return the collected statistic data
	 */
	AbstractGeneratorStatisticData getStatisticData();
}
