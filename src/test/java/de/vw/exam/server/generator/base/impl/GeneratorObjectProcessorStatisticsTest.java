/*
 * Unit tests of how one processor statistics record adds another record into itself and renders as
 * a semicolon-separated data line with a matching heading. The statistics helper builds records
 * whose columns are given in the same order as the data line prints them.
 */
package de.vw.exam.server.generator.base.impl;

import static org.junit.Assert.assertEquals;

import de.vw.exam.server.generator.base.api.AbstractGeneratorStatisticData;

import org.junit.Test;

public class GeneratorObjectProcessorStatisticsTest {

	/**
	 * Failed processings are reserved - success, the reserve sum is minReserve + maxReserve over
	 * one reserve, and duration serves as minimum, maximum and sum.
	 */
	private static GeneratorObjectProcessorStatistics statistics(String instanceId, int reserved, long minReserve,
			long maxReserve, int success, long duration) {
		return new GeneratorObjectProcessorStatistics("ChangeDispatcher", instanceId, reserved, 0, 0, minReserve, maxReserve,
				minReserve + maxReserve, 1, reserved, success, reserved - success, 0, 0, duration, duration, duration);
	}

	@Test
	public void aggregationAddsCountsAndKeepsExtremes() {
		GeneratorObjectProcessorStatistics sum = statistics("i1", 3, 10, 20, 3, 7);
		// Worked numbers: reserved 3 + 2 = 5, success 3 + 1 = 4, failed 0 + 1 = 1, reserve minimum
		// min(10, 5) = 5, maximum max(20, 15) = 20, sum 30 + 20 = 50, durations 7 and 9 give min
		// 7, max 9 and sum 16, and the reserve count is 1 + 1 = 2.
		sum.aggregate(statistics("i1", 2, 5, 15, 1, 9));
		assertEquals(5, sum.getNumReservedObjects());
		assertEquals(4, sum.getNumProcessingsSuccess());
		assertEquals(1, sum.getNumProcessingsFailed());
		assertEquals(5, sum.getMinReserveDuration());
		assertEquals(20, sum.getMaxReserveDuration());
		assertEquals(50, sum.getSumReserveDurations());
		assertEquals(7, sum.getMinDurationGeneratorObjectProcessing());
		assertEquals(9, sum.getMaxDurationGeneratorObjectProcessing());
		assertEquals(16, sum.getSumDurationsGeneratorObjectProcessing());
		assertEquals("i1", sum.getInstanceId());
		assertEquals("ChangeDispatcher;i1;5;0;0;5;20;50;2;5;4;1;0;0;7;9;16", sum.getData());
	}

	@Test
	public void aggregationOfOtherInstancesForgetsTheInstance() {
		GeneratorObjectProcessorStatistics sum = statistics("i1", 1, 1, 1, 1, 1);
		// Records of different instances still add their counts, here 1 + 1 reserves, but the
		// result carries an empty instance id.
		sum.aggregate(statistics("i2", 1, 1, 1, 1, 1));
		assertEquals("", sum.getInstanceId());
		assertEquals(2, sum.getNumReserves());
	}

	@Test
	public void headingNamesEveryDataColumn() {
		GeneratorObjectProcessorStatistics statistics = statistics("i1", 1, 1, 1, 1, 1);
		// Heading and data must have the same number of fields, so every value in the log has a
		// column name.
		assertEquals(statistics.getData().split(";").length, statistics.getHeading().split(";").length);
	}

	@Test(expected = IllegalArgumentException.class)
	public void aggregationRejectsOtherLogCodes() {
		statistics("i1", 1, 1, 1, 1, 1).aggregate(new GeneratorObjectProcessorStatistics("MissionExecutor", "i1"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void aggregationRejectsOtherStatisticTypes() {
		// The anonymous subclass has the same log code, so this case fails only because of its
		// type.
		statistics("i1", 1, 1, 1, 1, 1).aggregate(new AbstractGeneratorStatisticData("ChangeDispatcher") {
			private static final long serialVersionUID = 1L;
		});
	}
}
