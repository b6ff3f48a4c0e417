package de.vw.exam.server.generator.base.api;

/**
 * A lookup for generator objects of one model: when it started and whether it found none. Immutable.
 */
public final class GeneratorObjectLookup {

	private final long time;

	private final boolean idle;

	public GeneratorObjectLookup(long time, boolean idle) {
		this.time = time;
		this.idle = idle;
	}

	/**
	 * Returns the {@link System#nanoTime()} when the lookup started.
	 * 
	 * @return the start time of the lookup
	 */
	public long getTime() {
		return time;
	}

	/**
	 * Returns whether the lookup found no generator object.
	 * 
	 * @return <code>true</code> if nothing was found
	 */
	public boolean isIdle() {
		return idle;
	}
}
