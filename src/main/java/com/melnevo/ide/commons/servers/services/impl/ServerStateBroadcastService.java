package com.melnevo.ide.commons.servers.services.impl;

import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Keeps the last state of each server, by its symbolic name, and logs each change of state. */
public class ServerStateBroadcastService implements IServerStateBroadcastService {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The states by server name. */
	private final Map<String, EMelnevoServerState> states = new ConcurrentHashMap<>();

	/** {@inheritDoc} */
	@Override
	public void updateServerState(NamedServerDetails server, EMelnevoServerState state) {
		if (states.put(server.getSymbolicName(), state) != state) {
			LOGGER.info("Server {} is now {}", server.getSymbolicName(), state);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Optional<EMelnevoServerState> getServerState(NamedServerDetails server) {
		return Optional.ofNullable(states.get(server.getSymbolicName()));
	}
}
