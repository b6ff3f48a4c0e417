/*
 * Checks how a RebuildAll task's state moves under the start, abort and whole-model transitions,
 * and how two states aggregate. Each case puts a sub-generator state record into a starting state,
 * applies one transition to it and reads the resulting status back. The aggregation cases rest on
 * the enum values, where the lower value wins.
 */
package de.vw.exam.server.data.design.po.generatordata.devel;

import static org.junit.Assert.assertEquals;

import de.vw.exam.server.data.design.po.generatordata.XmSubGeneratorStatePO;
import de.vw.exam.server.data.design.po.types.IdSubGenerator;
import de.vw.exam.server.data.design.po.types.XmActionScope;
import de.vw.exam.shared.ws1.basetypes.RebuildAllState;
import de.vw.exam.shared.ws1.basetypes.devel.RebuildAllStateUtil;

import java.util.EnumMap;
import java.util.function.Consumer;

import org.junit.Test;

public class RebuildAllStateTransitionTest {

	/**
	 * Only the starting state varies between cases; the sub-generator ID and the other constructor
	 * arguments stay fixed, so each assertion isolates the transition itself.
	 */
	private static RebuildAllState after(RebuildAllState state, Consumer<XmSubGeneratorStatePO> transition) {
		XmSubGeneratorStatePO task = new XmSubGeneratorStatePO(new IdSubGenerator((short) 1, 1L, XmActionScope.VERSION_CONFIG),
				state, 0L, null);
		transition.accept(task);
		return task.getRebuildAllStatus();
	}

	/**
	 * Wraps a transition table in the consumer form, so table-driven and method-driven transitions
	 * share one helper.
	 */
	private static RebuildAllState after(RebuildAllState state, EnumMap<RebuildAllState, RebuildAllState> transitions) {
		return after(state, task -> RebuildAllStateTransition.makeTransition(transitions, task));
	}

	@Test
	public void startingEnqueuesWaitingTasksAndRestartsRunningOnes() {
		// Tasks that are waiting, finished or already enqueued all end up ENQUEUED. Tasks that are
		// running, including one that is aborting, end up RESTARTING.
		assertEquals(RebuildAllState.ENQUEUED, after(RebuildAllState.REQUIRED, RebuildAllStateTransition::towardsStart));
		assertEquals(RebuildAllState.ENQUEUED, after(RebuildAllState.NOT_REQUIRED, RebuildAllStateTransition::towardsStart));
		assertEquals(RebuildAllState.ENQUEUED, after(RebuildAllState.ENQUEUED, RebuildAllStateTransition::towardsStart));
		assertEquals(RebuildAllState.RESTARTING, after(RebuildAllState.PROCESSING, RebuildAllStateTransition::towardsStart));
		assertEquals(RebuildAllState.RESTARTING, after(RebuildAllState.ABORTING, RebuildAllStateTransition::towardsStart));
		assertEquals(RebuildAllState.RESTARTING, after(RebuildAllState.RESTARTING, RebuildAllStateTransition::towardsStart));
	}

	@Test
	public void abortingMakesEnqueuedTasksRequiredAndAbortsRunningOnes() {
		// The table is shared and static, and these cases only read it. An enqueued task drops
		// back to REQUIRED, a running one turns ABORTING, and idle states keep their value.
		EnumMap<RebuildAllState, RebuildAllState> abort = RebuildAllStateTransition.TOWARDS_ABORT;
		assertEquals(RebuildAllState.REQUIRED, after(RebuildAllState.ENQUEUED, abort));
		assertEquals(RebuildAllState.ABORTING, after(RebuildAllState.PROCESSING, abort));
		assertEquals(RebuildAllState.ABORTING, after(RebuildAllState.RESTARTING, abort));
		assertEquals(RebuildAllState.NOT_REQUIRED, after(RebuildAllState.NOT_REQUIRED, abort));
		assertEquals(RebuildAllState.REQUIRED, after(RebuildAllState.REQUIRED, abort));
	}

	@Test
	public void wholeModelPreparationRequiresFinishedTasksOnly() {
		// Only a finished task is marked REQUIRED. Processing and enqueued tasks keep their state.
		EnumMap<RebuildAllState, RebuildAllState> prepare = RebuildAllStateTransition.TOWARDS_REBUILD_WHOLE_MODEL;
		assertEquals(RebuildAllState.REQUIRED, after(RebuildAllState.NOT_REQUIRED, prepare));
		assertEquals(RebuildAllState.PROCESSING, after(RebuildAllState.PROCESSING, prepare));
		assertEquals(RebuildAllState.ENQUEUED, after(RebuildAllState.ENQUEUED, prepare));
	}

	@Test
	public void aggregationLetsTheMostActiveStateWin() {
		// The null old state yields the new one. REQUIRED(4) beats NOT_REQUIRED(5), ENQUEUED(3)
		// beats REQUIRED(4), and PROCESSING(2) beats ENQUEUED(3).
		assertEquals(RebuildAllState.NOT_REQUIRED, RebuildAllStateUtil.aggregateRebuildAllStates(null, RebuildAllState.NOT_REQUIRED));
		assertEquals(RebuildAllState.REQUIRED,
				RebuildAllStateUtil.aggregateRebuildAllStates(RebuildAllState.NOT_REQUIRED, RebuildAllState.REQUIRED));
		assertEquals(RebuildAllState.ENQUEUED,
				RebuildAllStateUtil.aggregateRebuildAllStates(RebuildAllState.ENQUEUED, RebuildAllState.REQUIRED));
		assertEquals(RebuildAllState.PROCESSING,
				RebuildAllStateUtil.aggregateRebuildAllStates(RebuildAllState.ENQUEUED, RebuildAllState.PROCESSING));
	}
}
