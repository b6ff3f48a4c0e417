package de.vw.exam.server.generator.base.api.local;

import de.vw.exam.server.generator.base.api.IGeneratorTrigger;

/**
 * Local view of the ChangeLogEntryTrigger, which triggers the processing of ChangeLogEntries.
 */
public interface ChangeLogEntryTriggerLocal extends IGeneratorTrigger {
}
