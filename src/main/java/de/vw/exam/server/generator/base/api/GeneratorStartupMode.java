package de.vw.exam.server.generator.base.api;

/**
 * How the generator starts (system property de.vw.exam.server.generator.base.startupMode).
 */
public enum GeneratorStartupMode {
	/** Reset the ChangeLogEntries of every model at startup. */
	NORMAL,
	/** Start without resetting. */
	NO_RESET;

	/**
	 * Returns the mode with the given name, ignoring case and surrounding blanks.
	 * 
	 * @param value
	 *            the name of the mode
	 * @return the mode, or {@link #NORMAL} if the value is <code>null</code> or no mode name
	 */
	public static GeneratorStartupMode fromString(String value) {
		if (value != null) {
			final String trimmed = value.trim();
			for (GeneratorStartupMode mode : values()) {
				if (mode.name().equalsIgnoreCase(trimmed)) {
					return mode;
				}
			}
		}
		return NORMAL;
	}
}
