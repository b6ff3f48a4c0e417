package de.vw.exam.server.generator.subgenerator.api;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.data.design.po.types.XmActionScope;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

/**
 * Base of SubGenerator plug-ins.
 */
public abstract class AbstractSubGenerator implements ISubGenerator {

	/**
	 * Checks that the model configuration or version picker of a Mission still exists for the action's scope,
	 * in the model of the caller context's session.
	 *
	 * @return whether the caller context is valid for executing the action
	 */
	public static boolean initCallerContextExtended(IModelAPI modelAPI, IVersionConfigAPI versionConfigAPI,
			IGeneratorActionMetadata actionMetadata, long configOrPickerId) {
		String sessionId = CallerContext.getSessionIdWithModel();
		if (actionMetadata.getActionScope() == XmActionScope.VERSION_CONFIG) {
			return versionConfigAPI.findVersionConfig(sessionId, IdUtil.asPO(configOrPickerId)) != null;
		}
		return IdUtil.asPO(configOrPickerId).equals(SpecialElementIdGetter.getNonVersionedPickerId(modelAPI))
				|| !versionConfigAPI.findVersionPickers(sessionId, IdUtil.asPOList0(configOrPickerId)).isEmpty();
	}
}
