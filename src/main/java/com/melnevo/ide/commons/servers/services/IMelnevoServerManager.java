package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.servers.NamedServerDetails;

import java.util.Set;

/** Knows the configured Melnevo servers. */
public interface IMelnevoServerManager {

	/** Returns the URLs of all configured servers. */
	Set<String> getAllServerUrls();

	/** Returns the server with the given URL, or <code>null</code>. */
	NamedServerDetails getNamedServerDetails(String url);

	/** Returns the server with the given symbolic name or URL, or <code>null</code>. */
	NamedServerDetails getServer(String nameOrUrl);
}
