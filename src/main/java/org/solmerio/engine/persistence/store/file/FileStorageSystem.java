package org.solmerio.engine.persistence.store.file;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A storage system that keeps each store in one file of a folder, so that its data survives the process and
 * is there again when the folder is opened anew. The folder also holds the storage system's id, drawn at random
 * when the folder is first used. One folder must be opened by at most one instance at a time.
 */
public class FileStorageSystem implements IStorageSystem {

	/** The file in the folder that holds the storage system id. */
	private static final String ID_FILE_NAME = "storage-system-id";

	/** The file name suffix of store files. */
	private static final String STORE_FILE_SUFFIX = ".store";

	/** The folder holding the store files. */
	private final Path folder;

	/** The id of this storage system, stable across runs. */
	private final int storageSystemId;

	/** The stores opened so far by name, so that all users of one store share its data and locks. */
	private final Map<String, FileStore> openStores = new HashMap<>();

	/** Opens the storage system in the given folder, creating the folder if needed. */
	public FileStorageSystem(Path folder) throws StorageException {
		this.folder = folder;
		try {
			Files.createDirectories(folder);
			Path idFile = folder.resolve(ID_FILE_NAME);
			if (!Files.exists(idFile)) {
				FileStore.writeAtomically(idFile,
						String.valueOf(ThreadLocalRandom.current().nextInt()).getBytes(StandardCharsets.UTF_8));
			}
			storageSystemId = Integer.parseInt(Files.readString(idFile).trim());
		} catch (IOException | NumberFormatException e) {
			throw new StorageException("Could not open storage folder " + folder, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized IStore openStore(String name) throws StorageException {
		FileStore store = openStores.get(name);
		if (store == null) {
			store = new FileStore(getStoreFile(name));
			openStores.put(name, store);
		}
		return store;
	}

	/** Removes the store's entries and its file. Users that still hold the store see it empty. */
	@Override
	public synchronized void removeStore(String name) throws StorageException {
		FileStore store = openStores.get(name);
		if (store != null) {
			store.removeAll();
			return;
		}
		try {
			Files.deleteIfExists(getStoreFile(name));
		} catch (IOException e) {
			throw new StorageException("Could not remove store " + name, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public int getStorageSystemId() {
		return storageSystemId;
	}

	/** Returns the names of the stores that have a file in the folder. */
	public synchronized List<String> getStoreNames() throws StorageException {
		try (Stream<Path> files = Files.list(folder)) {
			return files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(STORE_FILE_SUFFIX))
					.map(name -> URLDecoder.decode(name.substring(0, name.length() - STORE_FILE_SUFFIX.length()),
							StandardCharsets.UTF_8))
					.sorted().toList();
		} catch (IOException e) {
			throw new StorageException("Could not list the stores of " + folder, e);
		}
	}

	/** Returns the file of the store with the given name; the name is URL-encoded to be a safe file name. */
	private Path getStoreFile(String name) {
		return folder.resolve(URLEncoder.encode(name, StandardCharsets.UTF_8) + STORE_FILE_SUFFIX);
	}
}
