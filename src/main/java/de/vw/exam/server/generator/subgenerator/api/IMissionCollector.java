/*
 * Callback that receives each Mission as an action, an owning subject, the causing user and a
 * cause.
 */
package de.vw.exam.server.generator.subgenerator.api;

import de.vw.exam.server.bo.modelling.modelapi.api.IGeneratorSubject;

/**
 * Collects the Missions a ChangeLogEntry causes.
 */
public interface IMissionCollector {

	void addMission(IGeneratorActionMetadata actionMetadata, IGeneratorSubject owner, String causingUser, String cause);
}
