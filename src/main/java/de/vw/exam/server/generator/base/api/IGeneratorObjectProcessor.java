package de.vw.exam.server.generator.base.api;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;

/**
 * A processor that reserves the generator objects (ChangeLogEntries or Missions) of all models and processes them.
 */
public interface IGeneratorObjectProcessor {

	/**
	 * Returns the name of the processor, used for thread names and log messages.
	 * 
	 * @return the name of the processor
	 */
	String getName();

	/**
	 * Reserves and processes the generator objects of all models asynchronously, until none is left.
	 * 
	 * @param generatorObjectEventTimes
	 *            the times of the last lookup and the last trigger per model ID, shared by all processors of one kind
	 * @return the result of the asynchronous processing
	 */
	Future<Void> processGeneratorObjects(ConcurrentMap<String, GeneratorObjectEventTimes> generatorObjectEventTimes);

	/**
	 * Processes one generator object in a transaction of its own.
	 * 
	 * @param modelId
	 *            the ID of the model the generator object belongs to
	 * @param id
	 *            the ID of the generator object
	 * @return a result that is passed to the processor after the transaction has completed
	 */
	Object processGeneratorObject(String modelId, Long id);

	/**
	 * Marks a generator object as failed in a transaction of its own.
	 * 
	 * @param modelId
	 *            the ID of the model the generator object belongs to
	 * @param id
	 *            the ID of the generator object
	 * @param e
	 *            the cause of the failure
	 */
	void setGeneratorObjectFailedImmediate(String modelId, long id, Throwable e);
}
