// Stand-in for the actimem AnnotatedStandardMXBean, which no registry serves: a StandardMBean made as an MXBean for the given interface.
package com.actimem.jmx.metadata;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

/** A StandardMBean that exposes the implementation as an MXBean of the given interface. */
public class AnnotatedStandardMXBean extends StandardMBean {

	public <T> AnnotatedStandardMXBean(T implementation, Class<T> mxbeanInterface) throws NotCompliantMBeanException {
		super(implementation, mxbeanInterface, true);
	}
}
