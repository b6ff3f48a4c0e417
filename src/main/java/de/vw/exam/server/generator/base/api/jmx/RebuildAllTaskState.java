/*
 * Immutable JMX value for one RebuildAll task, whose ID field refers to a ModelConfig or a
 * VersionPicker depending on the action scope.
 */
package de.vw.exam.server.generator.base.api.jmx;

import de.vw.exam.server.data.design.po.types.XmActionScope;
import de.vw.exam.shared.ws1.basetypes.RebuildAllState;

import java.beans.ConstructorProperties;

/**
 * The state of one RebuildAll task of a SubGenerator: a ModelConfig or VersionPicker in an action scope.
 */
public class RebuildAllTaskState {

	private final XmActionScope actionScope;

	/**
	 * Read this ID together with the action scope, since the number alone does not tell which kind
	 * of object it identifies.
	 */
	private final long configOrPickerId;

	private final RebuildAllState rebuildAllState;

	/**
	 * The names follow the parameter order for JMX reconstruction.
	 */
	@ConstructorProperties({ "actionScope", "configOrPickerId", "rebuildAllState" })
	public RebuildAllTaskState(XmActionScope actionScope, long configOrPickerId, RebuildAllState rebuildAllState) {
		this.actionScope = actionScope;
		this.configOrPickerId = configOrPickerId;
		this.rebuildAllState = rebuildAllState;
	}

	public XmActionScope getActionScope() {
		return actionScope;
	}

	public long getConfigOrPickerId() {
		return configOrPickerId;
	}

	public RebuildAllState getRebuildAllState() {
		return rebuildAllState;
	}
}
