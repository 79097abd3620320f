package com.melnevo.core.analysis.trigger;

import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;

import java.util.Collections;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Base class for triggers that require privileged access (write access) to the storage engine.
 */
public abstract class PrivilegedTriggerBase extends MultiThreadedTriggerBase {

	/** Execution order index for running a {@link PrivilegedTriggerBase} at a very high priority. */
	private static final int HIGH_PRIORITY_EXECUTION_ORDER = -1;

	/**
	 * Execution order index for running a {@link PrivilegedTriggerBase} at an even higher priority than
	 * {@link #HIGH_PRIORITY_EXECUTION_ORDER}.
	 */
	protected static final int HIGHEST_PRIORITY_EXECUTION_ORDER = -2;

	/** Index layer used to open project indexes. */
	protected IndexLayer indexLayer;

	/** Descriptor of the job this trigger runs for. */
	protected JobDescriptor jobDescriptor;

	/**
	 * Lock provider passed to init. It is set before postInitHook runs.
	 */
	protected ILockProvider lockProvider;

	/** The message broker of the index layer. */
	protected IMessageBroker messageBroker;

	/**
	 * Instance configuration passed to init.
	 */
	protected InstanceConfiguration instanceConfiguration;

	/**
	 * Number of retries of this trigger, provided for jobs that return {@link EJobResult#RETRY_WITH_DELAY}. Is 0 for
	 * the initial execution.
	 */
	private int retryCount;

	/** Initializer called after construction of this instance. */
	public final void init(JobDescriptor jobDescriptor, IndexLayer defaultBranchIndex, ILockProvider lockProvider,
						   InstanceConfiguration instanceConfiguration, AnalysisStepContext context) {
		// Retry count 0 marks this as the initial execution.
		init(jobDescriptor, defaultBranchIndex, lockProvider, instanceConfiguration, context, 0);
	}

	/**
	 * Initializer called after construction of this instance.
	 *
	 * @param retryCount Number of retries of this trigger, provided for jobs that return
	 *                   {@link EJobResult#RETRY_WITH_DELAY}. Should be 0 for the initial execution.
	 */
	public final void init(JobDescriptor jobDescriptor, IndexLayer indexLayer, ILockProvider lockProvider,
						   InstanceConfiguration instanceConfiguration, AnalysisStepContext context, int retryCount) {
		// The base context is set first and postInitHook runs last, so overrides see every field
		// set. The message broker comes from the index layer, so indexLayer must not be null.
		super.init(context);
		this.jobDescriptor = jobDescriptor;
		this.indexLayer = indexLayer;
		this.lockProvider = lockProvider;
		this.messageBroker = indexLayer.getMessageBroker();
		this.instanceConfiguration = instanceConfiguration;
		this.retryCount = retryCount;
		postInitHook();
	}

	/**
	 * Null when the job descriptor has no scheduling commit.
	 */
	@VisibleForTesting
	public @Nullable CommitDescriptor getSchedulingCommit() {
		return jobDescriptor.getSchedulingCommitDescriptor();
	}

	/**
	 * Opens the meta index of the job's project on every call and reads its default branch name.
	 */
	@VisibleForTesting
	public String getDefaultBranchName() throws StorageException {
		MetaIndex metaIndex = indexLayer
				.openNonHistorizedProjectIndex(MetaIndex.class, jobDescriptor.getInternalProjectId());
		return metaIndex.getDefaultBranchName();
	}

	/**
	 * Hook method for subclasses to perform additional initialization steps after {@link #indexLayer},
	 * {@link #lockProvider} and {@link #messageBroker} have been set.
	 */
	protected void postInitHook() {
		// does nothing by default
	}

	/**
	 * ISOLATED unless a subclass overrides it.
	 */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.ISOLATED;
	}

	/**
	 * -1 runs ahead of triggers with larger indexes. Subclasses may return
	 * HIGHEST_PRIORITY_EXECUTION_ORDER (-2) to run even earlier.
	 */
	@Override
	public int getExecutionOrderIndex() {
		return HIGH_PRIORITY_EXECUTION_ORDER;
	}

	@Override
	public boolean isPeriodic() {
		return false;
	}

	/**
	 * All store sets are empty by default, so no stores are declared unless a subclass overrides
	 * these methods.
	 */
	@Override
	public Set<String> getReadStores() {
		return Collections.emptySet();
	}

	@Override
	public Set<String> getReadOnlyPreviousStores() {
		return Collections.emptySet();
	}

	@Override
	public Set<String> getWriteStores() {
		return Collections.emptySet();
	}

	@Override
	public Set<String> getTransitiveWriteStores() {
		return Collections.emptySet();
	}

	@Override
	public Set<String> getCrossCommitBlockingWriteStores() {
		return Collections.emptySet();
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.NORMAL;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns <code>true</code> by default.
	 */
	@Override
	public boolean canCauseSchedulingConflicts() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns <code>true</code> by default.
	 */
	@Override
	public boolean preserveInCaseOfRollback() {
		return true;
	}

	@Override
	public boolean isCancelable() {
		return true;
	}

	/** Convenience method for {@link AnalysisStepContext#setLoggingContextInformation(String)}. */
	protected void setLoggingContextInformation(String contextInformation) {
		getContext().setLoggingContextInformation(contextInformation);
	}

	/**
	 * Adds an action to the privileged post trigger actions.
	 */
	protected final void addPostTriggerAction(IPostTriggerAction.IPrivilegedPostTriggerAction triggerAction) {
		getContext().addPostTriggerAction(triggerAction);
	}

	/**
	 * Returns path to the temporary directory.
	 */
	protected CanonicalFile getTemporaryDirectory() {
		return getContext().getTempFileFactory().getTemporaryDirectory();
	}

	/**
	 * Returns the number of retries of this trigger, provided for jobs that return
	 * {@link EJobResult#RETRY_WITH_DELAY}. Returns 0 for the initial execution.
	 */
	protected int getRetryCount() {
		return retryCount;
	}
}
