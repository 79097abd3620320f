package com.melnevo.index.report;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.ReportContentIndexBase.ReportContent;
import com.melnevo.index.resource.TokenElementIndexCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.ConsumerWithException;

/** Base class of the analysis steps that parse external analysis reports of a commit. */
public abstract class AnalysisReportIntegratorBase extends AnalysisStepBase {

	/** The project's token elements, onto which report paths are mapped. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected BasicTokenElementIndex tokenElementIndex;

	/** Runs the report integration. */
	@Override
	protected void executeStep() throws Exception {
		executeReportIntegration();
	}

	/** Parses the changed reports of the commit. */
	public abstract void executeReportIntegration() throws StorageException, ExecutionException;

	/** Creates the parser of the report's format. */
	protected static IReportParser createAndInitParser(ReportContent reportContent,
			TokenElementIndexCache tokenElementIndexCache, boolean disablePlausibilityCheckForPathMapping) {
		return reportContent.format.createParser(tokenElementIndexCache, disablePlausibilityCheckForPathMapping);
	}

	/**
	 * Runs the action on batches of the given size of the items, in parallel, and waits for all.
	 *
	 * @throws ExecutionException
	 *             if an action failed (its exception is the cause)
	 */
	protected static <T> void executeInParallelBatches(List<T> items,
			ConsumerWithException<List<T>, StorageException> action, int batchSize)
			throws StorageException, ExecutionException {
		ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		try {
			List<Future<?>> futures = new ArrayList<>();
			for (int start = 0; start < items.size(); start += batchSize) {
				List<T> batch = items.subList(start, Math.min(items.size(), start + batchSize));
				futures.add(executor.submit(() -> {
					action.accept(batch);
					return null;
				}));
			}
			for (Future<?> future : futures) {
				future.get();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new StorageException("Interrupted while integrating reports", e);
		} finally {
			executor.shutdownNow();
		}
	}
}
