package de.vw.exam.server.generator.base.impl;

import de.vw.exam.server.data.design.po.generatordata.XmMissionPO;
import de.vw.exam.shared.common.util.StringUtil;

/**
 * Container class encapsulating the mission "keys" used to check whether a
 * mission is pending.
 * 
 * <p>
 * Two types of mission "keys" are used in combination:
 * <ul>
 * <li>Mission keys (identifying exact instances of missions, including the cause)
 * <li>"More General" Mission keys (identifying identical types of missions, without the cause)
 * </ul>
 * 
 */
public class MissionKeys {
	/** Used for separating the attributes within a mission key */
	public static final char MISSION_KEY_SEPARATOR = '|';

	private final String missionKey;
	private final String moreGeneralMissionKey;

	/**
	 * Constructor using the {@link XmMissionPO} specifying a mission to access
	 * the mission keys.
	 * 
	 * @param missionPO
	 *            specifying a mission, must not be <code>null</code>
	 */
	public MissionKeys(final XmMissionPO missionPO) {
		// Both keys come from the same PO, so the general key stays a prefix of the exact one.
		this.missionKey = createKey(missionPO, false);
		this.moreGeneralMissionKey = createKey(missionPO, true);
	}

	/**
	 * Builds configOrPickerId|subGeneratorId|actionId|elementId, and the exact key appends |cause
	 * only when the cause is non-empty. The general key is therefore always a prefix of the exact
	 * key, and getCause relies on that.
	 */
	@SuppressWarnings("javadoc")
	public static String createKey(final XmMissionPO missionPO, final boolean createGeneralKey) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(missionPO.getConfigOrPickerId());
		stringBuilder.append(MISSION_KEY_SEPARATOR);
		stringBuilder.append(missionPO.getSubGeneratorId());
		stringBuilder.append(MISSION_KEY_SEPARATOR);
		stringBuilder.append(missionPO.getActionId());
		stringBuilder.append(MISSION_KEY_SEPARATOR);
		stringBuilder.append(missionPO.getElementId());
		// An empty cause adds nothing, so the exact and general keys are then equal and getCause
		// returns null.
		if (!createGeneralKey && !StringUtil.isEmpty(missionPO.getCause())) {
			stringBuilder.append(MISSION_KEY_SEPARATOR);
			stringBuilder.append(missionPO.getCause());
		}
		return stringBuilder.toString();
	}

	/**
	 * @return <i>Exact</i> missionKey used to identify the mission in the
	 *         pending mission "pool"
	 */
	public String getMissionKey() {
		return missionKey;
	}

	/**
	 * @return <i>More general</i> missionKey used to identify the mission in
	 *         the pending mission "pool"
	 */
	public String getMoreGeneralMissionKey() {
		return moreGeneralMissionKey;
	}

	/**
	 * Returns the extracted cause of a mission, i.e. encoded within the missionKey
	 * (including the leading separator).
	 * If for the mission no cause was supplied <code>null</code> is returned.
	 * 
	 * @return cause contained within the missionKey, may be <code>null</code>, if no cause was supplied for the corresponding mission
	 */
	public String getCause() {
		// the cause would only be contained in the "exact" missionKey not in the "moreGeneralMissionKey"
		if (missionKey.length() > moreGeneralMissionKey.length()) {
			// For example, exact "1|2|3|4|late" and general "1|2|3|4" yield "|late", with the
			// separator included.
			return missionKey.substring(moreGeneralMissionKey.length());
		}
		else {
			return null;
		}
	}

}
