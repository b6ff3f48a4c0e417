package de.vw.exam.server.shared.modelapi.util;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.shared.common.callercontext.CallerContext;

/**
 * Gets the IDs of the special elements of the model of the caller context's session.
 */
public final class SpecialElementIdGetter {

	private SpecialElementIdGetter() {
	}

	public static Long getDefaultModelConfigId(IModelAPI modelAPI) {
		return modelAPI.getDefaultModelConfigId(CallerContext.getSessionIdWithModel());
	}

	public static Long getNonVersionedPickerId(IModelAPI modelAPI) {
		return modelAPI.getNonVersionedPickerId(CallerContext.getSessionIdWithModel());
	}
}
