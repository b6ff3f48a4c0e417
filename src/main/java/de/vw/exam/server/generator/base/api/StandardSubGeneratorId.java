package de.vw.exam.server.generator.base.api;

/**
 * IDs of SubGenerators the generator treats specially.
 */
public enum StandardSubGeneratorId {
	/** The only SubGenerator that works on ReleaseConfigs. */
	PYTHON_CODE_GENERATOR((short) 5);

	private final short shortValue;

	private StandardSubGeneratorId(short shortValue) {
		this.shortValue = shortValue;
	}

	/**
	 * Returns the SubGenerator ID.
	 * 
	 * @return the ID
	 */
	public short getShortValue() {
		return shortValue;
	}
}
