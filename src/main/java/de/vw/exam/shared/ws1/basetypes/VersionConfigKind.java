package de.vw.exam.shared.ws1.basetypes;

import java.util.Collection;
import java.util.Collections;

/** Kind of a version configuration. */
public enum VersionConfigKind {
	MODEL_CONFIG,
	RELEASE_CONFIG;

	/** Returns a collection holding just this kind. */
	public Collection<VersionConfigKind> getSingleton() {
		return Collections.singleton(this);
	}
}
