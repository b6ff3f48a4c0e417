/*
 * Checks the Generator's state after the container has started: which models it runs on, which it
 * has stopped, what it set up in a new model and which timer intervals it reports. It also covers
 * the session cache refusing a model without a Generator user, and handing out a new session once
 * the old one is logged out. All checks go through JMX operations, bean lookups and SQL queries on
 * the model databases.
 */
package de.vw.exam.server.generator.base.container;

import static de.vw.exam.server.generator.base.container.GeneratorContainer.jmx;
import static de.vw.exam.server.generator.base.container.GeneratorContainer.lookup;
import static de.vw.exam.server.generator.base.container.GeneratorContainer.query;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import de.vw.exam.server.bo.modelling.modelapi.api.local.GeneratorModelAPILocal;
import de.vw.exam.server.generator.base.view.GeneratorSessionCacheLocal;
import de.vw.exam.server.shared.common.exception.InvalidUserException;
import de.vw.exam.server.shared.common.exception.SessionExpiredException;

import java.util.ArrayList;
import java.util.List;

import javax.management.openmbean.CompositeData;

import org.junit.Test;

/**
 * The Generator starts in its container on the models whose login works and stops itself for the others.
 */
public class GeneratorStartupTest {

	@Test
	public void startsOnTheModelsThatLetItLogInWithTheDeployedSubGenerators() throws Exception {
		// All four models are known to the Generator, but it runs on only three. It stopped
		// modelC, whose login fails.
		assertArrayEquals(new String[] { "modelA", "modelB", "modelC", "modelD" }, (String[]) jmx("GeneratorManager", "getAllModelIds"));
		assertArrayEquals(new String[] { "modelC" }, (String[]) jmx("GeneratorManager", "getModelsWithStoppedGenerator"));
		List<String> subGenerators = new ArrayList<>();
		// Flattens each deployed sub-generator into an "id name" string, so the check below is a
		// plain contains.
		for (CompositeData subGenerator : (CompositeData[]) jmx("GeneratorManager", "getAllDeployedSubGenerators")) {
			subGenerators.add(subGenerator.get("id") + " " + subGenerator.get("name"));
		}
		assertEquals(true, subGenerators.contains("1 ExampleSubGenerator"));
		// a new model got its default model configuration and non-versioned picker
		assertEquals("Default", query("modelB", "SELECT NAME FROM XM_VERSION_CONFIG WHERE CONFIG_KIND = 'MODEL_CONFIG'"));
		// Exactly one non-versioned picker must exist, not one per start.
		assertEquals(1L, query("modelB", "SELECT COUNT(*) FROM XM_VERSION_PICKER WHERE PICKER_KIND = 'NON_VERSIONED'"));
		CompositeData intervals = (CompositeData) ((CompositeData) jmx("GeneratorManager",
				"getGeneratorStatusIncrementalForModels", (Object) new String[] { "modelA" })).get("timerIntervals");
		// These interval values are reported in modelA's incremental status under timerIntervals.
		assertEquals(10000L, intervals.get("changeLogEntryTriggerInterval"));
		assertEquals(10000L, intervals.get("missionTriggerInterval"));
		assertEquals(5000L, intervals.get("rebuildAllSchedulerInterval"));
	}

	@Test
	public void modelRefusesTheLoginOfAUserItDoesNotHold() throws Exception {
		GeneratorSessionCacheLocal sessionCache = lookup(GeneratorSessionCacheLocal.GLOBAL_JNDI_NAME);
		try {
			// Expected to throw InvalidUserException with a message that names both the user and
			// the model.
			sessionCache.getSessionId("modelC");
			fail("modelC holds no Generator user");
		} catch (InvalidUserException e) {
			assertEquals("User EXAMGenerator may not log in to model modelC.", e.getMessage());
		}
	}

	@Test
	public void loggedOutSessionIsNoLongerAccepted() throws Exception {
		GeneratorSessionCacheLocal sessionCache = lookup(GeneratorSessionCacheLocal.GLOBAL_JNDI_NAME);
		GeneratorModelAPILocal generatorModelAPI = lookup(GeneratorModelAPILocal.GLOBAL_JNDI_NAME);
		String sessionId = sessionCache.getSessionId("modelB");
		// This first call proves the session works before it is invalidated.
		generatorModelAPI.getNumCLEsToComplete(sessionId);
		sessionCache.invalidate();
		try {
			generatorModelAPI.getNumCLEsToComplete(sessionId);
			fail("the session was logged out");
		} catch (SessionExpiredException e) {
			// Once the old session is refused, the cache hands out a fresh session ID for the same
			// model.
			assertNotEquals(sessionId, sessionCache.getSessionId("modelB"));
		}
	}
}
