package com.melnevo.check;

import eu.galriro.check.framework.core.registry.CheckRegistry;

import org.solmerio.engine.core.bundle.BundleContextBase;

/**
 * Context of the CQSE Standard Check bundle.
 */
public class BundleContext extends BundleContextBase {

	/** Singleton instance */
	private static BundleContext instance;

	/**
	 * Constructor. Only the first instance registers the checks. Use
	 * {@link #getInstance()} to access the singleton.
	 */
	public BundleContext() {
		// Only the first constructed instance becomes the singleton; later instances return early,
		// so checks are registered at most once per loaded class.
		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}
			instance = this;
		}

		CheckRegistry.getInstance().registerChecksByServiceLoader("eu.galriro.check");
	}

	/** Singleton accessor */
	public static synchronized BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
