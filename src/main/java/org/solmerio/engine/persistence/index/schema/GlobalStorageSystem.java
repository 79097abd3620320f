package org.solmerio.engine.persistence.index.schema;

import org.solmerio.engine.persistence.store.IStorageSystem;

/**
 * The storage system holding the data that belongs to no project, such as users and server options.
 *
 * @param storageSystem
 *            the storage system that holds the global stores
 */
public record GlobalStorageSystem(IStorageSystem storageSystem) {
}
