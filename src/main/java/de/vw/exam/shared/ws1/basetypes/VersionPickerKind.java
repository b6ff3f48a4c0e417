package de.vw.exam.shared.ws1.basetypes;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Kind of a version picker. */
public enum VersionPickerKind {
	NON_VERSIONED,
	BRANCH,
	BASELINE;

	/** All kinds, unmodifiable. */
	public static final List<VersionPickerKind> VALUES = Collections.unmodifiableList(Arrays.asList(values()));
}
