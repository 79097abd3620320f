package org.solmerio.engine.persistence.store.file;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A store of a {@link FileStorageSystem}. All entries are held in memory, sorted by unsigned bytes, and every
 * change is appended to the store's file as one batch: the number of entries, each entry as key length, key,
 * value length (-1 for a removal) and value, and a CRC32 of all that. Opening the store replays the batches; a
 * batch that was cut off by a crash is dropped. When the file holds much more than the current entries, it is
 * rewritten with only those, atomically. Reads never block; changes are serialized.
 */
/* package */ final class FileStore implements IStore {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The bytes that a file may hold beyond twice the current entries before it is rewritten. */
	private static final long COMPACTION_SLACK_BYTES = 1 << 20;

	/** The bytes of a batch besides its entries: the entry count and the checksum. */
	private static final int BATCH_OVERHEAD_BYTES = Integer.BYTES + Long.BYTES;

	/** The value length that marks a removal. */
	private static final int REMOVAL_LENGTH = -1;

	/** The file holding the batches. */
	private final Path file;

	/** The current entries. */
	private final ConcurrentSkipListMap<byte[], byte[]> entries = new ConcurrentSkipListMap<>(Arrays::compareUnsigned);

	/** The locks handed out by name. */
	private final ConcurrentMap<String, Lock> locks = new ConcurrentHashMap<>();

	/** The size of the file in bytes. */
	private long fileSize;

	/** The size in bytes that the current entries take when written as one batch. */
	private long liveSize = BATCH_OVERHEAD_BYTES;

	/** Opens the store kept in the given file, which need not exist yet. */
	/* package */ FileStore(Path file) throws StorageException {
		this.file = file;
		if (Files.exists(file)) {
			load();
		}
	}

	/** Replays the batches of the file, drops a cut-off last batch and compacts the file if worthwhile. */
	private void load() throws StorageException {
		try {
			ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(file));
			while (buffer.hasRemaining()) {
				int batchStart = buffer.position();
				if (!replayBatch(buffer)) {
					LOGGER.warn("Dropping incomplete last change of store file {} at byte {}", file, batchStart);
					try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
						channel.truncate(batchStart);
					}
					break;
				}
			}
			fileSize = Files.size(file);
		} catch (IOException e) {
			throw new StorageException("Could not read store file " + file, e);
		}
		compactIfWorthwhile();
	}

	/** Applies the batch at the buffer's position. Returns false, applying nothing, if it is incomplete. */
	private boolean replayBatch(ByteBuffer buffer) {
		int start = buffer.position();
		List<byte[]> keys = new ArrayList<>();
		List<byte @Nullable []> values = new ArrayList<>();
		try {
			int count = buffer.getInt();
			for (int i = 0; i < count; i++) {
				keys.add(readBytes(buffer, buffer.getInt()));
				int valueLength = buffer.getInt();
				values.add(valueLength == REMOVAL_LENGTH ? null : readBytes(buffer, valueLength));
			}
			CRC32 crc = new CRC32();
			crc.update(buffer.array(), start, buffer.position() - start);
			if (buffer.getLong() != crc.getValue()) {
				return false;
			}
		} catch (BufferUnderflowException | IllegalArgumentException e) {
			return false;
		}
		apply(keys, values);
		return true;
	}

	/** Reads the given number of bytes from the buffer. */
	private static byte[] readBytes(ByteBuffer buffer, int length) {
		if (length < 0 || length > buffer.remaining()) {
			throw new BufferUnderflowException();
		}
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return bytes;
	}

	/** Returns the bytes an entry takes in a batch. */
	private static long entrySize(byte[] key, byte @Nullable [] value) {
		return 2 * Integer.BYTES + key.length + (value == null ? 0 : value.length);
	}

	/** Encodes the given changes as one batch; a null value is a removal. */
	private static byte[] encodeBatch(List<byte[]> keys, List<byte @Nullable []> values) {
		long size = BATCH_OVERHEAD_BYTES;
		for (int i = 0; i < keys.size(); i++) {
			size += entrySize(keys.get(i), values.get(i));
		}
		CCSMAssert.isTrue(size <= Integer.MAX_VALUE - 8, "Change of store too large");
		ByteBuffer buffer = ByteBuffer.allocate((int) size);
		buffer.putInt(keys.size());
		for (int i = 0; i < keys.size(); i++) {
			byte[] value = values.get(i);
			buffer.putInt(keys.get(i).length).put(keys.get(i));
			if (value == null) {
				buffer.putInt(REMOVAL_LENGTH);
			} else {
				buffer.putInt(value.length).put(value);
			}
		}
		CRC32 crc = new CRC32();
		crc.update(buffer.array(), 0, buffer.position());
		buffer.putLong(crc.getValue());
		return buffer.array();
	}

	/** Applies the given changes to the entries; a null value is a removal. */
	private void apply(List<byte[]> keys, List<byte @Nullable []> values) {
		for (int i = 0; i < keys.size(); i++) {
			byte[] key = keys.get(i);
			byte[] value = values.get(i);
			byte[] oldValue = value == null ? entries.remove(key) : entries.put(key, value);
			if (oldValue != null) {
				liveSize -= entrySize(key, oldValue);
			}
			if (value != null) {
				liveSize += entrySize(key, value);
			}
		}
	}

	/** Appends the given changes to the file and then applies them; a null value is a removal. */
	private synchronized void write(List<byte[]> keys, List<byte @Nullable []> values) throws StorageException {
		if (keys.isEmpty()) {
			return;
		}
		byte[] batch = encodeBatch(keys, values);
		try {
			Files.write(file, batch, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
				channel.truncate(fileSize);
			} catch (IOException truncateException) {
				e.addSuppressed(truncateException);
			}
			throw new StorageException("Could not write store file " + file, e);
		}
		fileSize += batch.length;
		apply(keys, values);
		compactIfWorthwhile();
	}

	/** Rewrites the file with only the current entries if it holds much more than them. */
	private synchronized void compactIfWorthwhile() throws StorageException {
		if (fileSize <= 2 * liveSize + COMPACTION_SLACK_BYTES) {
			return;
		}
		List<byte[]> keys = new ArrayList<>(entries.keySet());
		List<byte[]> values = new ArrayList<>(entries.values());
		try {
			if (keys.isEmpty()) {
				Files.deleteIfExists(file);
				fileSize = 0;
			} else {
				byte[] batch = encodeBatch(keys, values);
				writeAtomically(file, batch);
				fileSize = batch.length;
			}
		} catch (IOException e) {
			throw new StorageException("Could not compact store file " + file, e);
		}
	}

	/** Writes the file by writing a temporary file beside it and moving that over it. */
	/* package */ static void writeAtomically(Path file, byte[] content) throws IOException {
		Path temporaryFile = file.resolveSibling(file.getFileName() + ".tmp");
		Files.write(temporaryFile, content);
		Files.move(temporaryFile, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** Removes all entries and the file. */
	/* package */ synchronized void removeAll() throws StorageException {
		try {
			Files.deleteIfExists(file);
		} catch (IOException e) {
			throw new StorageException("Could not remove store file " + file, e);
		}
		entries.clear();
		fileSize = 0;
		liveSize = BATCH_OVERHEAD_BYTES;
	}

	/** Returns a copy of the value for the given key or null. */
	private byte @Nullable [] copyOfValue(byte[] key) {
		byte[] value = entries.get(key);
		return value == null ? null : value.clone();
	}

	/** {@inheritDoc} */
	@Override
	public byte @Nullable [] get(byte @NonNull [] key) {
		return copyOfValue(key);
	}

	/** {@inheritDoc} */
	@Override
	public List<byte @Nullable []> get(List<byte @NonNull []> keys) {
		List<byte @Nullable []> values = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			values.add(copyOfValue(key));
		}
		return values;
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		write(List.of(key.clone()), Collections.singletonList(value.clone()));
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keyValuePairs) throws StorageException {
		List<byte[]> keys = new ArrayList<>(keyValuePairs.size());
		List<byte @Nullable []> values = new ArrayList<>(keyValuePairs.size());
		for (Pair<byte[], byte[]> pair : keyValuePairs) {
			keys.add(pair.getFirst().clone());
			values.add(pair.getSecond().clone());
		}
		write(keys, values);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		remove(List.of(key));
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void remove(List<byte @NonNull []> keys) throws StorageException {
		List<byte[]> presentKeys = new ArrayList<>();
		for (byte[] key : keys) {
			if (entries.containsKey(key)) {
				presentKeys.add(key.clone());
			}
		}
		write(presentKeys, Collections.nCopies(presentKeys.size(), null));
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		scanKeys(prefix, (key, value) -> keys.add(key));
		write(keys, Collections.nCopies(keys.size(), null));
	}

	/** Calls the callback for the entries of the map, with copies of keys and (if wanted) values. */
	private static void scanEntries(NavigableMap<byte[], byte[]> range, byte @Nullable [] prefix, boolean withValues,
			IKeyValueCallback callback) {
		for (Map.Entry<byte[], byte[]> entry : range.entrySet()) {
			byte[] key = entry.getKey();
			if (prefix != null && Arrays.mismatch(key, 0, Math.min(key.length, prefix.length), prefix, 0,
					prefix.length) >= 0) {
				return;
			}
			callback.callback(key.clone(), withValues ? entry.getValue().clone() : null);
		}
	}

	/** Returns the entries from the begin key (inclusive; null for the first) to the end key (exclusive; null for none). */
	private NavigableMap<byte[], byte[]> range(byte @Nullable [] beginKey, byte @Nullable [] endKey) {
		if (beginKey == null) {
			return endKey == null ? entries : entries.headMap(endKey, false);
		}
		if (endKey == null) {
			return entries.tailMap(beginKey, true);
		}
		if (Arrays.compareUnsigned(beginKey, endKey) >= 0) {
			return Collections.emptyNavigableMap();
		}
		return entries.subMap(beginKey, true, endKey, false);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) {
		scanEntries(range(beginKey, endKey), null, true, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] prefix, IKeyValueCallback callback) {
		scanEntries(range(prefix, null), prefix, true, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks) {
		CCSMAssert.isTrue(prefixes.size() == callbacks.size(), "Need one callback per prefix");
		for (int i = 0; i < prefixes.size(); i++) {
			scan(prefixes.get(i), callbacks.get(i));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) {
		scanEntries(range(beginKey, endKey), null, false, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @NonNull [] prefix, IKeyValueCallback callback) {
		scanEntries(range(prefix, null), prefix, false, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks) {
		CCSMAssert.isTrue(prefixes.size() == callbacks.size(), "Need one callback per prefix");
		for (int i = 0; i < prefixes.size(); i++) {
			scanKeys(prefixes.get(i), callbacks.get(i));
		}
	}

	/** Returns the lock with the given name; it is shared by all users of this store in this process. */
	@Override
	public Lock obtainLock(String name) {
		return locks.computeIfAbsent(name, lockName -> new ReentrantLock());
	}

	/** This store has no capabilities. */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capabilityType) {
		return Optional.empty();
	}
}
