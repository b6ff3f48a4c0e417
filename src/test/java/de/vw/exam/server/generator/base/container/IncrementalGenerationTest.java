/*
 * Runs the incremental path against the deployed container. ChangeLogEntries are dispatched into
 * Missions, Missions execute and store model inconsistencies, and failures are retried. It also
 * covers a stopped model and the cleaner that deletes finished rows and rebuilds tables. Tests
 * drive the work by firing trigger beans and JMX operations, then poll the model databases until a
 * status appears. Static ignore sets, system properties and log handlers changed by a test are
 * restored in finally blocks, because the container outlives each test.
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

import de.vw.exam.server.bo.modelling.modelapi.impl.GeneratorModelAPI;
import de.vw.exam.server.generator.base.api.local.ChangeLogEntryTriggerLocal;
import de.vw.exam.server.generator.base.api.local.MissionTriggerLocal;
import de.vw.exam.server.generator.base.impl.MissionExecutor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.RuntimeMBeanException;

import org.junit.Test;

/**
 * ChangeLogEntries become Missions, Missions are executed, failures are retried and finished work is cleaned.
 */
public class IncrementalGenerationTest {

	/**
	 * Fires the ChangeLogEntry trigger bean for the model directly, instead of waiting for its
	 * timer.
	 */
	private static void triggerChangeLogEntries(String model) throws Exception {
		GeneratorContainer.<ChangeLogEntryTriggerLocal>lookup("java:global/exam/ChangeLogEntryTriggerLocal").trigger(model, 1);
	}

	/**
	 * Reads a single STATUS value, so the condition must match one row.
	 */
	private static Object status(String model, String table, String condition) throws Exception {
		return query(model, "SELECT STATUS FROM " + table + " WHERE " + condition);
	}

	/**
	 * The expected status goes first in equals, so a row that does not exist yet compares false
	 * instead of failing.
	 */
	private static void awaitStatus(String model, String table, String condition, String status) throws Exception {
		await(table + " " + condition + " is " + status, () -> status.equals(status(model, table, condition)));
	}

	@Test
	public void changeLogEntriesBecomeMissionsWhoseExecutionStoresModelInconsistencies() throws Exception {
		// insertChangeLogEntry returns the new entry's ID, which the status checks below use.
		long first = insertChangeLogEntry("modelA", "uuid-201", 201, "MODIFY");
		long second = insertChangeLogEntry("modelA", "uuid-202", 202, "CREATE");
		triggerChangeLogEntries("modelA");
		awaitStatus("modelA", "XM_CHANGE_LOG_ENTRY", "ID = " + first, "PROCESSED");
		awaitStatus("modelA", "XM_CHANGE_LOG_ENTRY", "ID = " + second, "PROCESSED");
		awaitStatus("modelA", "XM_MISSION", "ELEMENT_ID = 201", "PROCESSED");
		awaitStatus("modelA", "XM_MISSION", "ELEMENT_ID = 202", "PROCESSED");
		// The description names the element kind and ID, its branch and version, the causing user
		// and the change kind.
		assertEquals("TestCase 201 (branch 0, version 1) changed by alice: Modify",
				query("modelA", "SELECT DESCRIPTION FROM XM_MODEL_INCONSISTENCY WHERE ELEMENT_ID = 201"));
		assertEquals("TestCase 202 (branch 0, version 1) changed by alice: Create",
				query("modelA", "SELECT DESCRIPTION FROM XM_MODEL_INCONSISTENCY WHERE ELEMENT_ID = 202"));
	}

	@Test
	public void equalMissionsOfChangeLogEntriesWaitingTogetherAreMerged() throws Exception {
		// While modelB is in this static set, its Missions are not executed. Both entries'
		// Missions therefore stay NEW long enough to be merged. The finally block removes the
		// model so later tests run normally.
		MissionExecutor.getIgnoredModels().add("modelB");
		try {
			// Two entries for element 501, versions 1 and 2, from different users. They yield
			// equal Missions.
			execute("modelB", "INSERT INTO XM_CHANGE_LOG_ENTRY (STATUS, CAUSING_USER, CHANGE_KIND, ELEMENT_KIND, ELEMENT_UUID,"
					+ " ELEMENT_ID, BRANCH_ID, VERSION_ID) VALUES ('NEW', 'alice', 'MODIFY', 'SEQUENCE', 'uuid-501', 501, 0, 1),"
					+ " ('NEW', 'bob', 'MODIFY', 'SEQUENCE', 'uuid-501', 501, 0, 2)");
			triggerChangeLogEntries("modelB");
			await("both ChangeLogEntries are processed", () -> Long.valueOf(2).equals(query("modelB",
					"SELECT COUNT(*) FROM XM_CHANGE_LOG_ENTRY WHERE ELEMENT_ID = 501 AND STATUS = 'PROCESSED'")));
			// One Mission remains, linked to both entries through XM_CLE_MISSION.
			assertEquals(1L, query("modelB", "SELECT COUNT(*) FROM XM_MISSION WHERE ELEMENT_ID = 501"));
			assertEquals(2L, query("modelB", "SELECT COUNT(*) FROM XM_CLE_MISSION WHERE MISSION_ID ="
					+ " (SELECT ID FROM XM_MISSION WHERE ELEMENT_ID = 501)"));
			assertEquals("NEW", status("modelB", "XM_MISSION", "ELEMENT_ID = 501"));
		} finally {
			MissionExecutor.getIgnoredModels().remove("modelB");
		}
		// With the model no longer ignored, firing the Mission trigger lets the merged Mission
		// run.
		GeneratorContainer.<MissionTriggerLocal>lookup("java:global/exam/MissionTriggerLocal").trigger("modelB", 1);
		awaitStatus("modelB", "XM_MISSION", "ELEMENT_ID = 501", "PROCESSED");
	}

	@Test
	public void stoppedModelKeepsItsChangeLogEntriesUntilStartedAgain() throws Exception {
		// The finally block restarts modelA even when an assertion fails, because the other tests
		// need it running.
		jmx("GeneratorManager", "stopGeneratorForModels", (Object) new String[] { "modelA" });
		long waiting;
		try {
			assertTrue(java.util.Arrays.asList((String[]) jmx("GeneratorManager", "getModelsWithStoppedGenerator"))
					.contains("modelA"));
			waiting = insertChangeLogEntry("modelA", "uuid-301", 301, "DELETE");
			triggerChangeLogEntries("modelA");
			// A fixed wait of 3000 ms gives a dispatch a chance to happen. The entry still being
			// NEW shows the stopped model left it alone.
			Thread.sleep(3000);
			assertEquals("NEW", status("modelA", "XM_CHANGE_LOG_ENTRY", "ID = " + waiting));
		} finally {
			jmx("GeneratorManager", "startGeneratorForModels", (Object) new String[] { "modelA" });
		}
		// The entry waited while the model was stopped, and a new trigger now processes it.
		triggerChangeLogEntries("modelA");
		awaitStatus("modelA", "XM_CHANGE_LOG_ENTRY", "ID = " + waiting, "PROCESSED");
	}

	@Test
	public void failedMissionRunsAgainAfterRetry() throws Exception {
		// The fail-mission prefix makes FailingSubGenerator create a Mission for each picker and
		// fail it on its first run.
		insertChangeLogEntry("modelA", "fail-mission-401", 401, "MODIFY");
		triggerChangeLogEntries("modelA");
		// Restricting to FailingSubGenerator's ID keeps other sub-generators' Missions for element
		// 401 out of the query.
		String failing = "ELEMENT_ID = 401 AND SUB_GENERATOR_ID = " + FailingSubGenerator.ID;
		awaitStatus("modelA", "XM_MISSION", failing, "FAILED");
		// The retry alone is not enough; the Mission trigger is fired next so the retried Mission
		// runs.
		jmx("GeneratorManager", "retryFailedMissionsForModels", (Object) new String[] { "modelA" });
		GeneratorContainer.<MissionTriggerLocal>lookup("java:global/exam/MissionTriggerLocal").trigger("modelA", 1);
		awaitStatus("modelA", "XM_MISSION", failing, "PROCESSED");
	}

	@Test
	public void failedChangeLogEntryRunsAgainAfterRetry() throws Exception {
		// The fail-cle prefix makes FailingSubGenerator throw on this entry's first processing.
		long failing = insertChangeLogEntry("modelA", "fail-cle-402", 402, "MODIFY");
		triggerChangeLogEntries("modelA");
		awaitStatus("modelA", "XM_CHANGE_LOG_ENTRY", "ID = " + failing, "FAILED");
		jmx("GeneratorManager", "retryFailedChangeLogEntriesForModels", (Object) new String[] { "modelA" });
		triggerChangeLogEntries("modelA");
		awaitStatus("modelA", "XM_CHANGE_LOG_ENTRY", "ID = " + failing, "PROCESSED");
	}

	@Test
	public void cleanerDeletesCompletedWorkAndRebuildsTablesPastItsThreshold() throws Exception {
		List<String> messages = new CopyOnWriteArrayList<>();
		// Collects GeneratorModelAPI's log messages, so the test can wait for the table-rebuild
		// message.
		Handler handler = new Handler() {
			@Override public void publish(LogRecord record) { messages.add(record.getMessage()); }
			@Override public void flush() { }
			@Override public void close() { }
		};
		Logger.getLogger(GeneratorModelAPI.class.getName()).addHandler(handler);
		// SYSTEM_RANGE(10001, 11001) includes both bounds, giving 1001 PROCESSED entries. That is
		// more than the threshold of 1000 set below.
		execute("modelB", "INSERT INTO XM_CHANGE_LOG_ENTRY (STATUS, CAUSING_USER, CHANGE_KIND, ELEMENT_KIND, ELEMENT_UUID,"
				+ " ELEMENT_ID, BRANCH_ID, VERSION_ID) SELECT 'PROCESSED', 'alice', 'MODIFY', 'TEST_CASE', 'uuid-' || X, X, 0, 1"
				+ " FROM SYSTEM_RANGE(10001, 11001)");
		long unfinished = insertChangeLogEntry("modelB", "uuid-601", 601, "MODIFY");
		// A RESERVED entry is not complete. The cleaner must keep it, so exactly one row is
		// expected to remain.
		execute("modelB", "UPDATE XM_CHANGE_LOG_ENTRY SET STATUS = 'RESERVED' WHERE ID = " + unfinished);
		System.setProperty("de.vw.exam.server.generator.base.numChangeLogEntriesUntilRebuild", "1000");
		System.setProperty("de.vw.exam.server.generator.base.changeLogEntryCleanerInterval", "3000");
		try {
			// The test relies on invalidateCaches to pick up the new property values.
			jmx("GeneratorManager", "invalidateCaches");
			await("the completed ChangeLogEntries are deleted", () -> Long.valueOf(1).equals(
					query("modelB", "SELECT COUNT(*) FROM XM_CHANGE_LOG_ENTRY")));
			// Processed and obsolete Missions are cleaned along with the entries.
			assertEquals(0L, query("modelB", "SELECT COUNT(*) FROM XM_MISSION WHERE STATUS IN ('PROCESSED', 'OBSOLETE')"));
			await("the tables are rebuilt", () -> messages.stream().anyMatch(m -> m.contains("Rebuilt tables and indices"
					+ " [XM_CHANGE_LOG_ENTRY, XM_CLE_MISSION, XM_CLE_OBSOLETE_TASK] of model modelB")));
		} finally {
			// The interval is set to -1 rather than cleared. After the caches are invalidated
			// again, the handler is removed and the kept RESERVED entry is deleted by hand.
			System.setProperty("de.vw.exam.server.generator.base.changeLogEntryCleanerInterval", "-1");
			System.clearProperty("de.vw.exam.server.generator.base.numChangeLogEntriesUntilRebuild");
			jmx("GeneratorManager", "invalidateCaches");
			Logger.getLogger(GeneratorModelAPI.class.getName()).removeHandler(handler);
			execute("modelB", "DELETE FROM XM_CHANGE_LOG_ENTRY WHERE ID = " + unfinished);
		}
	}

	@Test
	public void undefinedModelIsNamedInTheError() throws Exception {
		// Each of the four operations must reject the undefined model. JMX wraps the error in
		// RuntimeMBeanException, and the cause's message must name the model.
		for (String operation : new String[] { "retryFailedMissionsForModels", "retryFailedChangeLogEntriesForModels",
				"stopGeneratorForModels", "startGeneratorForModels" }) {
			try {
				jmx("GeneratorManager", operation, (Object) new String[] { "nope" });
				fail(operation + " accepted an undefined model");
			} catch (RuntimeMBeanException e) {
				assertTrue(operation + ": " + e.getCause().getMessage(), e.getCause().getMessage().contains("nope"));
			}
		}
	}
}
