package de.vw.exam.server.generator.base.api;

/**
 * Selects which RebuildAll tasks a RebuildAll starts. JMX clients pass the ordinal.
 */
public enum RebuildAllMode {
	/** Rebuild all tasks. */
	FORCE_ALL,
	/** Skip the tasks on baseline pickers that need no RebuildAll. */
	AVOID_BASELINES,
	/** Skip all tasks that need no RebuildAll. */
	AVOID_ALL_PICKERS;

	/**
	 * Returns the mode with the given ordinal.
	 * 
	 * @param ordinal
	 *            the ordinal of the mode
	 * @return the mode
	 * @throws IllegalArgumentException
	 *             if there is no mode with that ordinal
	 */
	public static RebuildAllMode fromOrdinal(int ordinal) {
		final RebuildAllMode[] values = values();
		if (ordinal < 0 || ordinal >= values.length) {
			throw new IllegalArgumentException("Invalid RebuildAll mode " + ordinal + ", valid are 0 to "
					+ (values.length - 1) + ".");
		}
		return values[ordinal];
	}

	public String getName() {
		return name();
	}
}
