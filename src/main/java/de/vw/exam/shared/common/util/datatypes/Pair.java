package de.vw.exam.shared.common.util.datatypes;

import java.io.Serializable;

/** An immutable pair of two values. */
public class Pair<T1, T2> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The first value. */
	public final T1 t1;
	/** The second value. */
	public final T2 t2;

	public Pair(T1 t1, T2 t2) {
		this.t1 = t1;
		this.t2 = t2;
	}

	public T1 getT1() {
		return t1;
	}

	public T2 getT2() {
		return t2;
	}

	@Override
	public String toString() {
		return "(" + t1 + ", " + t2 + ")";
	}
}
