package org.solmerio.engine.core.bundle;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class of a bundle's context: each bundle has one context, a singleton created once when the bundle is
 * started, which sets the bundle up (e.g. registers its checks).
 */
public abstract class BundleContextBase {

	/** Asserts that the bundle's context has been created before it is accessed. */
	protected static void assertInstanceIsNotNull(BundleContextBase instance) {
		CCSMAssert.isNotNull(instance, "The bundle context has not been created yet.");
	}
}
