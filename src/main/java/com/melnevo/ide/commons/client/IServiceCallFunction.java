package com.melnevo.ide.commons.client;

import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * A function that makes service calls.
 *
 * @param <T> the argument type
 * @param <R> the result type
 */
@FunctionalInterface
public interface IServiceCallFunction<T, R> {

	/** Applies the function. */
	R apply(T argument) throws ServiceCallException;
}
