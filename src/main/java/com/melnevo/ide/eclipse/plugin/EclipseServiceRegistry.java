package com.melnevo.ide.eclipse.plugin;

import com.melnevo.ide.commons.plugin.IServiceRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** The plug-in's service registry; the activator registers the services when the plug-in starts. */
public final class EclipseServiceRegistry implements IServiceRegistry {

	/** The single instance. */
	private static final EclipseServiceRegistry INSTANCE = new EclipseServiceRegistry();

	/** The services by their interface. */
	private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

	/** Returns the single instance. */
	public static EclipseServiceRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers the service for its interface. */
	public <T> void registerService(Class<T> serviceClass, T service) {
		services.put(serviceClass, service);
	}

	/** {@inheritDoc} */
	@Override
	public <T> T getService(Class<T> serviceClass) {
		Object service = services.get(serviceClass);
		CCSMAssert.isNotNull(service, "No service registered for " + serviceClass.getName());
		return serviceClass.cast(service);
	}
}
