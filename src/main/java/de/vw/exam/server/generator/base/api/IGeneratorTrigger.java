package de.vw.exam.server.generator.base.api;

/**
 * Triggers a {@link IGeneratorObjectProcessor} on request and by a timer.
 */
public interface IGeneratorTrigger {

	/**
	 * Triggers the processing of generator objects.
	 * 
	 * @param modelID
	 *            the ID of the model with new generator objects, or <code>null</code> for all models
	 * @param num
	 *            the number of new generator objects, or a negative number if unknown
	 */
	void trigger(String modelID, int num);

	/**
	 * Returns the interval of the active trigger timer.
	 * 
	 * @return the interval in ms, or -1 if no timer is active
	 */
	long getCurrentTimerBasedTriggeringInterval();

	/**
	 * Restarts the trigger timer with the configured interval if it differs from the current one.
	 * 
	 * @param currentInterval
	 *            the current interval, or <code>null</code> to restart the timer in any case
	 */
	void updateTimerBasedTriggeringInterval(Long currentInterval);
}
