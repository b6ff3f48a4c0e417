/*
 * Unit tests of how MissionCollector merges the Missions added for one ChangeLogEntry and what it
 * stores, run without a container. The model API is a dynamic proxy that answers from the test's
 * fields and records the calls it receives in them; the action metadata is a proxy with fixed
 * answers, and the configuration cache returns that action for every id. Each test adds Missions
 * through add, calls storeMissions and then inspects persisted, obsoleted, related and lookups.
 * JUnit 4 creates a new instance per test method, so every test starts with empty recorders and
 * its own collector.
 */
package de.vw.exam.server.generator.base.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.vw.exam.server.bo.modelling.modelapi.api.IGeneratorSubject;
import de.vw.exam.server.bo.modelling.modelapi.api.generator.IdAndTime;
import de.vw.exam.server.bo.modelling.modelapi.api.local.GeneratorModelAPILocal;
import de.vw.exam.server.data.design.po.generatordata.XmMissionPO;
import de.vw.exam.server.data.design.po.types.IdSubGenerator;
import de.vw.exam.server.data.design.po.types.XmActionScope;
import de.vw.exam.server.data.design.po.types.XmElementKind;
import de.vw.exam.server.data.design.po.types.XmProcessingState;
import de.vw.exam.server.generator.subgenerator.api.IGeneratorActionMetadata;
import de.vw.exam.server.shared.common.problem.Provision;
import de.vw.exam.shared.common.util.datatypes.Pair;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

import org.junit.Test;

/**
 * The rules by which MissionCollector merges the Missions of a ChangeLogEntry, with the model API answering from lists.
 */
public class MissionCollectorTest {

	/**
	 * These values show up in the mission keys: picker 11 comes first, then SubGenerator 7, e.g.
	 * "11|7|3|101|Modify".
	 */
	private static final short SUB_GENERATOR = 7;
	private static final long PICKER = 11L;

	private final List<XmMissionPO> persisted = new ArrayList<>();
	/**
	 * One entry per setMissionStateByIdsAndOldStates call, holding its ids, new state and old
	 * states.
	 */
	private final List<List<?>> obsoleted = new ArrayList<>();
	private final Set<Long> related = new HashSet<>();
	/**
	 * Returned by getObsoleteChangeLogEntries; a test adds a task here to make Missions of that
	 * SubGenerator and picker obsolete.
	 */
	private final Set<IdSubGenerator> obsoleteTasks = new HashSet<>();
	/**
	 * Answer of getEqualOrMoreGeneralNewMissionIDs; it is empty by default, so no stored NEW
	 * Mission covers the collected ones.
	 */
	private List<Pair<Long, String>> existingNewMissions = Collections.emptyList();
	private Collection<IdAndTime> moreSpecialNewMissions = Collections.emptyList();
	/**
	 * Counts calls of getEqualOrMoreGeneralNewMissionIDs.
	 */
	private int lookups;

	/**
	 * Any method not listed answers with its own name, so only methods returning String or Object
	 * may be called beyond these four.
	 */
	private final IGeneratorActionMetadata action = (IGeneratorActionMetadata) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { IGeneratorActionMetadata.class }, (proxy, method, args) -> {
				switch (method.getName()) {
				case "getComponentID": return SUB_GENERATOR;
				case "getActionID": return 3;
				case "getActionScope": return XmActionScope.VERSION_PICKER;
				case "getMissionCauseProvision": return Provision.OPTIONAL;
				default: return method.getName();
				}
			});

	/**
	 * Any API method not listed throws UnsupportedOperationException, so a test fails as soon as
	 * MissionCollector calls another one.
	 */
	@SuppressWarnings("unchecked")
	private final GeneratorModelAPILocal api = (GeneratorModelAPILocal) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { GeneratorModelAPILocal.class }, (proxy, method, args) -> {
				switch (method.getName()) {
				case "getObsoleteChangeLogEntries": return obsoleteTasks;
				case "createMissionTransient": return mission((IGeneratorSubject) args[1], (String) args[2]);
				case "getEqualOrMoreGeneralNewMissionIDs": lookups++; return existingNewMissions;
				case "persistMission": persisted.add((XmMissionPO) args[1]); return null;
				case "getMoreSpecialNewMissionsInfo": return moreSpecialNewMissions;
				case "setMissionStateByIdsAndOldStates": obsoleted.add(Arrays.asList(args[1], args[2], args[3])); return null;
				case "createRelationsFromCLEToMissions": related.addAll((Collection<Long>) args[2]); return null;
				default: throw new UnsupportedOperationException(method.getName());
				}
			});

	/**
	 * The anonymous cache ignores both ids and always answers with the proxy action.
	 */
	private final MissionCollector collector = new MissionCollector(api, null,
			new GeneratorConfigurationCache() {
				@Override
				public IGeneratorActionMetadata getActionMetadata(short subGeneratorId, int actionId) {
					return action;
				}
			}, 1L);

	/**
	 * Copies kind, id, branch, version and context from the subject into a Mission of action 3;
	 * the user is always "alice".
	 */
	private static XmMissionPO mission(IGeneratorSubject owner, String cause) {
		return new XmMissionPO(SUB_GENERATOR, 3, owner.getSubjectKind(), owner.getSubjectId(), owner.getSubjectBranchId(),
				owner.getSubjectVersion(), owner.getContextID(), cause, "alice");
	}

	/**
	 * Every subject is a TEST_CASE with branch 0, version 1 and context PICKER, so Missions added
	 * here differ only by element id and cause.
	 */
	private void add(long elementId, String cause) {
		collector.addMission(action, new IGeneratorSubject() {
			@Override public XmElementKind getSubjectKind() { return XmElementKind.TEST_CASE; }
			@Override public long getSubjectId() { return elementId; }
			@Override public long getSubjectBranchId() { return 0; }
			@Override public long getSubjectVersion() { return 1; }
			@Override public long getContextID() { return PICKER; }
		}, "alice", cause);
	}

	/**
	 * String.valueOf turns a null cause into "null", so a general Mission sorts without a
	 * NullPointerException.
	 */
	private List<String> storedCauses() throws NamingException {
		collector.storeMissions("modelA;session");
		List<String> causes = new ArrayList<>();
		for (XmMissionPO mission : persisted) {
			causes.add(mission.getCause());
		}
		Collections.sort(causes, (a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
		return causes;
	}

	@Test
	public void keysTellMissionsApartByCauseOnlyWhenExact() {
		XmMissionPO special = new XmMissionPO(SUB_GENERATOR, 3, XmElementKind.TEST_CASE, 101, 0, 1, PICKER, "Modify", "alice");
		XmMissionPO general = new XmMissionPO(SUB_GENERATOR, 3, XmElementKind.TEST_CASE, 101, 0, 2, PICKER, null, "bob");
		MissionKeys keys = new MissionKeys(special);
		// Branch and version are not part of the keys, so the special Mission (version 1) and the
		// general one (version 2) of element 101 meet on the same general key; getCause keeps the
		// leading '|'.
		assertEquals("11|7|3|101|Modify", keys.getMissionKey());
		assertEquals("11|7|3|101", keys.getMoreGeneralMissionKey());
		assertEquals("|Modify", keys.getCause());
		assertEquals(keys.getMoreGeneralMissionKey(), new MissionKeys(general).getMissionKey());
		assertNull(new MissionKeys(general).getCause());
	}

	@Test
	public void generalMissionReplacesCollectedSpecialOnes() throws NamingException {
		// The general Mission, added last, replaces both special ones, so only the null cause is
		// stored.
		add(101, "Modify");
		add(101, "Create");
		add(101, null);
		assertEquals(Collections.singletonList(null), storedCauses());
	}

	@Test
	public void specialMissionIsDroppedWhenTheGeneralOneIsCollected() throws NamingException {
		add(101, null);
		add(101, "Modify");
		assertEquals(Collections.singletonList(null), storedCauses());
	}

	@Test
	public void equalMissionsAreStoredOnceAndOthersApart() throws NamingException {
		// The second Modify for element 101 has an equal key and is stored once, while Create for
		// 101 and Modify for 102 have keys of their own, giving three Missions.
		add(101, "Modify");
		add(101, "Modify");
		add(101, "Create");
		add(102, "Modify");
		assertEquals(Arrays.asList("Create", "Modify", "Modify"), storedCauses());
	}

	@Test
	public void missionOfAnObsoleteTaskIsNotCollected() throws NamingException {
		// This task matches the action's SubGenerator 7, picker 11 and scope VERSION_PICKER, so
		// nothing is stored and no relation is made.
		obsoleteTasks.add(new IdSubGenerator(SUB_GENERATOR, PICKER, XmActionScope.VERSION_PICKER));
		add(101, "Modify");
		assertEquals(0, collector.storeMissions("modelA;session"));
		assertEquals(Collections.emptySet(), related);
	}

	@Test
	public void existingGeneralNewMissionTakesTheCollectedOnesOver() throws NamingException {
		// A stored NEW Mission 42 with null cause covers both collected Missions: nothing is
		// persisted, the entry is related to 42, and only one lookup is made for the two.
		existingNewMissions = Collections.singletonList(new Pair<>(42L, null));
		add(101, "Modify");
		add(101, "Create");
		assertEquals(0, collector.storeMissions("modelA;session"));
		assertEquals(Collections.emptyList(), persisted);
		assertEquals(Collections.singleton(42L), related);
		assertEquals(1, lookups);
	}

	@Test
	public void storedGeneralMissionMakesMoreSpecialNewOnesObsolete() throws NamingException {
		// After the general Mission is stored, the more special NEW Missions 5 and 4 are set
		// OBSOLETE, and their ids arrive sorted as [4, 5], only where the old state is still NEW.
		moreSpecialNewMissions = Arrays.asList(new IdAndTime(5L, 2L), new IdAndTime(4L, 1L));
		add(101, null);
		assertEquals(1, collector.storeMissions("modelA;session"));
		assertEquals(Collections.singletonList(Arrays.asList(Arrays.asList(4L, 5L), XmProcessingState.OBSOLETE,
				XmProcessingState.NEW.getSingleton())), obsoleted);
	}
}
