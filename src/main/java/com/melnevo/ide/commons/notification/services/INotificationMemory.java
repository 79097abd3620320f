package com.melnevo.ide.commons.notification.services;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Remembers which notifications were shown, so that those shown once only are not repeated. */
public interface INotificationMemory {

	/** Remembers the key; returns <code>true</code> if it was not remembered before. */
	boolean remember(Object key);

	/** Creates a memory that keeps the keys for the IDE session. */
	static INotificationMemory createDefaultMemory() {
		Set<Object> keys = ConcurrentHashMap.newKeySet();
		return keys::add;
	}
}
