package de.vw.exam.server.generator.base.api;

/**
 * The times of the last lookup for and the last trigger of generator objects of one model. Thread-safe.
 */
public class GeneratorObjectEventTimes {

	private volatile GeneratorObjectLookup lastLookup = new GeneratorObjectLookup(Long.MIN_VALUE, false);

	private volatile long lastTriggered = Long.MIN_VALUE;

	/**
	 * Returns the last lookup.
	 * 
	 * @return the last lookup; before the first one its time is {@link Long#MIN_VALUE} and it is not idle
	 */
	public GeneratorObjectLookup getLastLookup() {
		return lastLookup;
	}

	/**
	 * Returns the time of the last trigger.
	 * 
	 * @return the {@link System#nanoTime()} of the last trigger, or {@link Long#MIN_VALUE} if never triggered
	 */
	public long getLastTriggered() {
		return lastTriggered;
	}

	/**
	 * Records a lookup.
	 * 
	 * @param nanoTime
	 *            the {@link System#nanoTime()} when the lookup started
	 * @param idle
	 *            whether the lookup found no generator object
	 */
	public void updateLastLookup(long nanoTime, boolean idle) {
		this.lastLookup = new GeneratorObjectLookup(nanoTime, idle);
	}

	/**
	 * Records a trigger now.
	 */
	public void updateLastTriggered() {
		this.lastTriggered = System.nanoTime();
	}
}
