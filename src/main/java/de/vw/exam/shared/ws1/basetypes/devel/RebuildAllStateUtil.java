package de.vw.exam.shared.ws1.basetypes.devel;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import de.vw.exam.shared.ws1.basetypes.RebuildAllState;

/** Groups of RebuildAll states and their aggregation. */
public final class RebuildAllStateUtil {

	/** States in which a RebuildAll is still to be done: all but NOT_REQUIRED. */
	public static final Set<RebuildAllState> REBUILD_ALL_REQUIRED_STATES =
			Collections.unmodifiableSet(EnumSet.complementOf(EnumSet.of(RebuildAllState.NOT_REQUIRED)));

	/** States of a RebuildAll that is scheduled or running. */
	public static final Set<RebuildAllState> REBUILD_ALL_SCHEDULED_OR_ACTIVE_STATES = Collections.unmodifiableSet(
			EnumSet.of(RebuildAllState.ENQUEUED, RebuildAllState.PROCESSING, RebuildAllState.RESTARTING,
					RebuildAllState.ABORTING));

	/** States of a running RebuildAll. */
	public static final Set<RebuildAllState> REBUILD_ALL_EXECUTING_STATES = Collections.unmodifiableSet(
			EnumSet.of(RebuildAllState.PROCESSING, RebuildAllState.RESTARTING, RebuildAllState.ABORTING));

	private RebuildAllStateUtil() {
	}

	/** Aggregates two states: the one with the lower value wins; a null old state yields the new one. */
	public static RebuildAllState aggregateRebuildAllStates(RebuildAllState oldState, RebuildAllState state) {
		if (oldState == null) {
			return state;
		}
		return state.getValue() < oldState.getValue() ? state : oldState;
	}
}
