/*
 * Reads the ExamInterceptors annotation of the invoked method and, if present, wraps the
 * invocation in a Chain starting at index 0. Each Chain level calls one listed class's
 * @AroundInvoke method reflectively, handing it the next level as its context, until the last
 * level proceeds with the container's own context. Two static maps cache one interceptor instance
 * and one @AroundInvoke method per class, shared by all beans and threads.
 */
package de.vw.exam.server.shared.common.annotation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.inject.spi.BeanManager;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Default interceptor (bound to every bean in META-INF/ejb-jar.xml) that runs the interceptors listed by
 * {@link ExamInterceptors} on the invoked method as a chain. Each listed class is instantiated once,
 * with its injection points (e.g. {@code @EJB} fields) filled by CDI.
 */
public class ExamInterceptorsInvoker {

	/**
	 * The same object serves every concurrent call of every bean, so any field state of an
	 * interceptor is shared between calls.
	 */
	private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

	/**
	 * Filled lazily, one entry per listed class, by findAroundInvoke.
	 */
	private static final Map<Class<?>, Method> AROUND_INVOKE_METHODS = new ConcurrentHashMap<>();

	@AroundInvoke
	public Object invoke(InvocationContext invocationContext) throws Exception {
		ExamInterceptors examInterceptors = findAnnotation(invocationContext);
		if (examInterceptors == null) {
			return invocationContext.proceed();
		}
		// An empty value() array makes the chain go straight on to the container's proceed.
		return new Chain(invocationContext, examInterceptors.value(), 0).proceed();
	}

	private static ExamInterceptors findAnnotation(InvocationContext invocationContext) {
		Method method = invocationContext.getMethod();
		// A null method means the call is a lifecycle or constructor callback, which gets no
		// listed interceptors.
		if (method == null) {
			return null;
		}
		// The annotation is read from the declarations in the target's class hierarchy rather than
		// from getMethod(). Search starts at the concrete class and moves upward. An override
		// without the annotation does not hide an annotated superclass method.
		for (Class<?> c = invocationContext.getTarget().getClass(); c != null; c = c.getSuperclass()) {
			try {
				ExamInterceptors annotation = c.getDeclaredMethod(method.getName(), method.getParameterTypes())
						.getAnnotation(ExamInterceptors.class);
				if (annotation != null) {
					return annotation;
				}
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		return null;
	}

	private static Object getInstance(Class<?> interceptorClass) {
		// computeIfAbsent creates each instance at most once. If creation throws, nothing is
		// stored, and the next call tries again.
		return INSTANCES.computeIfAbsent(interceptorClass, ExamInterceptorsInvoker::createInstance);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object createInstance(Class<?> interceptorClass) {
		try {
			// Needs an accessible no-argument constructor. Only injection is done below; no
			// @PostConstruct method is invoked.
			Object instance = interceptorClass.getDeclaredConstructor().newInstance();
			BeanManager beanManager = (BeanManager) new InitialContext().lookup("java:comp/BeanManager");
			beanManager.getInjectionTargetFactory(beanManager.createAnnotatedType((Class) interceptorClass))
					.createInjectionTarget(null).inject(instance, beanManager.createCreationalContext(null));
			return instance;
		} catch (ReflectiveOperationException | NamingException e) {
			throw new IllegalStateException("Cannot create interceptor " + interceptorClass.getName(), e);
		}
	}

	private static Method findAroundInvoke(Class<?> interceptorClass) {
		for (Class<?> c = interceptorClass; c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				// The first annotated method found wins, searching the class before its
				// superclasses. getDeclaredMethods has no fixed order, so several annotated
				// methods in one class give no defined choice.
				if (method.isAnnotationPresent(AroundInvoke.class)) {
					method.setAccessible(true);
					return method;
				}
			}
		}
		throw new IllegalStateException(interceptorClass.getName() + " has no @AroundInvoke method");
	}

	/**
	 * The invocation context seen by the listed interceptor at {@code index}; proceeding runs the next one,
	 * after the last one the bean method.
	 */
	private static final class Chain implements InvocationContext {
		private final InvocationContext target;
		private final Class<?>[] interceptorClasses;
		private final int index;

		Chain(InvocationContext target, Class<?>[] interceptorClasses, int index) {
			this.target = target;
			this.interceptorClasses = interceptorClasses;
			this.index = index;
		}

		@Override
		public Object proceed() throws Exception {
			// Past the last listed class, the container's remaining interceptors and the bean
			// method run.
			if (index >= interceptorClasses.length) {
				return target.proceed();
			}
			Class<?> interceptorClass = interceptorClasses[index];
			try {
				// Each level gets a new Chain with index + 1, so an interceptor that proceeds
				// twice reruns all the later ones.
				return AROUND_INVOKE_METHODS.computeIfAbsent(interceptorClass, ExamInterceptorsInvoker::findAroundInvoke)
						.invoke(getInstance(interceptorClass),
						new Chain(target, interceptorClasses, index + 1));
			} catch (InvocationTargetException e) {
				// Unwraps the reflection wrapper so that callers see the interceptor's own
				// exception or error.
				Throwable cause = e.getCause();
				if (cause instanceof Exception) {
					throw (Exception) cause;
				}
				throw (Error) cause;
			}
		}

		@Override
		public Object getTarget() {
			return target.getTarget();
		}

		@Override
		public Object getTimer() {
			return target.getTimer();
		}

		@Override
		public Method getMethod() {
			return target.getMethod();
		}

		@Override
		public java.lang.reflect.Constructor<?> getConstructor() {
			return target.getConstructor();
		}

		@Override
		public Object[] getParameters() {
			return target.getParameters();
		}

		/**
		 * Delegated, so parameters changed by one listed interceptor reach the later ones and the
		 * bean method.
		 */
		@Override
		public void setParameters(Object[] params) {
			target.setParameters(params);
		}

		@Override
		public Map<String, Object> getContextData() {
			return target.getContextData();
		}
	}
}
