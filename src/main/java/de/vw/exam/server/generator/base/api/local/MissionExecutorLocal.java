package de.vw.exam.server.generator.base.api.local;

import de.vw.exam.server.generator.base.api.IGeneratorObjectProcessor;

/**
 * Local view of the MissionExecutor, which processes Missions with the deployed SubGenerators.
 */
public interface MissionExecutorLocal extends IGeneratorObjectProcessor {
}
