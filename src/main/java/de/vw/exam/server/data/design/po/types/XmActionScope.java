package de.vw.exam.server.data.design.po.types;

/**
 * The scope a generator action works on.
 */
public enum XmActionScope {
	VERSION_CONFIG(0),
	VERSION_PICKER(1),
	ELEMENT_VERSION(2);

	private final int value;

	private XmActionScope(int value) {
		this.value = value;
	}

	public String getName() {
		return name();
	}

	public int getValue() {
		return value;
	}
}
