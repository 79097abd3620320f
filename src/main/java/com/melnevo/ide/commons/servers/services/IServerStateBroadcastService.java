package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;

import java.util.Optional;

/** Keeps the connection state of each server and tells the parts of the IDE that follow it. */
public interface IServerStateBroadcastService {

	/** Records the state of the server. */
	void updateServerState(NamedServerDetails server, EMelnevoServerState state);

	/** Returns the last recorded state of the server, if any. */
	Optional<EMelnevoServerState> getServerState(NamedServerDetails server);
}
