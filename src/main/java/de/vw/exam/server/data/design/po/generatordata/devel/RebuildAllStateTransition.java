package de.vw.exam.server.data.design.po.generatordata.devel;

import de.vw.exam.server.data.design.po.generatordata.XmSubGeneratorStatePO;
import de.vw.exam.shared.ws1.basetypes.RebuildAllState;

import java.util.EnumMap;

/**
 * The transitions of the RebuildAll state of a task when RebuildAlls are started, aborted or prepared for a whole model.
 * States that a transition map does not name stay as they are.
 */
public final class RebuildAllStateTransition {

	/** Starting a RebuildAll: waiting tasks are enqueued, running ones restart. */
	private static final EnumMap<RebuildAllState, RebuildAllState> TOWARDS_START = new EnumMap<>(RebuildAllState.class);

	/** Aborting RebuildAlls: enqueued tasks are required again, running ones abort. */
	public static final EnumMap<RebuildAllState, RebuildAllState> TOWARDS_ABORT = new EnumMap<>(RebuildAllState.class);

	/** Preparing a RebuildAll of the whole model: finished tasks are required again. */
	public static final EnumMap<RebuildAllState, RebuildAllState> TOWARDS_REBUILD_WHOLE_MODEL = new EnumMap<>(RebuildAllState.class);

	static {
		TOWARDS_START.put(RebuildAllState.REQUIRED, RebuildAllState.ENQUEUED);
		TOWARDS_START.put(RebuildAllState.NOT_REQUIRED, RebuildAllState.ENQUEUED);
		TOWARDS_START.put(RebuildAllState.PROCESSING, RebuildAllState.RESTARTING);
		TOWARDS_START.put(RebuildAllState.ABORTING, RebuildAllState.RESTARTING);

		TOWARDS_ABORT.put(RebuildAllState.ENQUEUED, RebuildAllState.REQUIRED);
		TOWARDS_ABORT.put(RebuildAllState.PROCESSING, RebuildAllState.ABORTING);
		TOWARDS_ABORT.put(RebuildAllState.RESTARTING, RebuildAllState.ABORTING);

		TOWARDS_REBUILD_WHOLE_MODEL.put(RebuildAllState.NOT_REQUIRED, RebuildAllState.REQUIRED);
	}

	private RebuildAllStateTransition() {
	}

	/** Applies the transition of starting a RebuildAll to the task. */
	public static void towardsStart(XmSubGeneratorStatePO subGeneratorState) {
		makeTransition(TOWARDS_START, subGeneratorState);
	}

	/** Applies the given transitions to the task. */
	public static void makeTransition(EnumMap<RebuildAllState, RebuildAllState> transitions,
			XmSubGeneratorStatePO subGeneratorState) {
		RebuildAllState newState = transitions.get(subGeneratorState.getRebuildAllStatus());
		if (newState != null) {
			subGeneratorState.setRebuildAllStatus(newState);
		}
	}
}
