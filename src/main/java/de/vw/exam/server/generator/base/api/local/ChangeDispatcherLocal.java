package de.vw.exam.server.generator.base.api.local;

import de.vw.exam.server.generator.base.api.IGeneratorObjectProcessor;

/**
 * Local view of the ChangeDispatcher, which processes ChangeLogEntries into Missions.
 */
public interface ChangeDispatcherLocal extends IGeneratorObjectProcessor {
}
