package org.solmerio.engine.persistence.store.util;

import static org.solmerio.lib.commons.io.ByteArrayUtils.byteArrayToInt;
import static org.solmerio.lib.commons.io.ByteArrayUtils.concat;
import static org.solmerio.lib.commons.io.ByteArrayUtils.intToByteArray;
import static org.solmerio.lib.commons.string.StringUtils.stringToBytes;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Policy;

import io.prometheus.metrics.core.datapoints.CounterDataPoint;
import io.prometheus.metrics.core.metrics.Counter;
import io.prometheus.metrics.core.metrics.GaugeWithCallback;
import io.prometheus.metrics.model.snapshots.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * Stores strings in an abbreviated form (as integer ids) inside a storage. The mapping between strings and ids is
 * kept in a dedicated store of the storage system and cached in memory.
 * <p>
 * General usage is as follows:
 * <ul>
 *     <li>to abbreviate: {@link #buildAbbreviationMap(Set)}</li>
 *     <li>to unabbreviate: {@link #buildUnabbreviationMap(Set)}</li>
 * </ul>
 */
public class StorageStringAbbreviator {

	/**
	 * Use this property to set the amount of memory in MB to use for the string abbreviation cache. A value of 0
	 * disables the cache.
	 */
	private static final String STRING_ABBREVIATOR_CACHE_SIZE_PARAMETER = "com.melnevo.persistence.string-abbreviation-cache-mb";

	/** The name of the store where the abbreviations and the id counter are saved. */
	public static final String STRING_ABBREVIATION_INDEX_NAME = "string-abbreviation";

	/** The key where the counter is saved. */
	private static final byte[] ID_COUNTER_KEY = intToByteArray(-1);

	/**
	 * Internal cache, because to-unabbreviate lookups in the index can easily be very slow. This cache is
	 * static so that re-opening the index doesn't wipe the cache. This should be okay because IDs are globally
	 * unique per storage system.
	 */
	private static final Cache<Long, String> ID_TO_STRING_CACHE;
	/**
	 * The key includes the storage system id, because the cache is static and shared by all
	 * instances, while ids are only unique per storage system.
	 */
	private static final Cache<StringWithStorageSystemId, Integer> STRING_TO_ID_CACHE;
	private static final int DEFAULT_ABBREVIATOR_CACHE_SIZE_MB = 200;

	private static final Counter PROMETHEUS_CACHE_USAGE = Counter.builder().name("string_abbreviator_cache")
			.help("Metrics on string abbreviator cache usage.").labelNames("type").register();

	static {
		// The cache limits are fixed here, once at class load. The gauge callback re-reads the
		// property on every scrape.
		long maximumCacheSizeInBytes = getMaximumCacheSizeInBytes();
		// Construct the cache before registering the metric, as the callback uses these caches
		ID_TO_STRING_CACHE = Caffeine.newBuilder().maximumWeight(maximumCacheSizeInBytes / 2)
				.weigher((Long key, String value) -> 8 // the key
						+ 2 * value.length() // string characters
						+ 16) // object overhead
				.build();
		// The weight of an entry for "abc" is (3 + 4) + 4 + 16 = 27.
		STRING_TO_ID_CACHE = Caffeine.newBuilder().maximumWeight(maximumCacheSizeInBytes / 2)
				.weigher((StringWithStorageSystemId key, Integer value) -> key.weight() // the key
						+ 4 // the value
						+ 16) // object overhead
				.build();

		GaugeWithCallback.builder().name("string_abbreviator_cache_size_bytes")
				.help("Size metrics for the string abbreviator cache.").labelNames("type").unit(Unit.BYTES)
				.callback(cb -> {
					cb.call(getEstimatedCacheSizeInBytes(), "estimated");
					cb.call(getMaximumCacheSizeInBytes(), "max");
				})
				.register();
	}

	/**
	 * The property is in MiB. The default of 200 gives 209715200 bytes, and each cache gets half,
	 * 104857600.
	 */
	public static long getMaximumCacheSizeInBytes() {
		return ByteUnit.MEBIBYTES.toBytes(Integer.getInteger(STRING_ABBREVIATOR_CACHE_SIZE_PARAMETER,
				DEFAULT_ABBREVIATOR_CACHE_SIZE_MB));
	}

	/** The used {@link IStorageSystem}. */
	private final IStorageSystem storageSystem;

	/** The index used. */
	private IStore store = null;
	private static LongAdder cacheHits = new LongAdder();
	private static LongAdder cacheMisses = new LongAdder();

	public StorageStringAbbreviator(IStorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	public static Long getCacheHits() {
		return cacheHits.longValue();
	}

	public static Long getCacheMisses() {
		return cacheMisses.longValue();
	}

	public static double getEstimatedCacheSizeInBytes() {
		return getEstimatedCacheSizeInBytes(ID_TO_STRING_CACHE) + getEstimatedCacheSizeInBytes(STRING_TO_ID_CACHE);
	}

	private static long getEstimatedCacheSizeInBytes(Cache<?, ?> cache) {
		// Throws unless the cache uses weight-based eviction. Both caches above are built with
		// maximumWeight.
		return cache.policy().eviction().map(Policy.Eviction::weightedSize).orElseGet(OptionalLong::empty)
				.orElseThrow(() -> new IllegalStateException(
						"Cache \"" + cache + "\" does not use a weight based eviction policy"));
	}

	/**
	 * Builds the map for all given strings. The map is then used for abbreviating and unabbreviating the strings.
	 */
	public Map<String, Integer> buildAbbreviationMap(Set<String> strings) throws StorageException {
		// An empty set returns early without opening the store.
		if (strings.isEmpty()) {
			return new HashMap<>();
		}

		// Copying to a list fixes one iteration order, so ids zip back onto the right strings.
		List<String> stringList = new ArrayList<>(strings);
		List<Integer> ids = abbreviate(stringList);
		return CollectionUtils.zipAsMap(stringList, ids);
	}

	/** Abbreviates the {@link String} by creating or retrieving its id. */
	public int abbreviate(@NonNull String string) throws StorageException {
		StringWithStorageSystemId stringToIdCacheKey = createStringToIdCacheKey(string);
		Integer id = STRING_TO_ID_CACHE.getIfPresent(stringToIdCacheKey);
		if (id != null) {
			cacheHits.increment();
			PROMETHEUS_CACHE_USAGE.labelValues("hit").inc();
			return id;
		}
		cacheMisses.increment();
		PROMETHEUS_CACHE_USAGE.labelValues("miss").inc();

		id = abbreviateViaIndex(Collections.singletonList(string)).get(0);
		ID_TO_STRING_CACHE.put(createCacheKey(id), string);
		STRING_TO_ID_CACHE.put(stringToIdCacheKey, id);
		return id;
	}

	/** Abbreviate the {@link String}s by creating or retrieving their ids. */
	public List<Integer> abbreviate(List<String> strings) throws StorageException {
		List<Integer> result = new ArrayList<>(strings.size());

		// Allocated only on the first miss, so an all-hit call creates no extra lists.
		List<String> missingStrings = null;
		List<Integer> missingStringIndexes = null;

		for (int i = 0; i < strings.size(); i++) {
			Integer id = STRING_TO_ID_CACHE.getIfPresent(createStringToIdCacheKey(strings.get(i)));
			if (id == null) {
				cacheMisses.increment();
				PROMETHEUS_CACHE_USAGE.labelValues("miss").inc();
				// The null placeholder keeps result positions aligned with the input; line 341
				// replaces it.
				result.add(null);
				if (missingStrings == null) {
					missingStrings = new ArrayList<>();
					missingStringIndexes = new ArrayList<>();
				}
				missingStrings.add(strings.get(i));
				missingStringIndexes.add(i);
			} else {
				cacheHits.increment();
				PROMETHEUS_CACHE_USAGE.labelValues("hit").inc();
				result.add(id);
			}
		}

		if (missingStrings != null) {
			List<Integer> missingIds = abbreviateViaIndex(missingStrings);
			for (int i = 0; i < missingStrings.size(); i++) {
				result.set(missingStringIndexes.get(i), missingIds.get(i));
				STRING_TO_ID_CACHE.put(createStringToIdCacheKey(missingStrings.get(i)), missingIds.get(i));
				ID_TO_STRING_CACHE.put(createCacheKey(missingIds.get(i)), missingStrings.get(i));
			}
		}

		return result;
	}

	/**
	 * The store is opened on the first lookup that misses the cache.
	 */
	private List<Integer> abbreviateViaIndex(List<String> strings) throws StorageException {
		if (store == null) {
			store = storageSystem.openStore(STRING_ABBREVIATION_INDEX_NAME);
		}

		List<byte[]> keys = CollectionUtils.map(strings, StorageStringAbbreviator::createStringToIdKey);

		List<Integer> missingIndexes = null;

		// Relies on the result having one entry per key in the same order, with null for absent
		// keys.
		List<byte[]> values = store.get(keys);
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) == null) {
				if (missingIndexes == null) {
					missingIndexes = new ArrayList<>();
				}
				missingIndexes.add(i);
			}
		}

		if (missingIndexes != null) {
			// Only misses take the lock. Hits found by the first store.get stay lock-free.
			Lock lock = store.obtainLock("insert");
			lock.lock();
			try {
				fillMissingIndexesFromIndexUnderLock(strings, keys, values, missingIndexes);
			} finally {
				lock.unlock();
			}
		}
		// Every entry is non-null here, because createDataForMissingIndexes filled all remaining
		// gaps.
		return CollectionUtils.map(values, ByteArrayUtils::byteArrayToInt);
	}

	private void fillMissingIndexesFromIndexUnderLock(List<String> strings, List<byte[]> keys,
			List<byte[]> values, List<Integer> missingIndexes) throws StorageException {
		// Check again under the lock because some other thread may already have inserted the missing values in parallel (leading to 'duplicate' abbrevs)
		List<byte[]> missingKeys = CollectionUtils.map(missingIndexes, keys::get);
		List<byte[]> missingValues = store.get(missingKeys);

		for (int i = 0; i < missingIndexes.size(); i++) {
			if (missingValues.get(i) != null) {
				values.set(missingIndexes.get(i), missingValues.get(i));
				// A null marks an index as filled by another thread's insert; line 394 drops these
				// entries. Only the local copy is rebound, so the caller's list keeps the nulls.
				missingIndexes.set(i, null);
			}
		}

		missingIndexes = CollectionUtils.filter(missingIndexes, Objects::nonNull);

		if (missingIndexes.isEmpty()) {
			return;
		}

		PairList<byte[], byte[]> toInsert = createDataForMissingIndexes(strings, keys, values, missingIndexes);

		store.put(toInsert);
	}

	private @NonNull PairList<byte[], byte[]> createDataForMissingIndexes(List<String> strings,
			List<byte[]> keys, List<byte[]> values, List<Integer> missingIndexes) throws StorageException {

		// This runs under the "insert" lock, so reading the counter and writing the new counter in
		// the same put cannot race with another inserter using this lock. An empty store yields 0,
		// so ids start at 1 and never equal the -1 counter key.
		int currentId = getCurrentCounter();
		PairList<byte[], byte[]> toInsert = new PairList<>();
		Map<String, Integer> createdIds = new HashMap<>();
		for (int missingIndex : missingIndexes) {
			// Duplicates in the input list share one id. For example, ["a","b","a"] with counter 5
			// gives a=6, b=7, a=6, and the stored counter becomes 7.
			Integer id = createdIds.get(strings.get(missingIndex));
			if (id == null) {
				// Checked before incrementing, so the counter never wraps to a negative id.
				if (currentId == Integer.MAX_VALUE) {
					throw new StorageException("Storing too many strings in this project. Running out of ids.");
				}
				currentId += 1;
				id = currentId;
				createdIds.put(strings.get(missingIndex), id);
			}
			byte[] value = intToByteArray(id);
			values.set(missingIndex, value);
			toInsert.add(createIdToStringKey(id), stringToBytes(strings.get(missingIndex)));
			toInsert.add(keys.get(missingIndex), value);
		}

		// The counter goes into the same batch as the new mappings.
		toInsert.add(ID_COUNTER_KEY, intToByteArray(currentId));
		return toInsert;
	}

	private int getCurrentCounter() throws StorageException {
		byte[] value = store.get(ID_COUNTER_KEY);
		if (value == null) {
			return 0;
		}

		return byteArrayToInt(value);
	}

	/**
	 * Builds the map to unabbreviate an id into the {@link String}.
	 */
	public Map<Integer, String> buildUnabbreviationMap(Set<Integer> ids) throws StorageException {
		List<Integer> idList = new ArrayList<>(ids);
		List<String> strings = unabbreviate(idList);
		return CollectionUtils.zipAsMap(idList, strings);
	}

	/** Unabbreviates the given {@code id} to the corresponding {@link String}. */
	public @NonNull String unabbreviate(int id) throws StorageException {
		long cacheKey = createCacheKey(id);
		String result = ID_TO_STRING_CACHE.getIfPresent(cacheKey);
		if (result != null) {
			cacheHits.increment();
			PROMETHEUS_CACHE_USAGE.labelValues("hit").inc();
			return result;
		}
		cacheMisses.increment();
		PROMETHEUS_CACHE_USAGE.labelValues("miss").inc();

		// Fills both caches, so a later abbreviate of the same string is a cache hit.
		result = unabbreviateViaIndex(Collections.singletonList(id)).get(0);
		ID_TO_STRING_CACHE.put(cacheKey, result);
		STRING_TO_ID_CACHE.put(createStringToIdCacheKey(result), id);
		return result;
	}

	/** Unabbreviates the given id's to the corresponding {@link String}s. */
	public List<String> unabbreviate(List<Integer> ids) throws StorageException {
		List<String> result = new ArrayList<>(ids.size());

		List<Integer> missingIds = null;
		List<Integer> missingIdIndexes = null;

		for (int i = 0; i < ids.size(); i++) {
			String string = ID_TO_STRING_CACHE.getIfPresent(createCacheKey(ids.get(i)));
			if (string == null) {
				cacheMisses.increment();
				PROMETHEUS_CACHE_USAGE.labelValues("miss").inc();
				result.add(null);
				if (missingIds == null) {
					missingIds = new ArrayList<>();
					missingIdIndexes = new ArrayList<>();
				}
				missingIds.add(ids.get(i));
				missingIdIndexes.add(i);
			} else {
				cacheHits.increment();
				PROMETHEUS_CACHE_USAGE.labelValues("hit").inc();
				result.add(string);
			}
		}

		if (missingIds != null) {
			List<String> missingStrings = unabbreviateViaIndex(missingIds);
			for (int i = 0; i < missingIds.size(); i++) {
				result.set(missingIdIndexes.get(i), missingStrings.get(i));
				ID_TO_STRING_CACHE.put(createCacheKey(missingIds.get(i)), missingStrings.get(i));
				STRING_TO_ID_CACHE.put(createStringToIdCacheKey(missingStrings.get(i)), missingIds.get(i));
			}
		}

		return result;
	}

	private @NonNull StringWithStorageSystemId createStringToIdCacheKey(String s) {
		return new StringWithStorageSystemId(s, storageSystem.getStorageSystemId());
	}

	private @NonNull List<String> unabbreviateViaIndex(List<Integer> ids) throws StorageException {
		if (store == null) {
			store = storageSystem.openStore(STRING_ABBREVIATION_INDEX_NAME);
		}

		// abbreviate returns an id only after its reverse entry has been put in the same batch, so
		// an absent entry here is treated as corruption.
		List<byte[]> values = store.get(CollectionUtils.map(ids, StorageStringAbbreviator::createIdToStringKey));
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) == null) {
				throw new StorageException(
						"Did not find string for id " + ids.get(i) + " in abbreviation index. " +
								"This indicates a corrupt storage system!");
			}
		}
		return CollectionUtils.map(values, StringUtils::bytesToString);
	}

	/**
	 * Generates a unique long for a pair of storage system and non-negative id. The storage system id is stored in the
	 * high 4 bytes, the id in the low 4 bytes.
	 */
	private long createCacheKey(int id) {
		return (((long) storageSystem.getStorageSystemId()) << 32) | id;
	}

	/**
	 * Generates the key for an id. The storage system id is implicit because this is stored in its own per-storage-system
	 * index.
	 */
	private static byte[] createIdToStringKey(int id) {
		return intToByteArray(id);
	}

	/**
	 * Generates the key for a string. Keys of length 4 would collide with the 4 byte keys used for ids (and the id
	 * counter), so a 0 byte is appended to them.
	 */
	private static byte[] createStringToIdKey(String string) {
		byte[] key = stringToBytes(string);
		if (key.length == 4) {
			return concat(key, new byte[] { 0 });
		}
		return key;
	}

	/**
	 * FOR TESTING ONLY: remove any caches e.g to avoid state leak between tests.
	 */
	@TestOnly
	public static void clearCachesForTesting() {
		ID_TO_STRING_CACHE.invalidateAll();
		STRING_TO_ID_CACHE.invalidateAll();
		// New adders replace the old ones instead of being reset.
		cacheHits = new LongAdder();
		cacheMisses = new LongAdder();
		PROMETHEUS_CACHE_USAGE.remove("hit");
		PROMETHEUS_CACHE_USAGE.remove("miss");
	}

	/** Cache key combining a string with the id of the storage system it belongs to. */
	private record StringWithStorageSystemId(String string, int storageSystemId) {

		/** Returns the estimated weight of this key for the cache. */
		private int weight() {
			return string.length() + 4;
		}
	}

}
