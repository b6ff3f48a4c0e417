package de.vw.exam.server.data.design.po.types;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Processing state of a ChangeLogEntry or a Mission.
 */
public enum XmProcessingState {
	/** Waiting to be processed. */
	NEW,
	/** Reserved by a generator object processor. */
	RESERVED,
	/** Processed successfully. */
	PROCESSED,
	/** Processing failed. */
	FAILED,
	/** No longer to be processed. */
	OBSOLETE;

	/** All states in declaration order. */
	public static final List<XmProcessingState> VALUES = Collections.unmodifiableList(Arrays.asList(values()));

	public String getName() {
		return name();
	}

	/** Returns a collection holding just this state. */
	public Collection<XmProcessingState> getSingleton() {
		return Collections.singleton(this);
	}
}
