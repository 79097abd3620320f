package com.melnevo.ide.eclipse.servers;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.Platform;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Knows the servers configured in the plug-in's preference {@value #SERVERS_PREFERENCE}, which holds them in the XML
 * form of {@link NamedServerDetails#serialize(List)}.
 */
public class EclipseServerManager implements IMelnevoServerManager {

	/** The preference holding the configured servers. */
	public static final String SERVERS_PREFERENCE = "servers";

	/** Returns the configured servers; none if the preference is empty or cannot be read. */
	private static List<NamedServerDetails> getServers() {
		String xml = Platform.getPreferencesService().getString(MelnevoIDEActivator.PLUGIN_ID, SERVERS_PREFERENCE, "",
				null);
		if (StringUtils.isEmpty(xml)) {
			return List.of();
		}
		try {
			return NamedServerDetails.deserialize(xml);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the configured Melnevo servers", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getAllServerUrls() {
		return getServers().stream().map(NamedServerDetails::getUrl).collect(Collectors.toSet());
	}

	/** {@inheritDoc} */
	@Override
	public NamedServerDetails getNamedServerDetails(String url) {
		return getServers().stream().filter(server -> server.getUrl().equals(url)).findFirst().orElse(null);
	}

	/** {@inheritDoc} */
	@Override
	public NamedServerDetails getServer(String nameOrUrl) {
		return getServers().stream()
				.filter(server -> server.getSymbolicName().equals(nameOrUrl) || server.getUrl().equals(nameOrUrl))
				.findFirst().orElse(null);
	}
}
