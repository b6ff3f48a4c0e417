package de.vw.exam.shared.common.util.datatypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Checks that a named value lies in at least one of the given ranges. */
public class ComparableValidator<T extends Comparable<T>> {

	private final String name;
	private final List<Range<T>> ranges;

	public ComparableValidator(String name, List<Range<T>> ranges) {
		this.name = name;
		this.ranges = new ArrayList<>(ranges);
	}

	@SafeVarargs
	public ComparableValidator(String name, Range<T>... ranges) {
		this(name, Arrays.asList(ranges));
	}

	/** Throws an IllegalArgumentException if the value lies in none of the ranges. */
	public void validate(T value) throws IllegalArgumentException {
		for (Range<T> range : ranges) {
			if (range.contains(value)) {
				return;
			}
		}
		throw new IllegalArgumentException(
				String.format("Value %s of %s lies in none of the allowed ranges %s.", value, name, ranges));
	}
}
