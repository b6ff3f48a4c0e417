package de.vw.exam.server.data.design.po.types.devel;

import de.vw.exam.server.data.design.po.types.XmActionScope;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Sets of action scopes.
 */
public final class XmActionScopeUtil {

	/** The scopes whose tasks refer to a version picker. */
	public static final Set<XmActionScope> PICKER_OR_ELEMENT_VERSION_SCOPE = Collections.unmodifiableSet(
			EnumSet.of(XmActionScope.VERSION_PICKER, XmActionScope.ELEMENT_VERSION));

	private XmActionScopeUtil() {
	}
}
