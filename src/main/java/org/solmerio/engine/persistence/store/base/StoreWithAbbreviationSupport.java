package org.solmerio.engine.persistence.store.base;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;

/**
 * A store decorator that adds support for abbreviated string maps. Range queries are disallowed unless enabled
 * explicitly or the prefix is registered as allowed.
 */
public class StoreWithAbbreviationSupport extends DelegatingStore {

	private final StorageStringAbbreviator stringAbbreviator;

	/**
	 * Defaults to false, so every non-empty range query or prefix scan is rejected until it is
	 * enabled or its prefix is registered.
	 */
	private boolean allowRangeQueries = false;

	/** Allowed prefixes for range queries */
	private final Set<ByteArrayWrapper> allowedPrefixesForRangeQueries = new HashSet<>();

	/** Creates the delegator. */
	public StoreWithAbbreviationSupport(IStore store, StorageStringAbbreviator stringAbbreviator) {
		super(store);
		this.stringAbbreviator = stringAbbreviator;
	}

	/** Returns the string abbreviator for this store. */
	public StorageStringAbbreviator getStringAbbreviator() {
		return stringAbbreviator;
	}

	/** Allows or disallows range queries on this store. */
	public void setAllowRangeQueries(boolean allowRangeQueries) {
		// While true, checkRangeQueryAllowed accepts every key and the registered prefixes are not
		// consulted.
		this.allowRangeQueries = allowRangeQueries;
	}

	/** Adds a prefix that is allowed for range queries. */
	public void addAllowedRangeQueryPrefix(byte[] prefix) {
		// Matching is by exact byte content, so a scan passes only if its prefix or begin key
		// equals a registered prefix; a longer key that merely starts with it is rejected.
		allowedPrefixesForRangeQueries.add(new ByteArrayWrapper(prefix));
	}

	@Override
	public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		checkRangeQuery(beginKey, endKey);
		super.scan(beginKey, endKey, callback);
	}

	@Override
	public void scan(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
		checkRangeQuery(prefix);
		super.scan(prefix, callback);
	}

	@Override
	public void scan(List<byte @NonNull []> prefixes, IKeyValueCallback callback) throws StorageException {
		checkRangeQuery(prefixes);
		super.scan(prefixes, callback);
	}

	@Override
	public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		checkRangeQuery(beginKey, endKey);

		super.scanKeys(beginKey, endKey, callback);
	}

	@Override
	public void scanKeys(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
		checkRangeQuery(prefix);
		super.scanKeys(prefix, callback);
	}

	@Override
	public void scanKeys(List<byte @NonNull []> prefixes, IKeyValueCallback callback) throws StorageException {
		checkRangeQuery(prefixes);
		super.scanKeys(prefixes, callback);
	}

	@Override
	public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
		checkRangeQuery(prefix);
		super.removeByPrefix(prefix);
	}

	/** Checks if the given range query is allowed. */
	private void checkRangeQuery(byte @Nullable [] beginKey, byte @Nullable [] endKey) throws StorageException {
		// A null or empty begin key with no end key means a full scan, which is always allowed. An
		// empty begin key with a non-null end key falls through to the prefix check.
		if ((beginKey == null || beginKey.length <= 0) && endKey == null) {
			// unrestricted scan over all keys is always allowed
			return;
		}

		// Only the begin key is checked; the end key is never compared against the allowed
		// prefixes.
		checkRangeQueryAllowed(beginKey);
	}

	/** Checks if the given range query is allowed. */
	private void checkRangeQuery(byte[] prefix) throws StorageException {
		if (prefix.length <= 0) {
			// an empty prefix covers all keys and is always allowed
			return;
		}

		checkRangeQueryAllowed(prefix);
	}

	/** Checks if the given multi range query is allowed. */
	private void checkRangeQuery(List<byte[]> prefixes) throws StorageException {
		// Every prefix must pass on its own, so one disallowed prefix rejects the whole call
		// before anything is scanned. An empty list passes.
		for (byte[] prefix : prefixes) {
			checkRangeQuery(prefix);
		}
	}

	/** Checks if the given prefix is allowed. */
	private void checkRangeQueryAllowed(byte[] prefix) throws StorageException {
		if (!allowRangeQueries) {
			// The array is wrapped so the set compares byte contents rather than array identity.
			if (!allowedPrefixesForRangeQueries.contains(new ByteArrayWrapper(prefix))) {
				throw new StorageException(
						"This store uses abbreviations and hence has range queries disabled. If you know what you are doing you " +
								"(the developer) can enable them explicitly.");
			}
		}
	}
}
