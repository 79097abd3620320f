package com.melnevo.core.authenticate.github.index;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Holds the GitHub OAuth token of each user who logged in through GitHub, by user name. */
public class OAuthTokenIndex {

	/** The tokens by user name. */
	private final ValueIndex<OAuthToken> tokens;

	/** Opens the index in the global storage system. */
	public OAuthTokenIndex(GlobalStorageSystem storage) throws StorageException {
		tokens = ValueIndex.forSerializable(storage.storageSystem().openStore("github-oauth-tokens"));
	}

	/** Stores the token of the user with the given name, replacing an earlier one. */
	public void storeUserOAuthToken(String username, OAuthToken token) throws StorageException {
		tokens.setValues(PairList.zip(List.of(username), List.of(token)));
	}

	/**
	 * A user's OAuth token.
	 *
	 * @param login
	 *            the user's GitHub login
	 * @param accessToken
	 *            the token
	 */
	public record OAuthToken(String login, String accessToken) implements Serializable {
	}
}
