package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.base.StringKeyStore;
import org.solmerio.engine.persistence.store.util.InterruptAwareStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class of indexes that keep their data in one store. Subclasses access the store through {@link #store},
 * which also takes string keys.
 */
public abstract class IndexBase {

	/** The store of this index. */
	protected final StringKeyStore store;

	/** Creates the index on the given store; its accesses stop with an exception once the thread is interrupted. */
	protected IndexBase(IStore store) {
		this(store, true);
	}

	/**
	 * Creates the index on the given store.
	 *
	 * @param interruptAware
	 *            whether accesses to the store throw a {@code StorageException} once the thread was interrupted
	 *            (see {@link InterruptAwareStore}); indexes whose changes must not stop halfway pass false
	 */
	protected IndexBase(IStore store, boolean interruptAware) {
		CCSMAssert.isNotNull(store, "store");
		this.store = new StringKeyStore(interruptAware ? new InterruptAwareStore(store) : store);
	}
}
