package org.solmerio.engine.persistence.distribution;

import java.util.concurrent.locks.Lock;

/** Provides locks identified by name, so that independent parties can synchronize on the same scope. */
public interface ILockProvider {

	/**
	 * Obtains the lock with the given name. All calls with the same name on the same provider yield locks that
	 * exclude each other.
	 */
	Lock obtainLock(String name);
}
