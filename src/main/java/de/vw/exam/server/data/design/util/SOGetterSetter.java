/*
 * Static helpers that copy selected fields of persistent change-log entries and missions into
 * their service objects, without keeping a reference to the entity.
 */
package de.vw.exam.server.data.design.util;

import de.vw.exam.server.data.design.po.generatordata.XmChangeLogEntryPO;
import de.vw.exam.server.data.design.po.generatordata.XmMissionPO;
import de.vw.exam.server.data.design.so.gen.ChangeLogEntrySO;
import de.vw.exam.server.data.design.so.gen.MissionSO;

/**
 * Builds the service objects of persistent objects.
 */
public final class SOGetterSetter {

	private SOGetterSetter() {
	}

	/**
	 * Copies only the kind and UUID; a null entry throws NullPointerException.
	 */
	public static ChangeLogEntrySO getChangeLogEntryPropertiesSO(XmChangeLogEntryPO changeLogEntry) {
		return new ChangeLogEntrySO(changeLogEntry.getElementKind(), changeLogEntry.getElementUuid());
	}

	/**
	 * Only the element kind is carried into the mission's service object.
	 */
	public static MissionSO getMissionPropertiesSO(XmMissionPO mission) {
		return new MissionSO(mission.getElementKind());
	}
}
