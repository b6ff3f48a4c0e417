package de.vw.exam.server.generator.subgenerator.api.util;

import de.vw.exam.server.shared.common.exception.OptimisticLockingException;

import javax.persistence.OptimisticLockException;

import org.hibernate.StaleObjectStateException;

/**
 * Recognizes failures caused by concurrent changes of the same data.
 */
public final class OptimisticLockingUtil {

	private OptimisticLockingUtil() {
	}

	/** Whether the throwable or one of its causes reports an optimistic locking conflict. */
	public static boolean isCausedByOptimisticLock(Throwable throwable) {
		for (Throwable t = throwable; t != null; t = t.getCause()) {
			if (t instanceof OptimisticLockException || t instanceof OptimisticLockingException
					|| t instanceof StaleObjectStateException) {
				return true;
			}
		}
		return false;
	}
}
