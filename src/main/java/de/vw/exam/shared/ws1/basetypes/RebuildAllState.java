package de.vw.exam.shared.ws1.basetypes;

/** State of a RebuildAll task; a lower value wins when states are aggregated. */
public enum RebuildAllState {
	REQUIRED(4),
	NOT_REQUIRED(5),
	ENQUEUED(3),
	PROCESSING(2),
	RESTARTING(1),
	ABORTING(0);

	private final int value;

	RebuildAllState(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}
}
