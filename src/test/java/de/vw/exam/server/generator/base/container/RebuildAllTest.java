/*
 * Exercises RebuildAll tasks of the example sub-generator in modelD through the GeneratorManager
 * JMX operations. It checks scheduling by configuration and by whole model, the modes that leave
 * finished tasks out, aborting, the interplay with pending ChangeLogEntries and Missions, and
 * input checks. taskStates reads each task's state for the Default configuration by picker ID, and
 * states builds the expected map for comparison. After each test, every RebuildAll is aborted and
 * the test waits until none is scheduled.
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
import de.vw.exam.server.generator.base.impl.ChangeDispatcher;
import de.vw.exam.server.generator.base.impl.MissionExecutor;
import de.vw.exam.server.generator.base.impl.RebuildAllHost;
import de.vw.exam.server.generator.example.ExampleSubGenerator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.RuntimeMBeanException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RebuildAll tasks of the example SubGenerator in modelD, whose configuration "Default" (ID 1) sees the non-versioned
 * picker (ID 1), a branch picker (ID 2) and a baseline picker (ID 3); configuration "Second" (ID 2) sees picker 2.
 */
public class RebuildAllTest {

	/**
	 * Holds the configurations and pickers named in the class comment.
	 */
	private static final String MODEL = "modelD";
	/**
	 * The sub-generator IDs the start and abort operations act on; here only the example one.
	 */
	private static final short[] EXAMPLE = { ExampleSubGenerator.ID };

	@BeforeClass
	public static void addPickersAndConfiguration() throws Exception {
		// The IDs from the class comment come from insertion order: the Main branch picker gets 2
		// and the Release 1 baseline picker gets 3, after the default picker 1. The Second
		// configuration likewise gets configuration ID 2.
		execute(MODEL, "INSERT INTO XM_VERSION_PICKER (NAME, PICKER_KIND, BRANCH_ID, VERSION_ID) VALUES"
				+ " ('Main', 'BRANCH', 1, 0), ('Release 1', 'BASELINE', 1, 3)");
		execute(MODEL, "INSERT INTO XM_VERSION_CONFIG (NAME, CONFIG_KIND) VALUES ('Second', 'MODEL_CONFIG')");
		// Links Default to pickers 2 and 3, and Second to picker 2 only, so picker 2's task is
		// shared.
		execute(MODEL, "INSERT INTO XM_VERSION_CONFIG_PICKER (CONFIG_ID, PICKER_ID) VALUES (1, 2), (1, 3), (2, 2)");
	}

	@After
	public void abortWhatIsLeft() throws Exception {
		// Aborting and then waiting for an empty schedule keeps a running task from spilling into
		// the next test.
		jmx("GeneratorManager", "abortRebuildAllsForModel", MODEL);
		await("no RebuildAll runs", () -> ((CompositeData[]) jmx("GeneratorManager", "getScheduledRebuildAlls", MODEL)).length == 0);
	}

	/** The state of each task of the Default configuration, by picker ID. */
	private static Map<Long, String> taskStates() throws Exception {
		Map<Long, String> states = new TreeMap<>();
		// Asks for the detailed state of configuration 1, keeps only the example sub-generator,
		// and maps each task's picker ID to its state.
		for (CompositeData subGenerator : (CompositeData[]) jmx("GeneratorManager", "getRebuildAllStateDetailed", MODEL, 1L, "true")) {
			if (((CompositeData) subGenerator.get("subGeneratorInfo")).get("id").equals(ExampleSubGenerator.ID)) {
				for (CompositeData task : (CompositeData[]) subGenerator.get("rebuildAllTasksStates")) {
					states.put((Long) task.get("configOrPickerId"), (String) task.get("rebuildAllState"));
				}
			}
		}
		return states;
	}

	/**
	 * Builds the expected map in the same shape as taskStates, for pickers 1 to 3.
	 */
	private static Map<Long, String> states(String picker1, String picker2, String picker3) {
		Map<Long, String> states = new TreeMap<>();
		states.put(1L, picker1);
		states.put(2L, picker2);
		states.put(3L, picker3);
		return states;
	}

	/**
	 * The mode is passed through unchanged. modesLeaveFinishedBaselineOrAllFinishedTasksOut shows
	 * what 0, 1 and 2 do.
	 */
	private static void rebuildWholeModel(int mode) throws Exception {
		jmx("GeneratorManager", "startRebuildAllsForSubGensForModel", MODEL, EXAMPLE, mode);
	}

	private static void awaitAllNotRequired() throws Exception {
		await("every task is NOT_REQUIRED", () -> states("NOT_REQUIRED", "NOT_REQUIRED", "NOT_REQUIRED").equals(taskStates()));
	}

	@Test
	public void rebuildAllRunsEachTaskOfTheConfigurationOnceAfterItsSchedule() throws Exception {
		RebuildAllHost rebuildAllHost = lookup(RebuildAllHost.GLOBAL_JNDI_NAME);
		// Before any run, configuration 1 needs a RebuildAll.
		assertEquals(Collections.singleton(1L), rebuildAllHost.getRequiredRebuildAlls(MODEL, new HashSet<>(Arrays.asList(1L))));
		List<String> started = new CopyOnWriteArrayList<>();
		Handler handler = new Handler() {
			@Override public void publish(LogRecord record) {
				// Counts the start messages of the example sub-generator on this model, one per
				// task run.
				if (record.getMessage().contains("Starting RebuildAll Task for SubGenerator ExampleSubGenerator on Model " + MODEL)) {
					started.add(record.getMessage());
				}
			}
			@Override public void flush() { }
			@Override public void close() { }
		};
		Logger.getLogger(RebuildAllHost.class.getName()).addHandler(handler);
		try {
			jmx("GeneratorManager", "startRebuildAllsForModelConfigsByName", MODEL, EXAMPLE, new String[] { "Default" }, 0);
			// "Second" shares the branch picker's task
			Map<Long, Object> scheduled = new TreeMap<>();
			for (CompositeData info : (CompositeData[]) jmx("GeneratorManager", "getScheduledRebuildAlls", MODEL)) {
				scheduled.put((Long) info.get("modelConfigId"), info.get("rebuildAllState"));
			}
			// Both configurations show as ENQUEUED: scheduling Default also schedules Second
			// through the shared picker 2.
			assertEquals("{1=ENQUEUED, 2=ENQUEUED}", scheduled.toString());
			// Read straight after scheduling, before any task has finished.
			assertEquals(states("ENQUEUED", "ENQUEUED", "ENQUEUED"), taskStates());
			awaitAllNotRequired();
		} finally {
			Logger.getLogger(RebuildAllHost.class.getName()).removeHandler(handler);
		}
		// Three starts for three pickers: picker 2's task runs once even though two configurations
		// hold it.
		assertEquals(3, started.size());
		for (long picker = 1; picker <= 3; picker++) {
			// Each task leaves exactly one inconsistency naming its picker.
			assertEquals(1L, query(MODEL, "SELECT COUNT(*) FROM XM_MODEL_INCONSISTENCY WHERE DESCRIPTION ="
					+ " 'RebuildAll checked all elements of version picker " + picker + "'"));
		}
		// Once the tasks are done, neither configuration needs a RebuildAll.
		assertEquals(Collections.emptySet(), rebuildAllHost.getRequiredRebuildAlls(MODEL, new HashSet<>(Arrays.asList(1L, 2L))));
		CompositeData status = ((CompositeData[]) ((CompositeData) jmx("GeneratorManager", "getGeneratorStatusRebuildAllForModels",
				new String[] { MODEL }, "true", "false")).get("modelGeneratorStatus"))[0];
		// The status table counts all 3 tasks as NOT_REQUIRED and none as ENQUEUED.
		assertEquals(3, ((TabularData) status.get("numRebuildAllTasksPerRebuildAllState"))
				.get(new Object[] { "NOT_REQUIRED" }).get("value"));
		assertEquals(0, ((TabularData) status.get("numRebuildAllTasksPerRebuildAllState")).get(new Object[] { "ENQUEUED" })
				.get("value"));
	}

	@Test
	public void rebuildAllMakesUnprocessedChangeLogEntriesAndNewMissionsOfItsTasksObsolete() throws Exception {
		ChangeLogEntryTriggerLocal trigger = lookup("java:global/exam/ChangeLogEntryTriggerLocal");
		// Keeps element 701's Mission in NEW, so the RebuildAll can make it obsolete.
		MissionExecutor.getIgnoredModels().add(MODEL);
		try {
			insertChangeLogEntry(MODEL, "uuid-701", 701, "MODIFY");
			trigger.trigger(MODEL, 1);
			await("the Mission of element 701 waits", () -> "NEW".equals(query(MODEL, "SELECT STATUS FROM XM_MISSION WHERE ELEMENT_ID = 701")));
			// From here on, ChangeLogEntries of the model stay undispatched, so entry 702 is still
			// NEW when the RebuildAll starts.
			ChangeDispatcher.getIgnoredModels().add(MODEL);
			long waiting = insertChangeLogEntry(MODEL, "uuid-702", 702, "MODIFY");
			rebuildWholeModel(0);
			await("the new Mission is obsolete", () -> "OBSOLETE".equals(query(MODEL, "SELECT STATUS FROM XM_MISSION WHERE ELEMENT_ID = 701")));
			assertEquals("NEW", query(MODEL, "SELECT STATUS FROM XM_CHANGE_LOG_ENTRY WHERE ID = " + waiting));
			// The RebuildAll records that it covers entry 702 for sub-generator 1 on picker 1 at
			// element-version scope.
			assertEquals(1L, query(MODEL, "SELECT COUNT(*) FROM XM_CLE_OBSOLETE_TASK WHERE CLE_ID = " + waiting
					+ " AND SUB_GENERATOR_ID = 1 AND CONFIG_OR_PICKER_ID = 1 AND ACTION_SCOPE = 'ELEMENT_VERSION'"));
			awaitAllNotRequired();
		} finally {
			ChangeDispatcher.getIgnoredModels().remove(MODEL);
			MissionExecutor.getIgnoredModels().remove(MODEL);
		}
		// With both ignore sets cleared, the waiting entry is dispatched.
		trigger.trigger(MODEL, 1);
		await("the waiting ChangeLogEntry is processed", () -> "PROCESSED".equals(
				query(MODEL, "SELECT STATUS FROM XM_CHANGE_LOG_ENTRY WHERE ELEMENT_ID = 702")));
		// No Mission is created for element 702, because the RebuildAll already covered it.
		assertEquals("the RebuildAll did the Mission's work", 0L, query(MODEL, "SELECT COUNT(*) FROM XM_MISSION WHERE ELEMENT_ID = 702"));
	}

	@Test
	public void rebuildAllAbortedWhileEnqueuedIsRequiredAgain() throws Exception {
		// Only configuration 2 is scheduled, so only picker 2's task is ENQUEUED.
		jmx("GeneratorManager", "startRebuildAllsForModelConfigs", MODEL, EXAMPLE, new long[] { 2L }, 0);
		assertEquals("ENQUEUED", taskStates().get(2L));
		jmx("GeneratorManager", "abortRebuildAllsForSubGensForModel", MODEL, EXAMPLE);
		// Aborting an enqueued task puts it back to REQUIRED rather than NOT_REQUIRED.
		assertEquals("REQUIRED", taskStates().get(2L));
	}

	@Test
	public void modesLeaveFinishedBaselineOrAllFinishedTasksOut() throws Exception {
		// Mode 0 runs every task first, so all three are finished.
		rebuildWholeModel(0);
		awaitAllNotRequired();
		// Mode 2 leaves every finished task out, so nothing is scheduled.
		rebuildWholeModel(2);
		assertEquals(states("NOT_REQUIRED", "NOT_REQUIRED", "NOT_REQUIRED"), taskStates());
		// Mode 1 schedules finished tasks except the baseline picker 3.
		rebuildWholeModel(1);
		assertEquals(states("ENQUEUED", "ENQUEUED", "NOT_REQUIRED"), taskStates());
		// Mode 0 also schedules picker 3. Pickers 1 and 2 are already ENQUEUED and stay so.
		rebuildWholeModel(0);
		assertEquals(states("ENQUEUED", "ENQUEUED", "ENQUEUED"), taskStates());
	}

	@Test
	public void unknownConfigurationNameAndBadLimitAreRejected() throws Exception {
		try {
			jmx("GeneratorManager", "startRebuildAllsForModelConfigsByName", MODEL, EXAMPLE, new String[] { "Nope" }, 0);
			fail("started a RebuildAll for a configuration that does not exist");
		} catch (RuntimeMBeanException e) {
			// The error names the unknown configuration names in brackets.
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("[Nope]"));
		}
		// The limit is read first, so the check after the rejected zero can confirm it is
		// unchanged.
		short maximum = (Short) jmx("GeneratorManager", "getMaximumNumberRebuildAlls");
		try {
			jmx("GeneratorManager", "setMaximumNumberRebuildAlls", (short) 0);
			fail("accepted no RebuildAlls at all");
		} catch (RuntimeMBeanException e) {
			assertEquals(maximum, jmx("GeneratorManager", "getMaximumNumberRebuildAlls"));
		}
	}
}
