package org.solmerio.engine.persistence.store;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Receives the key / value pairs found by a scan of an {@link IStore}. */
@FunctionalInterface
public interface IKeyValueCallback {

	/**
	 * Called once for each key found by the scan. The value is null for scans that only fetch keys.
	 */
	void callback(byte[] key, byte @Nullable [] value);
}
