package de.vw.exam.server.generator.base.api;

import java.io.Serializable;
import java.util.Objects;

/**
 * Statistic data of the generator, aggregated per log code and written as ';'-separated lines to the generator
 * activity log.
 */
public abstract class AbstractGeneratorStatisticData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String logCode;

	protected AbstractGeneratorStatisticData(String logCode) {
		this.logCode = logCode;
	}

	protected AbstractGeneratorStatisticData(AbstractGeneratorStatisticData other) {
		this.logCode = other.logCode;
	}

	/**
	 * Returns the log code; data with the same log code is aggregated.
	 * 
	 * @return the log code
	 */
	public String getLogCode() {
		return logCode;
	}

	/**
	 * Adds the data of another item to this one. Subclasses add their own data.
	 * 
	 * @param other
	 *            the data to add
	 * @throws IllegalArgumentException
	 *             if the other data has a different log code
	 */
	public void aggregate(AbstractGeneratorStatisticData other) {
		if (!Objects.equals(logCode, other.getLogCode())) {
			throw new IllegalArgumentException("Cannot aggregate statistic data with log code \"" + other.getLogCode()
					+ "\" into statistic data with log code \"" + logCode + "\".");
		}
	}

	/**
	 * Appends the data, starting with the log code. Subclasses append their own values.
	 * 
	 * @param builder
	 *            the builder to append to
	 */
	public void toDataString(StringBuilder builder) {
		addToDataString(builder, logCode);
	}

	/**
	 * Appends the column headings matching {@link #toDataString(StringBuilder)}, starting with the log code.
	 * 
	 * @param builder
	 *            the builder to append to
	 */
	public void toHeadingString(StringBuilder builder) {
		addToDataString(builder, logCode);
	}

	/**
	 * Returns the column headings, for JMX clients.
	 * 
	 * @return what {@link #toHeadingString(StringBuilder)} builds
	 */
	public String getHeading() {
		StringBuilder builder = new StringBuilder();
		toHeadingString(builder);
		return builder.toString();
	}

	/**
	 * Returns the data, for JMX clients.
	 * 
	 * @return what {@link #toDataString(StringBuilder)} builds
	 */
	public String getData() {
		StringBuilder builder = new StringBuilder();
		toDataString(builder);
		return builder.toString();
	}

	/**
	 * Appends a value, preceded by ';' unless the builder is empty.
	 * 
	 * @param builder
	 *            the builder to append to
	 * @param value
	 *            the value to append
	 */
	protected static void addToDataString(StringBuilder builder, String value) {
		if (builder.length() > 0) {
			builder.append(';');
		}
		builder.append(value);
	}
}
