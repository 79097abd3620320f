package com.melnevo.core.index;

import java.lang.reflect.InvocationTargetException;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Opens the server's indexes on its storage system. Global indexes (users, server options, …) have a constructor
 * taking the {@link GlobalStorageSystem} and open their own store. Project indexes are annotated with {@link Index}
 * and have a constructor taking their store, which is named by the project's internal id and the index name.
 */
public class IndexLayer {

	/** The store that maps public project ids to internal ones. */
	private static final String PROJECT_IDS_STORE = "project-ids";

	/** The storage system holding all indexes. */
	private final IStorageSystem storageSystem;

	/** The message broker handed to the code that changes shared data. */
	private final IMessageBroker messageBroker;

	/** Creates the index layer on the given storage system. */
	public IndexLayer(IStorageSystem storageSystem, IMessageBroker messageBroker) {
		this.storageSystem = storageSystem;
		this.messageBroker = messageBroker;
	}

	/** Returns the message broker. */
	public IMessageBroker getMessageBroker() {
		return messageBroker;
	}

	/** Returns the storage system of the global indexes. */
	public GlobalStorageSystem getGlobalStorageSystem() {
		return new GlobalStorageSystem(storageSystem);
	}

	/** Opens the global index of the given type. */
	public <T> T openGlobalIndex(Class<T> indexType) throws StorageException {
		return createIndex(indexType, GlobalStorageSystem.class, getGlobalStorageSystem());
	}

	/** Opens the given project's index of the given type, which is kept without history. */
	public <T extends IProjectIndex> T openNonHistorizedProjectIndex(Class<T> indexType, InternalProjectId projectId)
			throws StorageException {
		Index index = indexType.getAnnotation(Index.class);
		if (index == null) {
			throw new StorageException(indexType.getName() + " is not annotated with @Index");
		}
		IStore store = storageSystem.openStore(projectId + "/" + index.name());
		return createIndex(indexType, IStore.class, store);
	}

	/** Opens the given project's store with the given name (the name of an index, or of a step's own state). */
	public IStore openProjectStore(InternalProjectId projectId, String storeName) throws StorageException {
		return storageSystem.openStore(projectId + "/" + storeName);
	}

	/** Returns the internal id of the given project; a public id must belong to a known project. */
	public InternalProjectId resolveToInternalProjectId(IProjectId projectId) throws StorageException {
		if (projectId instanceof InternalProjectId internalProjectId) {
			return internalProjectId;
		}
		ValueIndex<InternalProjectId> projectIds = ValueIndex
				.forSerializable(storageSystem.openStore(PROJECT_IDS_STORE));
		InternalProjectId internalProjectId = projectIds.getValue(projectId.toString());
		if (internalProjectId == null) {
			throw new StorageException("Unknown project " + projectId);
		}
		return internalProjectId;
	}

	/** Creates an index through its constructor taking one argument of the given type. */
	private static <T, A> T createIndex(Class<T> indexType, Class<A> argumentType, A argument)
			throws StorageException {
		try {
			return indexType.getConstructor(argumentType).newInstance(argument);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof StorageException storageException) {
				throw storageException;
			}
			throw new StorageException("Could not open index " + indexType.getName(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new StorageException("Could not open index " + indexType.getName(), e);
		}
	}
}
