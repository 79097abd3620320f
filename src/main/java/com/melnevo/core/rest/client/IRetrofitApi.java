package com.melnevo.core.rest.client;

/**
 * Marks an interface that describes a remote REST API with Retrofit's annotations, for {@link Retrofit}. Its methods
 * either return Retrofit's {@code Call}, or the response body directly (then they declare
 * {@link org.solmerio.engine.service.shared.client.ServiceCallException}, thrown for a failed request or an error status),
 * or Retrofit's {@code Response} (the call is made, and the status is left to the caller).
 */
public interface IRetrofitApi {
}
