package de.vw.exam.server.bo.modelling.modelapi.api;

import de.vw.exam.server.data.design.po.types.XmElementKind;

/**
 * A generator subject that knows the kind of its element.
 */
public interface IGeneratorSubject extends IUntypedGeneratorSubject {

	XmElementKind getSubjectKind();
}
