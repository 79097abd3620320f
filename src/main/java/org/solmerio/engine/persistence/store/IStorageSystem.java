package org.solmerio.engine.persistence.store;

import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;

/**
 * A storage system that provides access to named stores.
 * 
 * One instance of a storage system maps to one database or a similar system. Different instances of the storage system
 * may be present and will be distinguished through a unique ID.
 */
public interface IStorageSystem {

	/**
	 * Opens a store. Semantics are the like the standard IO open method: if there is no such store,
	 * it is created and initialized empty.
	 */
	IStore openStore(String name) throws StorageException;

	/**
	 * Deletes a complete store (including its contents).
	 */
	void removeStore(String name) throws StorageException;

	/**
	 * Gets an ID that is unique for this storage system.
	 * 
	 * It MUST NOT change between runs, since the ID must be stable across different runs of the same configuration.
	 */
	int getStorageSystemId();

	/**
	 * Creates a {@link StorageStringAbbreviator} for this storage system.
	 */
	default StorageStringAbbreviator getAbbreviator() {
		// Each call builds a new abbreviator bound to this storage system, so callers that need to
		// share one instance must keep the returned object themselves.
		return new StorageStringAbbreviator(this);
	}

}
