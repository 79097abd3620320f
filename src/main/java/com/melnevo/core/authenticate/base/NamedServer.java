package com.melnevo.core.authenticate.base;

/**
 * A server of an authentication tool as configured in the server options.
 *
 * @param name
 *            the name under which the server is configured
 * @param serverDescription
 *            the tool's description of the server (URL parts, credentials, …)
 * @param <T>
 *            the type of the description
 */
public record NamedServer<T>(String name, T serverDescription) {
}
