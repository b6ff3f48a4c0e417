/*
 * When the GENERATOR activity flag is on, writes a start line and an end line for each intercepted
 * call to the generator activity log via ExamLogger; otherwise it just proceeds.
 */
package de.vw.exam.server.shared.common.log;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

/**
 * Records the start and end of each intercepted call in the generator activity log while activity logging is on.
 */
public class LogActivityInterceptor {

	@AroundInvoke
	public Object logActivity(InvocationContext invocationContext) throws Exception {
		// The flag is read only here, so a call that started while the flag was on still logs its
		// end line after the flag is switched off.
		if (!ExamLogger.getLogActivity(ActivityLogFileKind.GENERATOR)) {
			return invocationContext.proceed();
		}
		final String call = invocationContext.getTarget().getClass().getSimpleName() + "."
				+ invocationContext.getMethod().getName();
		final long start = System.currentTimeMillis();
		ExamLogger.generatorActivityDebug("start;%s;%s", call, Thread.currentThread().getName());
		// Stays "failed" unless proceed returns, so a throwing call still logs its end line. The
		// last field is elapsed milliseconds, e.g. start 1000 and end 1250 give 250.
		String outcome = "failed";
		try {
			final Object result = invocationContext.proceed();
			outcome = "ok";
			return result;
		} finally {
			ExamLogger.generatorActivityDebug("end;%s;%s;%s;%d", call, Thread.currentThread().getName(), outcome,
					System.currentTimeMillis() - start);
		}
	}
}
