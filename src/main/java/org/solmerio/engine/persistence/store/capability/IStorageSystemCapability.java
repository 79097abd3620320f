package org.solmerio.engine.persistence.store.capability;

/**
 * Marker for an optional feature of a storage system that a store can offer through
 * {@code IStore#getCapability(Class)}.
 */
public interface IStorageSystemCapability {
}
