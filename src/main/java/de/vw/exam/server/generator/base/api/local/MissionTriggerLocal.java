package de.vw.exam.server.generator.base.api.local;

import de.vw.exam.server.generator.base.api.IGeneratorTrigger;

/**
 * Local view of the MissionTrigger, which triggers the processing of Missions.
 */
public interface MissionTriggerLocal extends IGeneratorTrigger {
}
