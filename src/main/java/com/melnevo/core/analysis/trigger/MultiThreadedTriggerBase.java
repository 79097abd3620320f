package com.melnevo.core.analysis.trigger;

import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;

import java.util.Set;

/**
 * Base class of all triggers. The engine creates a trigger for each run, calls an init method, then
 * {@link #execute()}, then the post-trigger actions that the run registered in its context. Several triggers may run
 * at the same time on different threads, so a trigger keeps its state in its own instance; the scheduling
 * properties below tell the engine which triggers may run together.
 */
public abstract class MultiThreadedTriggerBase {

	/** The context of the current run, set by {@link #init(AnalysisStepContext)}. */
	private AnalysisStepContext context;

	/** Sets the context of the run; called by the engine before {@link #execute()}. */
	protected void init(AnalysisStepContext context) {
		this.context = context;
	}

	/** Returns the context of the current run. */
	protected AnalysisStepContext getContext() {
		return context;
	}

	/** Does the trigger's work. */
	public abstract void execute() throws Exception;

	/** Returns how this trigger may run beside others. */
	public abstract ETriggerConcurrency getConcurrency();

	/** Returns the position of this trigger among those ready to run; smaller runs first. */
	public abstract int getExecutionOrderIndex();

	/** Returns whether the trigger runs periodically rather than for a commit. */
	public abstract boolean isPeriodic();

	/** Returns the names of the stores the trigger reads. */
	public abstract Set<String> getReadStores();

	/** Returns the names of the stores whose previous state the trigger reads. */
	public abstract Set<String> getReadOnlyPreviousStores();

	/** Returns the names of the stores the trigger writes. */
	public abstract Set<String> getWriteStores();

	/** Returns the names of the stores the trigger writes through the triggers it causes. */
	public abstract Set<String> getTransitiveWriteStores();

	/** Returns the names of the stores whose writing blocks runs of other commits. */
	public abstract Set<String> getCrossCommitBlockingWriteStores();

	/** Returns the expected cost of a run. */
	public abstract ETriggerCost getExpectedCost();

	/** Returns whether the trigger can conflict with others when scheduled. */
	public abstract boolean canCauseSchedulingConflicts();

	/** Returns whether the trigger's results are kept when the project is rolled back. */
	public abstract boolean preserveInCaseOfRollback();

	/** Returns whether a run may be canceled. */
	public abstract boolean isCancelable();
}
