/*
 * Immutable service view of a change-log entry that carries only the element kind and the element
 * UUID; SOGetterSetter builds it from the persistent entry.
 */
package de.vw.exam.server.data.design.so.gen;

import de.vw.exam.server.data.design.po.types.XmElementKind;

/**
 * The properties of a ChangeLogEntry as the services show them.
 */
public class ChangeLogEntrySO {
	private final XmElementKind elementKind;
	private final String elementUUID;

	public ChangeLogEntrySO(XmElementKind elementKind, String elementUUID) {
		this.elementKind = elementKind;
		this.elementUUID = elementUUID;
	}

	public XmElementKind getElementKind() {
		return elementKind;
	}

	public String getElementUUID() {
		return elementUUID;
	}
}
