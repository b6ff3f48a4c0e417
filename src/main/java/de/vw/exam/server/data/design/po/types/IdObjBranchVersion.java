/*
 * Immutable triple of element ID, branch ID and version ID naming one element version. It does not
 * override equals or hashCode, so two instances with the same IDs are different keys in sets and
 * maps.
 */
package de.vw.exam.server.data.design.po.types;

/**
 * Identifies one version of a model element on a branch.
 */
public class IdObjBranchVersion {
	private final long elementId;
	private final long branchId;
	private final long versionId;

	public IdObjBranchVersion(long elementId, long branchId, long versionId) {
		this.elementId = elementId;
		this.branchId = branchId;
		this.versionId = versionId;
	}

	public long getElementId() {
		return elementId;
	}

	public long getBranchId() {
		return branchId;
	}

	public long getVersionId() {
		return versionId;
	}
}
