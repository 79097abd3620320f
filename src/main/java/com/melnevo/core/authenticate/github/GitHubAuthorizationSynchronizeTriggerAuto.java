package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolSynchronizeTriggerAutoBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

/** Periodically checks for users to get authenticated by Github and synchronizes their group membership. */
public class GitHubAuthorizationSynchronizeTriggerAuto extends AuthenticationToolSynchronizeTriggerAutoBase {

	/**
	 * A new provider is created on each call using the messageBroker field, which must be set
	 * before this runs.
	 */
	@Override
	protected IAuthenticationToolProvider getToolProvider(GlobalStorageSystem globalStorageSystem) {
		return new GitHubProvider(globalStorageSystem, messageBroker);
	}
}
