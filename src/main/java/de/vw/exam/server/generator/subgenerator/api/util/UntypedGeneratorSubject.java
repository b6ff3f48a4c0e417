/*
 * Immutable subject built from a Mission; it reads four Mission values once at construction, so
 * later changes to the Mission do not affect it.
 */
package de.vw.exam.server.generator.subgenerator.api.util;

import de.vw.exam.server.bo.modelling.modelapi.api.IUntypedGeneratorSubject;
import de.vw.exam.server.data.design.po.generatordata.XmMissionPO;

/**
 * The subject of a Mission.
 */
public class UntypedGeneratorSubject implements IUntypedGeneratorSubject {
	private final long subjectId;
	private final long subjectBranchId;
	private final long subjectVersion;
	private final long contextId;

	public UntypedGeneratorSubject(XmMissionPO mission) {
		this.subjectId = mission.getElementId();
		this.subjectBranchId = mission.getBranchId();
		this.subjectVersion = mission.getVersionId();
		// The context is taken from the Mission's config-or-picker ID, so the subject carries no
		// context of its own.
		this.contextId = mission.getConfigOrPickerId();
	}

	@Override
	public long getSubjectId() {
		return subjectId;
	}

	@Override
	public long getSubjectBranchId() {
		return subjectBranchId;
	}

	@Override
	public long getSubjectVersion() {
		return subjectVersion;
	}

	@Override
	public long getContextID() {
		return contextId;
	}
}
