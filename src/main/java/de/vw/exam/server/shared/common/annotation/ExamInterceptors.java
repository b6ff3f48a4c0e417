package de.vw.exam.server.shared.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lists the interceptor classes that run around an EJB business method, outermost first.
 * {@link ExamInterceptorsInvoker}, bound as default interceptor of the module, runs them.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExamInterceptors {

	/**
	 * The first class listed wraps all that follow, so it sees the call first and its result last.
	 */
	Class<?>[] value();
}
