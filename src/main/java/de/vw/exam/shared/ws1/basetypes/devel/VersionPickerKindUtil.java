package de.vw.exam.shared.ws1.basetypes.devel;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

/** Groups of version picker kinds. */
public final class VersionPickerKindUtil {

	/** The picker kinds that denote baselines. */
	public static final Set<VersionPickerKind> BASELINE_TYPES =
			Collections.unmodifiableSet(EnumSet.of(VersionPickerKind.BASELINE));

	private VersionPickerKindUtil() {
	}
}
