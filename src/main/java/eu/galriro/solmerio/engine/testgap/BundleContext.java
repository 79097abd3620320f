package eu.galriro.solmerio.engine.testgap;

import org.solmerio.engine.core.bundle.BundleContextBase;

/**
 * Bundle implementation. Use method {@link #getInstance()} to access the
 * service. For details, consult the documentation of
 * {@link BundleContextBase}.
 */
public class BundleContext extends BundleContextBase {

    /** Singleton instance. */
    private static BundleContext instance;

    /** Constructor. */
    public BundleContext() {
        // Locks the same class monitor as static synchronized getInstance, so callers see the
        // assignment.
        synchronized (BundleContext.class) {
            // Only the first constructed instance is kept; later ones stay unregistered.
            if (instance != null) {
                return;
            }
            instance = this;
        }
    }

    /** Get the single instance. */
    public synchronized static BundleContext getInstance() {
        assertInstanceIsNotNull(instance);
        return instance;
    }

}
