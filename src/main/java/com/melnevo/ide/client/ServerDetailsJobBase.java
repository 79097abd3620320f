package com.melnevo.ide.client;

import com.melnevo.ide.commons.servers.NamedServerDetails;

import org.eclipse.core.runtime.jobs.Job;

/** Base of the background jobs that talk to one server. */
public abstract class ServerDetailsJobBase extends Job {

	/** The server. */
	protected final NamedServerDetails serverDetails;

	/** Constructor. */
	protected ServerDetailsJobBase(String name, NamedServerDetails serverDetails) {
		super(name);
		this.serverDetails = serverDetails;
	}
}
