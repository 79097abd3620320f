package com.melnevo.core.analysis.trigger;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of the analysis steps: triggers that run for a project, mostly for one of its commits. Before
 * {@link #executeStep()} the engine fills the step's fields: those annotated with {@link IndexAccess} get the project's
 * index of the field's type, those annotated with {@link DeltaSource} the {@link KeyDelta} of the named index since
 * the step's last successful run. The engine finds that delta by keeping, after each successful run, a digest of
 * every entry of the source index in a store of the step's own, and comparing it with the index at the next run.
 * Fields annotated with {@code StepParameter} are filled when the trigger is built.
 */
public abstract class AnalysisStepBase extends PrivilegedTriggerBase {

	/** The prefix of the names of the stores that keep the state of a step's delta sources. */
	private static final String DELTA_STATE_STORE_PREFIX = "delta-state/";

	/** Fills the annotated fields, runs the step and, once it succeeded, keeps the state of its delta sources. */
	@Override
	public final void execute() throws Exception {
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		CCSMAssert.isNotNull(projectId, "An analysis step runs for a project");
		List<RunnableWithException<StorageException>> deltaStateUpdates = new ArrayList<>();
		for (Class<?> type = getClass(); type != AnalysisStepBase.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.isAnnotationPresent(IndexAccess.class)) {
					field.setAccessible(true);
					field.set(this, indexLayer.openNonHistorizedProjectIndex(
							field.getType().asSubclass(IProjectIndex.class), projectId));
				} else if (field.isAnnotationPresent(DeltaSource.class)) {
					field.setAccessible(true);
					field.set(this, computeDelta(projectId, field.getAnnotation(DeltaSource.class).value(),
							deltaStateUpdates));
				}
			}
		}
		executeStep();
		for (RunnableWithException<StorageException> update : deltaStateUpdates) {
			update.run();
		}
	}

	/**
	 * Returns the delta of the given index since the step's last successful run and adds to the given list the
	 * update of the kept state that makes this delta seen.
	 */
	private KeyDelta computeDelta(InternalProjectId projectId, Class<?> indexType,
			List<RunnableWithException<StorageException>> deltaStateUpdates) throws StorageException {
		String indexName = indexType.getAnnotation(Index.class).name();
		IStore source = indexLayer.openProjectStore(projectId, indexName);
		IStore state = indexLayer.openProjectStore(projectId,
				DELTA_STATE_STORE_PREFIX + getClass().getName() + "/" + indexName);
		List<byte[]> keys = StorageUtils.listKeys(source);
		List<byte[]> values = source.get(keys);
		List<byte[]> keptDigests = state.get(keys);
		List<StorageKey> addedOrChanged = new ArrayList<>();
		PairList<byte[], byte[]> newDigests = new PairList<>();
		for (int i = 0; i < keys.size(); i++) {
			byte[] digest = digest(values.get(i));
			if (!Arrays.equals(digest, keptDigests.get(i))) {
				addedOrChanged.add(new StorageKey(StringUtils.bytesToString(keys.get(i))));
				newDigests.add(keys.get(i), digest);
			}
		}
		List<byte[]> deletedKeys = new ArrayList<>();
		for (byte[] keptKey : StorageUtils.listKeys(state)) {
			if (source.get(keptKey) == null) {
				deletedKeys.add(keptKey);
			}
		}
		deltaStateUpdates.add(() -> {
			state.put(newDigests);
			state.remove(deletedKeys);
		});
		return new KeyDelta(addedOrChanged, deletedKeys.stream().map(key -> new StorageKey(StringUtils.bytesToString(key))).toList());
	}

	/** Returns the SHA-256 digest of the given value. */
	private static byte[] digest(byte[] value) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(value);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is part of every Java platform", e);
		}
	}

	/** Does the step's work; the annotated fields are filled. */
	protected abstract void executeStep() throws Exception;
}
