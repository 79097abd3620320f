package com.melnevo.core.analysis.trigger;

import java.util.Collection;

/**
 * An analysis step that finds the new commits of a project (from its repository or its uploads) and schedules
 * them: the actions it returns run once it has finished.
 */
public abstract class ChangeRetrieverAnalysisStep extends AnalysisStepBase {

	/** Registers the actions that the change retrieval returns as post-trigger actions. */
	@Override
	protected void executeStep() throws Exception {
		for (IPostTriggerAction.IChangeRetrieverPostTriggerAction action : executeChangeRetriever()) {
			getContext().addPostTriggerAction(action);
		}
	}

	/** Retrieves the new commits and returns the actions that schedule them. */
	protected abstract Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> executeChangeRetriever()
			throws Exception;
}
