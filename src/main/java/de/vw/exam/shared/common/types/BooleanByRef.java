package de.vw.exam.shared.common.types;

/** A mutable boolean holder, to hand a flag back through a parameter or out of a lambda. */
public class BooleanByRef {

	private boolean value;

	public BooleanByRef(boolean value) {
		this.value = value;
	}

	public void set(boolean value) {
		this.value = value;
	}

	public boolean toBoolean() {
		return value;
	}
}
