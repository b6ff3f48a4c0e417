/*
 * Tests how the generator's interval and concurrency getters read JVM system properties: the
 * default when the property is unset, the value when it lies in an allowed range, and an
 * IllegalArgumentException naming the property when the value is out of range or does not parse,
 * while the OrDefault getter falls back to the default instead. System properties are global to
 * the JVM, so clearProperties removes all three after each test to keep them from leaking into
 * later ones.
 */
package de.vw.exam.server.shared.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.vw.exam.server.generator.base.impl.ChangeDispatcherController;
import de.vw.exam.server.generator.base.impl.ChangeLogEntryCleaner;
import de.vw.exam.server.generator.base.impl.ChangeLogEntryTrigger;

import org.junit.After;
import org.junit.Test;

public class PropertyUtilTest {

	/**
	 * These names must match exactly the properties the getters read, or the tests only ever see
	 * the defaults.
	 */
	private static final String TRIGGER_INTERVAL = "de.vw.exam.server.generator.base.changeDispatcherTriggerInterval";
	private static final String CLEANER_INTERVAL = "de.vw.exam.server.generator.base.changeLogEntryCleanerInterval";
	private static final String MAX_DISPATCHERS = "de.vw.exam.server.generator.base.maxNumConcurrentChangeDispatchers";

	@After
	public void clearProperties() {
		System.clearProperty(TRIGGER_INTERVAL);
		System.clearProperty(CLEANER_INTERVAL);
		System.clearProperty(MAX_DISPATCHERS);
	}

	@Test
	public void unsetPropertyGivesTheDefault() {
		assertEquals(10000L, ChangeLogEntryTrigger.getChangeLogEntryTriggerInterval());
		assertEquals(5, ChangeDispatcherController.getMaxNumConcurrentChangeDispatchers());
	}

	@Test
	public void valuesInsideTheRangesAreTaken() {
		// 0 is accepted here and 4999 is rejected below, so the trigger interval has more than one
		// allowed range, with a gap that includes 4999.
		System.setProperty(TRIGGER_INTERVAL, "0");
		assertEquals(0L, ChangeLogEntryTrigger.getChangeLogEntryTriggerInterval());
		System.setProperty(CLEANER_INTERVAL, "3000");
		assertEquals(3000L, ChangeLogEntryCleaner.getChangeLogEntryCleanerInterval());
		System.setProperty(MAX_DISPATCHERS, "2");
		assertEquals(2, ChangeDispatcherController.getMaxNumConcurrentChangeDispatchers());
	}

	@Test
	public void valueOutsideTheRangesIsRejectedAndTheOrDefaultGetterFallsBack() {
		System.setProperty(TRIGGER_INTERVAL, "4999");
		try {
			ChangeLogEntryTrigger.getChangeLogEntryTriggerInterval();
			fail("4999 lies between the allowed ranges");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(TRIGGER_INTERVAL));
		}
		// The property still holds "4999" here, so the default 10000 comes from the fallback and
		// not from an unset property.
		assertEquals(10000L, ChangeLogEntryTrigger.getChangeLogEntryTriggerIntervalOrDefault());
	}

	@Test(expected = IllegalArgumentException.class)
	public void unparsableValueIsRejected() {
		// The expected exception type is also met by a NumberFormatException, which is a subclass
		// of IllegalArgumentException.
		System.setProperty(MAX_DISPATCHERS, "many");
		ChangeDispatcherController.getMaxNumConcurrentChangeDispatchers();
	}
}
