/*
 * Holds the reservation and processing counters and the duration bounds for one generator object
 * processor instance, and lets several such records be merged into one. A record starts empty, is
 * copied or rebuilt from its values, and is combined with others through aggregate. Counts and
 * sums are added, minimums and maximums are narrowed, and the instance id survives only when both
 * sides agree. toHeadingString and toDataString append the base class columns and then this
 * class's columns in the same fixed order, so a header row and its data rows line up column by
 * column.
 */
package de.vw.exam.server.generator.base.impl;

import de.vw.exam.server.generator.base.api.AbstractGeneratorStatisticData;
import de.vw.exam.shared.common.util.StringUtil;

import java.beans.ConstructorProperties;

public class GeneratorObjectProcessorStatistics extends AbstractGeneratorStatisticData {
	/**
	 * Deserialization compares this value with the one stored in the stream, so changing it stops
	 * previously serialized records from being read back.
	 */
	private static final long serialVersionUID = -5375855314525761600L;

	/**
	 * aggregate calls equals on this field, so it must not be null; both value constructors pass
	 * it through StringUtil.nonNull, and the copy constructor takes it as it is from the source
	 * record.
	 */
	private String instanceId;

	// reservation statistics
	/** The number of reserved objects. */
	protected int numReservedObjects = 0;
	/** The number of reserved objects that were locked. */
	protected int numLockedReservedObjects = 0;
	/** The number of locked reserve operations. */
	protected int numLockedReserves = 0;
	/** The minimum duration to perform a reservation of one object. */
	protected long minReserveDuration = Long.MAX_VALUE;
	/** The maximum duration to perform a reservation of one object. */
	protected long maxReserveDuration = Long.MIN_VALUE;
	/** The summarized duration of all reservations. */
	protected long sumReserveDurations = 0;
	/** The number of performed object reservation. */
	protected int numReserves = 0;

	// processing statistics
	/** The number of processings started. */
	protected int numProcessingsStarted = 0;
	/** The number of processings that succeeded. */
	protected int numProcessingsSuccess = 0;
	/** The number of processings that failed. */
	protected int numProcessingsFailed = 0;
	/** The number of repeated processings. */
	protected int numGeneratorObjectProcessingsRepeats = 0;
	/**
	 * Added up like the other sums when records are merged; this class fixes no time unit for it.
	 */
	protected long sumProcessingsWastedTime = 0;
	/**
	 * Starts at Long.MAX_VALUE so the first Math.min in aggregate takes the other record's value,
	 * for example min(MAX_VALUE, 40) gives 40; a record that never gets a real value keeps
	 * MAX_VALUE and prints it as is in toDataString.
	 */
	protected long minDurationGeneratorObjectProcessing = Long.MAX_VALUE;
	/**
	 * Starts at Long.MIN_VALUE for the same reason, so max(MIN_VALUE, 40) gives 40 on the first
	 * merge.
	 */
	protected long maxDurationGeneratorObjectProcessing = Long.MIN_VALUE;
	protected long sumDurationsGeneratorObjectProcessing = 0;

	/**
	 * Creates an empty record: every count and sum is zero and every minimum and maximum holds its
	 * sentinel, which makes it a neutral starting point for aggregate.
	 */
	public GeneratorObjectProcessorStatistics(String logCode, String instanceId) {
		super(logCode);
		this.instanceId = StringUtil.nonNull(instanceId);
	}

	/**
	 * Copies the record field by field; a new field must be added here, in the value constructor,
	 * its ConstructorProperties list, aggregate, toDataString and toHeadingString, or it will be
	 * lost or misaligned in one of those paths.
	 */
	public GeneratorObjectProcessorStatistics(GeneratorObjectProcessorStatistics other) {
		super(other);
		this.instanceId = other.instanceId;
		this.numReservedObjects = other.numReservedObjects;
		this.numLockedReservedObjects = other.numLockedReservedObjects;
		this.numLockedReserves = other.numLockedReserves;
		this.minReserveDuration = other.minReserveDuration;
		this.maxReserveDuration = other.maxReserveDuration;
		this.sumReserveDurations = other.sumReserveDurations;
		this.numReserves = other.numReserves;
		this.numProcessingsStarted = other.numProcessingsStarted;
		this.numProcessingsSuccess = other.numProcessingsSuccess;
		this.numProcessingsFailed = other.numProcessingsFailed;
		this.numGeneratorObjectProcessingsRepeats = other.numGeneratorObjectProcessingsRepeats;
		this.sumProcessingsWastedTime = other.sumProcessingsWastedTime;
		this.minDurationGeneratorObjectProcessing = other.minDurationGeneratorObjectProcessing;
		this.maxDurationGeneratorObjectProcessing = other.maxDurationGeneratorObjectProcessing;
		this.sumDurationsGeneratorObjectProcessing = other.sumDurationsGeneratorObjectProcessing;
	}

	/**
	 * These names follow the parameter order one for one and match the getter property names,
	 * which is what the java.beans convention needs to rebuild a record from its property values,
	 * for example when it is read back through JMX.
	 */
	@ConstructorProperties({ "logCode", "instanceId", "numReservedObjects", "numLockedReservedObjects", "numLockedReserves",
			"minReserveDuration", "maxReserveDuration", "sumReserveDurations", "numReserves", "numProcessingsStarted",
			"numProcessingsSuccess", "numProcessingsFailed", "numGeneratorObjectProcessingsRepeats", "sumProcessingsWastedTime",
			"minDurationGeneratorObjectProcessing", "maxDurationGeneratorObjectProcessing",
			"sumDurationsGeneratorObjectProcessing" })
	public GeneratorObjectProcessorStatistics(String logCode, String instanceId, int numReservedObjects, int numLockedReservedObjects,
			int numLockedReserves, long minReserveDuration, long maxReserveDuration, long sumReserveDurations, int numReserves,
			int numProcessingsStarted, int numProcessingsSuccess, int numProcessingsFailed,
			int numGeneratorObjectProcessingsRepeats, long sumProcessingsWastedTime, long minDurationGeneratorObjectProcessing,
			long maxDurationGeneratorObjectProcessing, long sumDurationsGeneratorObjectProcessing) {
		super(logCode);
		this.instanceId = StringUtil.nonNull(instanceId);
		this.numReservedObjects = numReservedObjects;
		this.numLockedReservedObjects = numLockedReservedObjects;
		this.numLockedReserves = numLockedReserves;
		this.minReserveDuration = minReserveDuration;
		this.maxReserveDuration = maxReserveDuration;
		this.sumReserveDurations = sumReserveDurations;
		this.numReserves = numReserves;
		this.numProcessingsStarted = numProcessingsStarted;
		this.numProcessingsSuccess = numProcessingsSuccess;
		this.numProcessingsFailed = numProcessingsFailed;
		this.numGeneratorObjectProcessingsRepeats = numGeneratorObjectProcessingsRepeats;
		this.sumProcessingsWastedTime = sumProcessingsWastedTime;
		this.minDurationGeneratorObjectProcessing = minDurationGeneratorObjectProcessing;
		this.maxDurationGeneratorObjectProcessing = maxDurationGeneratorObjectProcessing;
		this.sumDurationsGeneratorObjectProcessing = sumDurationsGeneratorObjectProcessing;
	}

	/**
	 * Merges another record of the same type into this one; the base class merge runs first, and
	 * only then is the argument cast to this type.
	 */
	@Override
	public void aggregate(AbstractGeneratorStatisticData other) {
		super.aggregate(other);
		try {
			GeneratorObjectProcessorStatistics _other = (GeneratorObjectProcessorStatistics) other;

			// Keeps the id only when both records share it: merging "a" with "a" gives "a", while
			// merging "a" with "b" gives an empty string, which marks a record that spans several
			// instances.
			instanceId = instanceId.equals(_other.instanceId) ? instanceId : "";
			// Counts and sums simply add up, so merging two records whose numReserves are 3 and 5
			// gives 8.
			numReservedObjects += _other.numReservedObjects;
			numLockedReservedObjects += _other.numLockedReservedObjects;
			numLockedReserves += _other.numLockedReserves;
			// Narrowing against the sentinels leaves real values in place: min(12, MAX_VALUE)
			// stays 12 when the other record has never seen a reservation.
			minReserveDuration = Math.min(minReserveDuration, _other.minReserveDuration);
			maxReserveDuration = Math.max(maxReserveDuration, _other.maxReserveDuration);
			sumReserveDurations += _other.sumReserveDurations;
			numReserves += _other.numReserves;
			numProcessingsStarted += _other.numProcessingsStarted;
			numProcessingsSuccess += _other.numProcessingsSuccess;
			numProcessingsFailed += _other.numProcessingsFailed;
			numGeneratorObjectProcessingsRepeats += _other.numGeneratorObjectProcessingsRepeats;
			sumProcessingsWastedTime += _other.sumProcessingsWastedTime;
			minDurationGeneratorObjectProcessing = Math.min(minDurationGeneratorObjectProcessing,
					_other.minDurationGeneratorObjectProcessing);
			maxDurationGeneratorObjectProcessing = Math.max(maxDurationGeneratorObjectProcessing,
					_other.maxDurationGeneratorObjectProcessing);
			sumDurationsGeneratorObjectProcessing += _other.sumDurationsGeneratorObjectProcessing;
		} catch (ClassCastException e) {
			// A cast failure becomes an IllegalArgumentException that names this class, so callers
			// see a wrong argument and not an internal cast error.
			throw new IllegalArgumentException(this.getClass().getName()
					+ ".aggregate(AbstractGeneratorStatisticData) accepts only arguments of the same type as this.", e);
		}
	}

	@Override
	public void toDataString(StringBuilder builder) {
		// The base class columns come first; the columns below must keep exactly the order used in
		// toHeadingString.
		super.toDataString(builder);
		addToDataString(builder, instanceId);
		addToDataString(builder, String.valueOf(numReservedObjects));
		addToDataString(builder, String.valueOf(numLockedReservedObjects));
		addToDataString(builder, String.valueOf(numLockedReserves));
		addToDataString(builder, String.valueOf(minReserveDuration));
		addToDataString(builder, String.valueOf(maxReserveDuration));
		addToDataString(builder, String.valueOf(sumReserveDurations));
		addToDataString(builder, String.valueOf(numReserves));
		addToDataString(builder, String.valueOf(numProcessingsStarted));
		addToDataString(builder, String.valueOf(numProcessingsSuccess));
		addToDataString(builder, String.valueOf(numProcessingsFailed));
		addToDataString(builder, String.valueOf(numGeneratorObjectProcessingsRepeats));
		addToDataString(builder, String.valueOf(sumProcessingsWastedTime));
		addToDataString(builder, String.valueOf(minDurationGeneratorObjectProcessing));
		addToDataString(builder, String.valueOf(maxDurationGeneratorObjectProcessing));
		addToDataString(builder, String.valueOf(sumDurationsGeneratorObjectProcessing));
	}

	@Override
	public void toHeadingString(StringBuilder builder) {
		super.toHeadingString(builder);
		// addToDataString is used for the headings as well, so the header row gets the same
		// separators as the data rows.
		addToDataString(builder, "instanceId");
		addToDataString(builder, "numReservedObjects");
		addToDataString(builder, "numLockedReservedObjects");
		addToDataString(builder, "numLockedReserves");
		addToDataString(builder, "minReserveDuration");
		addToDataString(builder, "maxReserveDuration");
		addToDataString(builder, "sumReserveDurations");
		addToDataString(builder, "numReserves");
		addToDataString(builder, "numProcessingsStarted");
		addToDataString(builder, "numProcessingsSuccess");
		addToDataString(builder, "numProcessingsFailed");
		addToDataString(builder, "numGeneratorObjectProcessingsRepeats");
		addToDataString(builder, "sumProcessingsWastedTime");
		addToDataString(builder, "minDurationGeneratorObjectProcessing");
		addToDataString(builder, "maxDurationGeneratorObjectProcessing");
		addToDataString(builder, "sumDurationsGeneratorObjectProcessing");
	}

	/**
	 * The getter names define the property names listed in ConstructorProperties; renaming one
	 * without the other breaks rebuilding the record from its properties.
	 */
	public String getInstanceId() {
		return instanceId;
	}

	public int getNumReservedObjects() {
		return numReservedObjects;
	}

	public int getNumLockedReservedObjects() {
		return numLockedReservedObjects;
	}

	public int getNumLockedReserves() {
		return numLockedReserves;
	}

	public long getMinReserveDuration() {
		return minReserveDuration;
	}

	public long getMaxReserveDuration() {
		return maxReserveDuration;
	}

	public long getSumReserveDurations() {
		return sumReserveDurations;
	}

	public int getNumReserves() {
		return numReserves;
	}

	public int getNumProcessingsStarted() {
		return numProcessingsStarted;
	}

	public int getNumProcessingsSuccess() {
		return numProcessingsSuccess;
	}

	public int getNumProcessingsFailed() {
		return numProcessingsFailed;
	}

	public int getNumGeneratorObjectProcessingsRepeats() {
		return numGeneratorObjectProcessingsRepeats;
	}

	public long getSumProcessingsWastedTime() {
		return sumProcessingsWastedTime;
	}

	public long getMinDurationGeneratorObjectProcessing() {
		return minDurationGeneratorObjectProcessing;
	}

	public long getMaxDurationGeneratorObjectProcessing() {
		return maxDurationGeneratorObjectProcessing;
	}

	public long getSumDurationsGeneratorObjectProcessing() {
		return sumDurationsGeneratorObjectProcessing;
	}
}
