package de.vw.exam.server.data.design.so.gen;

import de.vw.exam.server.data.design.po.types.XmElementKind;

/**
 * The properties of a Mission as the services show them.
 */
public class MissionSO {
	private final XmElementKind elementKind;

	public MissionSO(XmElementKind elementKind) {
		this.elementKind = elementKind;
	}

	public XmElementKind getElementKind() {
		return elementKind;
	}
}
