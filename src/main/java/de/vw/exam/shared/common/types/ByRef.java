package de.vw.exam.shared.common.types;

/** A mutable holder, to hand a value back through a parameter. */
public class ByRef<T> {

	private T value;

	public ByRef(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
