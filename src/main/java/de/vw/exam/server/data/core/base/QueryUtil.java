package de.vw.exam.server.data.core.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for building queries on the model database.
 */
public final class QueryUtil {

	private QueryUtil() {
	}

	/**
	 * Splits a list into consecutive partitions of at most {@code size} elements,
	 * e.g. to keep the parameter lists of IN clauses short.
	 */
	public static <T> List<List<T>> partition(List<T> list, int size) {
		if (size <= 0) {
			throw new IllegalArgumentException("Partition size must be positive: " + size);
		}
		List<List<T>> result = new ArrayList<>();
		for (int start = 0; start < list.size(); start += size) {
			result.add(list.subList(start, Math.min(start + size, list.size())));
		}
		return result;
	}
}
