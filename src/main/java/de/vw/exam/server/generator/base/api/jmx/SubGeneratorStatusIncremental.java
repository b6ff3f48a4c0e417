package de.vw.exam.server.generator.base.api.jmx;

import java.beans.ConstructorProperties;
import java.util.Map;

/**
 * The status of the incremental generation of one SubGenerator in one model.
 */
public class SubGeneratorStatusIncremental {

	private final short subGeneratorId;

	private final String subGeneratorName;

	/** Number of Missions by processing state name, plus "total". */
	private final Map<String, Long> numMissionsPerState;

	@ConstructorProperties({ "subGeneratorId", "subGeneratorName", "numMissionsPerState" })
	public SubGeneratorStatusIncremental(short subGeneratorId, String subGeneratorName,
			Map<String, Long> numMissionsPerState) {
		this.subGeneratorId = subGeneratorId;
		this.subGeneratorName = subGeneratorName;
		this.numMissionsPerState = numMissionsPerState;
	}

	public short getSubGeneratorId() {
		return subGeneratorId;
	}

	public String getSubGeneratorName() {
		return subGeneratorName;
	}

	public Map<String, Long> getNumMissionsPerState() {
		return numMissionsPerState;
	}
}
