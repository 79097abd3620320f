package com.melnevo.ide.commons.plugin;

/** Hands out the plug-in's services by their interface. */
public interface IServiceRegistry {

	/** Returns the service registered for the given interface. */
	<T> T getService(Class<T> serviceClass);
}
