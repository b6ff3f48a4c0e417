/*
 * Integration tests that drive the running generator container through JMX operations, JNDI
 * lookups and SQL against the model databases, and check what the status, busy state, cache and
 * monitoring answers report. GeneratorContainer's helpers insert ChangeLogEntries, run SQL, read
 * single values with query and poll with await until a condition holds. processChangeLogEntry is
 * the shared path: it inserts one MODIFY entry for modelA, triggers processing and waits until
 * that row is PROCESSED. Tests that change shared switches (the ignored models, statistics
 * activity) restore them in finally blocks, so later tests see the container in its normal state
 * even after a failed assertion.
 */
package de.vw.exam.server.generator.base.container;

import static de.vw.exam.server.generator.base.container.GeneratorContainer.await;
import static de.vw.exam.server.generator.base.container.GeneratorContainer.execute;
import static de.vw.exam.server.generator.base.container.GeneratorContainer.insertChangeLogEntry;
import static de.vw.exam.server.generator.base.container.GeneratorContainer.jmx;
import static de.vw.exam.server.generator.base.container.GeneratorContainer.lookup;
import static de.vw.exam.server.generator.base.container.GeneratorContainer.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.vw.exam.server.generator.base.api.local.ChangeLogEntryTriggerLocal;
import de.vw.exam.server.generator.base.api.local.GeneratorConfigurationCacheLocal;
import de.vw.exam.server.generator.base.impl.ChangeDispatcher;
import de.vw.exam.server.generator.base.impl.GeneratorMonitor;
import de.vw.exam.server.generator.example.ExampleSubGenerator;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBException;
import javax.management.RuntimeMBeanException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.junit.Test;

/**
 * Status, busy state, caches and monitoring, read as JMX clients and other EXAM modules read them.
 */
public class StatusAndMonitoringTest {

	/**
	 * Returns only after this entry's own row is PROCESSED, so callers can rely on it having been
	 * dispatched; the id returned by insertChangeLogEntry selects exactly that row.
	 */
	private static void processChangeLogEntry(String elementUuid, long elementId) throws Exception {
		long id = insertChangeLogEntry("modelA", elementUuid, elementId, "MODIFY");
		GeneratorContainer.<ChangeLogEntryTriggerLocal>lookup("java:global/exam/ChangeLogEntryTriggerLocal").trigger("modelA", 1);
		// The status is compared as "PROCESSED".equals(...), so a null answer from query counts as
		// not done yet instead of throwing.
		await("ChangeLogEntry " + id + " is processed", () -> "PROCESSED".equals(
				query("modelA", "SELECT STATUS FROM XM_CHANGE_LOG_ENTRY WHERE ID = " + id)));
	}

	/**
	 * Takes the row of the per-state table keyed by the state name and returns its "value" column
	 * as a Long; TabularData.get gives null for an unknown key, so a state missing from the table
	 * ends in a NullPointerException here.
	 */
	private static long count(TabularData perState, String state) {
		return (Long) perState.get(new Object[] { state }).get("value");
	}

	@Test
	public void modelIsBusyWhileChangeLogEntriesWaitAndTheStatusCountsThem() throws Exception {
		// While modelA is ignored, the dispatcher leaves the two new entries NEW, so they are
		// still waiting when the status is read; the finally block removes modelA again because
		// the set from this static accessor outlives the test.
		ChangeDispatcher.getIgnoredModels().add("modelA");
		try {
			insertChangeLogEntry("modelA", "uuid-801", 801, "MODIFY");
			insertChangeLogEntry("modelA", "uuid-802", 802, "MODIFY");
			assertEquals(true, jmx("GeneratorManager", "isBusy", "modelA"));
			// Status is asked for a one-element model array, and [0] takes the entry of the only
			// model requested.
			CompositeData status = ((CompositeData[]) ((CompositeData) jmx("GeneratorManager",
					"getGeneratorStatusIncrementalForModels", (Object) new String[] { "modelA" })).get("modelGeneratorStatus"))[0];
			TabularData perState = (TabularData) status.get("numChangeLogEntriesPerState");
			// Each count is checked against a direct SQL count over the same table, so PROCESSED
			// rows left by earlier tests are included, and "total" must match every row that is
			// not OBSOLETE.
			assertEquals(query("modelA", "SELECT COUNT(*) FROM XM_CHANGE_LOG_ENTRY WHERE STATUS = 'NEW'"), count(perState, "NEW"));
			assertEquals(query("modelA", "SELECT COUNT(*) FROM XM_CHANGE_LOG_ENTRY WHERE STATUS = 'PROCESSED'"),
					count(perState, "PROCESSED"));
			assertEquals(query("modelA", "SELECT COUNT(*) FROM XM_CHANGE_LOG_ENTRY WHERE STATUS <> 'OBSOLETE'"),
					count(perState, "total"));
			// "incomplete" is only bounded from below: the two NEW entries inserted above must be
			// in it, and other rows may add to it.
			assertTrue(count(perState, "incomplete") >= 2);
			assertEquals(false, status.get("changeDispatcherActive"));
		} finally {
			ChangeDispatcher.getIgnoredModels().remove("modelA");
		}
		// With modelA no longer ignored, the trigger lets the waiting entries run; being idle must
		// then also mean that no Mission is still NEW or RESERVED.
		GeneratorContainer.<ChangeLogEntryTriggerLocal>lookup("java:global/exam/ChangeLogEntryTriggerLocal").trigger("modelA", 2);
		await("modelA is idle", () -> Boolean.FALSE.equals(jmx("GeneratorManager", "isBusy", "modelA")));
		assertEquals(0L, query("modelA", "SELECT COUNT(*) FROM XM_MISSION WHERE STATUS IN ('NEW', 'RESERVED')"));
	}

	@Test
	public void modelConfigurationsAreListedByID() throws Exception {
		// The expected list shows modelB already holding Default with id 1, so the two inserted
		// rows become ids 2 and 3 and the answer must come back ordered by id.
		execute("modelB", "INSERT INTO XM_VERSION_CONFIG (NAME, CONFIG_KIND) VALUES ('Release 2', 'RELEASE_CONFIG'),"
				+ " ('Variant', 'MODEL_CONFIG')");
		List<String> all = new ArrayList<>();
		for (CompositeData info : (CompositeData[]) jmx("GeneratorManager", "getAllModelConfigurations", "modelB", "true")) {
			all.add(info.get("id") + " " + info.get("name") + " " + info.get("configKind"));
		}
		assertEquals("[1 Default MODEL_CONFIG, 2 Release 2 RELEASE_CONFIG, 3 Variant MODEL_CONFIG]", all.toString());
		// With "false" the answer holds two entries instead of three; of the three listed above,
		// two are MODEL_CONFIG.
		assertEquals(2, ((CompositeData[]) jmx("GeneratorManager", "getAllModelConfigurations", "modelB", "false")).length);
	}

	@Test
	public void monitoringWritesTheActivityLogWhileStatisticsAreActive() throws Exception {
		// Deleting the log first makes sure every line read at the end was written during this
		// test.
		Path activityLog = Paths.get("target/logs/generator-activity.log");
		Files.deleteIfExists(activityLog);
		// The monitor bean is used directly for collectStatistics and
		// logGeneratorStatusForAllModels, which this test calls without going through JMX.
		GeneratorMonitor monitor = lookup("java:global/generator/generator-base/GeneratorMonitor");
		// Statistics are switched on before any processing and switched off in the finally block;
		// the read-back just below confirms the setter took effect.
		jmx("GeneratorMonitor", "setGeneratorStatisticsActive", true);
		try {
			assertEquals(true, jmx("GeneratorMonitor", "getGeneratorStatisticsActive"));
			processChangeLogEntry("uuid-901", 901);
			// Statistics are collected right after the entry has been processed and before the
			// current monitoring data is read.
			monitor.collectStatistics();
			List<String> logCodes = new ArrayList<>();
			for (CompositeData data : (CompositeData[]) jmx("GeneratorMonitor", "getCurrentGeneratorMonitoring")) {
				logCodes.add((String) data.get("logCode"));
				// Each heading must start with its own log code followed by instanceId and
				// numReservedObjects, the same column order the data lines of
				// GeneratorObjectProcessorStatistics use.
				assertTrue(data.get("data") + " counts like " + data.get("heading"),
						((String) data.get("heading")).startsWith(data.get("logCode") + ";instanceId;numReservedObjects;"));
			}
			assertTrue(logCodes.toString(), logCodes.contains("ChangeDispatcher") && logCodes.contains("MissionExecutor"));
			monitor.logGeneratorStatusForAllModels();
		} finally {
			jmx("GeneratorMonitor", "setGeneratorStatisticsActive", false);
		}
		// The log is read once statistics are off; each fragment carries ';' at both ends, so it
		// cannot match inside a longer field.
		String log = new String(Files.readAllBytes(activityLog), StandardCharsets.UTF_8);
		for (String expected : new String[] { ";start;ChangeDispatcher.processGeneratorObjects;", ";ChangeDispatcher;instanceId;",
				";MissionExecutor;instanceId;", ";threadCount;", ";cle;modelA;", ";mission;modelA;1;" }) {
			assertTrue(expected + " in\n" + log, log.contains(expected));
		}
	}

	@Test
	public void cachesAnswerOtherModulesAndTheGeneratorWorksAfterInvalidation() throws Exception {
		GeneratorConfigurationCacheLocal configurationCache = lookup("java:global/exam/GeneratorConfigurationCacheLocal");
		// Both answers are read before the invalidation below.
		assertEquals("1.1.1", configurationCache.getAllProblemMetadata()[0].getProblemMetadataID());
		assertEquals("Check changed element", configurationCache.getActionMetadata(ExampleSubGenerator.ID, 1).getHeading());
		// After invalidateCaches the cache must still list the deployed ExampleSubGenerator, so
		// invalidation does not leave it empty.
		jmx("GeneratorManager", "invalidateCaches");
		assertTrue(configurationCache.getDeployedSubGeneratorIDs().contains(ExampleSubGenerator.ID));
		try {
			// The cache's exception for the unknown action 99 reaches this local client wrapped in
			// an EJBException, so the message is checked on getCause().
			configurationCache.getActionMetadata(ExampleSubGenerator.ID, 99);
			fail("action 99 does not exist");
		} catch (EJBException e) {
			assertEquals("No meta information found for action 99 of SubGenerator 1", e.getCause().getMessage());
		}
		// The last round shows that processing still works after invalidation: element 902 must
		// end in a PROCESSED Mission of SubGenerator 1.
		processChangeLogEntry("uuid-902", 902);
		await("the Mission is executed after the invalidation", () -> "PROCESSED".equals(
				query("modelA", "SELECT STATUS FROM XM_MISSION WHERE ELEMENT_ID = 902 AND SUB_GENERATOR_ID = 1")));
	}

	@Test
	public void modelThatIsNotConfiguredIsNamedInTheError() throws Exception {
		// Each row holds an operation name followed by its arguments; copyOfRange drops the name
		// and passes the rest to jmx as its argument array.
		for (Object[] call : new Object[][] { { "isBusy", "nope" }, { "getAllModelConfigurations", "nope", "true" },
				{ "getGeneratorStatusIncrementalForModels", new String[] { "nope" } } }) {
			try {
				jmx("GeneratorManager", (String) call[0], java.util.Arrays.copyOfRange(call, 1, call.length));
				fail(call[0] + " accepted an undefined model");
			} catch (RuntimeMBeanException e) {
				// The MBean server wraps an operation's runtime exception in
				// RuntimeMBeanException, so the model name is looked for in the cause's message.
				assertTrue(call[0] + ": " + e.getCause().getMessage(), e.getCause().getMessage().contains("nope"));
			}
		}
	}
}
