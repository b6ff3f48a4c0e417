package de.vw.exam.shared.common.util.datatypes;

/** A range of comparable values whose bounds are each either included or excluded. */
public class Range<T extends Comparable<T>> {

	private final T min;
	private final boolean minIncluded;
	private final T max;
	private final boolean maxIncluded;

	public Range(T min, boolean minIncluded, T max, boolean maxIncluded) {
		this.min = min;
		this.minIncluded = minIncluded;
		this.max = max;
		this.maxIncluded = maxIncluded;
	}

	/** Creates the range [min, max] of long values. */
	public static Range<Long> longIncluding(long min, long max) {
		return new Range<>(Long.valueOf(min), true, Long.valueOf(max), true);
	}

	/** Returns true if the value lies within this range. */
	public boolean contains(T value) {
		int toMin = value.compareTo(min);
		int toMax = value.compareTo(max);
		return (minIncluded ? toMin >= 0 : toMin > 0) && (maxIncluded ? toMax <= 0 : toMax < 0);
	}

	@Override
	public String toString() {
		return (minIncluded ? "[" : "(") + min + ", " + max + (maxIncluded ? "]" : ")");
	}
}
