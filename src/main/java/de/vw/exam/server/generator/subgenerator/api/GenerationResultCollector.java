/*
 * Buffers model inconsistencies in memory and writes them through the model API in one batch. Each
 * add call turns action metadata, problem metadata and a subject into one persistence object. A
 * later store call hands a copy of the buffer to the API and then empties it, so repeated stores
 * do not write the same entry twice.
 */
package de.vw.exam.server.generator.subgenerator.api;

import de.vw.exam.server.bo.modelling.modelapi.api.IGeneratorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IUntypedGeneratorSubject;
import de.vw.exam.server.data.design.po.generatordata.XmModelInconsistencyPO;
import de.vw.exam.server.shared.common.problem.IProblemMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects model inconsistencies and stores them through the model API.
 */
public class GenerationResultCollector implements IGenerationResultCollector {

	private final IGeneratorModelAPI generatorModelAPI;
	private final List<XmModelInconsistencyPO> modelInconsistencies = new ArrayList<>();

	public GenerationResultCollector(IGeneratorModelAPI generatorModelAPI) {
		this.generatorModelAPI = generatorModelAPI;
	}

	@Override
	public void addModelInconsistency(IGeneratorActionMetadata actionMetadata, IProblemMetadata problemMetadata,
			IUntypedGeneratorSubject subject, String cause, String description) {
		modelInconsistencies.add(new XmModelInconsistencyPO(actionMetadata.getActionMetadataID(),
				problemMetadata.getProblemMetadataID(), subject.getSubjectId(), subject.getSubjectBranchId(),
				subject.getSubjectVersion(), subject.getContextID(), cause, description));
	}

	@Override
	public void storeModelInconsistencies(String sessionId) {
		if (!modelInconsistencies.isEmpty()) {
			// The copy keeps the list the API received intact when the buffer is cleared next; if
			// this call throws, the clear is skipped and the entries stay buffered.
			generatorModelAPI.storeModelInconsistencies(sessionId, new ArrayList<>(modelInconsistencies));
			modelInconsistencies.clear();
		}
	}
}
