package com.melnevo.core.accounts;

import com.melnevo.index.admin.instance_import.InstanceCredentials;

import java.net.URI;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Holds the credentials with which this instance accesses other instances, by their host and port. */
public class ExternalCredentialsIndex {

	/** The credentials by host and port of the instance. */
	private final ValueIndex<InstanceCredentials> credentials;

	/** Opens the index in the global storage system. */
	public ExternalCredentialsIndex(GlobalStorageSystem storage) throws StorageException {
		credentials = ValueIndex.forSerializable(storage.storageSystem().openStore("external-credentials"));
	}

	/** Returns the credentials for the instance at the URI's host and port, or null if none are stored. */
	public @Nullable InstanceCredentials getInstanceCredentials(URI uri) throws StorageException {
		return credentials.getValue(uri.getAuthority());
	}

	/** Stores the credentials for the instance at the URI's host and port. */
	public void setInstanceCredentials(URI uri, InstanceCredentials instanceCredentials) throws StorageException {
		PairList<String, InstanceCredentials> entry = new PairList<>();
		entry.add(uri.getAuthority(), instanceCredentials);
		credentials.setValues(entry);
	}
}
