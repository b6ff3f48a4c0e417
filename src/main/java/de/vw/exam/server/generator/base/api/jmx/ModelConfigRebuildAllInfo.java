package de.vw.exam.server.generator.base.api.jmx;

import de.vw.exam.shared.ws1.basetypes.RebuildAllState;

import java.beans.ConstructorProperties;

/**
 * The RebuildAll state of a ModelConfig for one SubGenerator. Equality covers the ModelConfig and the SubGenerator
 * only, so the state can be aggregated while the object is a map key.
 */
public class ModelConfigRebuildAllInfo {

	private final long modelConfigId;

	private final short subGeneratorId;

	private RebuildAllState rebuildAllState;

	@ConstructorProperties({ "modelConfigId", "subGeneratorId", "rebuildAllState" })
	public ModelConfigRebuildAllInfo(long modelConfigId, short subGeneratorId, RebuildAllState rebuildAllState) {
		this.modelConfigId = modelConfigId;
		this.subGeneratorId = subGeneratorId;
		this.rebuildAllState = rebuildAllState;
	}

	public long getModelConfigId() {
		return modelConfigId;
	}

	public short getSubGeneratorId() {
		return subGeneratorId;
	}

	public RebuildAllState getRebuildAllState() {
		return rebuildAllState;
	}

	public void setRebuildAllState(RebuildAllState rebuildAllState) {
		this.rebuildAllState = rebuildAllState;
	}

	@Override
	public int hashCode() {
		return 31 * Long.hashCode(modelConfigId) + subGeneratorId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ModelConfigRebuildAllInfo)) {
			return false;
		}
		final ModelConfigRebuildAllInfo other = (ModelConfigRebuildAllInfo) obj;
		return modelConfigId == other.modelConfigId && subGeneratorId == other.subGeneratorId;
	}
}
