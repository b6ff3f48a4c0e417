package de.vw.exam.shared.ws1.basetypes.devel;

import java.util.Collections;
import java.util.List;

/** Converts IDs between their value form (long) and their nullable object form (Long). */
public final class IdUtil {

	private IdUtil() {
	}

	/** Boxes an ID. */
	public static Long asPO(long id) {
		return Long.valueOf(id);
	}

	/** Unboxes an ID; null becomes 0. */
	public static long asVAL(Long id) {
		return id == null ? 0L : id.longValue();
	}

	/** Returns a list holding just this ID. */
	public static List<Long> asPOList0(long id) {
		return Collections.singletonList(Long.valueOf(id));
	}
}
