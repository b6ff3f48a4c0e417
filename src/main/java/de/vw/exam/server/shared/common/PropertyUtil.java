package de.vw.exam.server.shared.common;

import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.ILogCode;
import de.vw.exam.shared.common.util.datatypes.ComparableValidator;

/** Reads validated system properties. */
public final class PropertyUtil {

	private PropertyUtil() {
	}

	/**
	 * Returns the system property parsed into the default's type (Short, Integer or Long),
	 * or the default if the property is unset; an invalid value is logged and rejected.
	 */
	public static <T extends Comparable<T>> T getSystemProperty(String key, T defaultValue, ExamLogger logger,
			ILogCode code, ComparableValidator<T> validator) throws IllegalArgumentException {
		final String value = System.getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			final T result = parse(value.trim(), defaultValue);
			if (validator != null) {
				validator.validate(result);
			}
			return result;
		} catch (IllegalArgumentException e) {
			logger.error(code, e, "Invalid value \"%s\" of system property %s", value, key);
			throw new IllegalArgumentException("Invalid value \"" + value + "\" of system property " + key, e);
		}
	}

	/** Variant for a long default, so that callers passing a raw validator still get a long. */
	public static long getSystemProperty(String key, long defaultValue, ExamLogger logger, ILogCode code,
			ComparableValidator<Long> validator) throws IllegalArgumentException {
		return PropertyUtil.<Long>getSystemProperty(key, Long.valueOf(defaultValue), logger, code, validator);
	}

	@SuppressWarnings("unchecked")
	private static <T> T parse(String value, T defaultValue) {
		final Class<?> type = defaultValue.getClass();
		final Object result;
		if (type == Short.class) {
			result = Short.valueOf(value);
		} else if (type == Integer.class) {
			result = Integer.valueOf(value);
		} else if (type == Long.class) {
			result = Long.valueOf(value);
		} else {
			throw new IllegalArgumentException("Unsupported property type " + type.getName());
		}
		return (T) result;
	}
}
