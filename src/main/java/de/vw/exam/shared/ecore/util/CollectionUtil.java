package de.vw.exam.shared.ecore.util;

import java.util.Collections;
import java.util.List;

/** Helpers for collections. */
public final class CollectionUtil {

	private CollectionUtil() {
	}

	/** Shuffles the list in place. */
	public static void shuffleList(List<?> list) {
		Collections.shuffle(list);
	}
}
