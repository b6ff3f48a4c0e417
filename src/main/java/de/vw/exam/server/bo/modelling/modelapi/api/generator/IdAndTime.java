package de.vw.exam.server.bo.modelling.modelapi.api.generator;

/**
 * The ID of a generator object and its creation time; ordered by time, then by ID.
 */
public class IdAndTime implements Comparable<IdAndTime> {
	private final long id;
	private final long time;

	public IdAndTime(long id, long time) {
		this.id = id;
		this.time = time;
	}

	public long getId() {
		return id;
	}

	@Override
	public int compareTo(IdAndTime other) {
		int result = Long.compare(time, other.time);
		return result != 0 ? result : Long.compare(id, other.id);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IdAndTime && ((IdAndTime) obj).id == id && ((IdAndTime) obj).time == time;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}
}
