package com.melnevo.core.analysis.trigger;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.ThreadContext;

/**
 * What the engine hands to a running trigger: the temporary folder, the logging context and the actions to run
 * after the trigger has finished.
 */
public class AnalysisStepContext {

	/** The key of the logging context information in log4j's thread context. */
	private static final String LOGGING_CONTEXT_KEY = "context";

	/** The factory of the trigger's temporary files. */
	private final TempFileFactory tempFileFactory;

	/** The actions that run after the trigger, in the order they were added. */
	private final List<IPostTriggerAction> postTriggerActions = new ArrayList<>();

	/** Creates the context. */
	public AnalysisStepContext(TempFileFactory tempFileFactory) {
		this.tempFileFactory = tempFileFactory;
	}

	/** Sets the information that the log entries of the running trigger carry. */
	public void setLoggingContextInformation(String contextInformation) {
		ThreadContext.put(LOGGING_CONTEXT_KEY, contextInformation);
	}

	/** Adds an action that runs after the trigger has finished. */
	public void addPostTriggerAction(IPostTriggerAction action) {
		postTriggerActions.add(action);
	}

	/** Returns the actions that run after the trigger. */
	public List<IPostTriggerAction> getPostTriggerActions() {
		return postTriggerActions;
	}

	/** Returns the factory of the trigger's temporary files. */
	public TempFileFactory getTempFileFactory() {
		return tempFileFactory;
	}
}
