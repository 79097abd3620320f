package com.melnevo.index.backup;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Restores the stores of a backup zip that {@link com.melnevo.index.backup.write.BackupWriter} wrote: each store in
 * the zip replaces the store of the same name.
 */
public final class BackupReader {

	/** Not instantiable. */
	private BackupReader() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Restores the stores of the zip read from the stream into the storage system; returns their number. */
	public static int restoreBackupZip(InputStream inputStream, IStorageSystem storageSystem)
			throws IOException, StorageException {
		int restoredStores = 0;
		try (ZipInputStream zip = new ZipInputStream(inputStream)) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				DataInputStream input = new DataInputStream(zip);
				int entryCount = input.readInt();
				PairList<byte[], byte[]> keysAndValues = new PairList<>(entryCount);
				for (int i = 0; i < entryCount; i++) {
					keysAndValues.add(input.readNBytes(input.readInt()), input.readNBytes(input.readInt()));
				}
				IStore store = storageSystem.openStore(entry.getName());
				StorageUtils.clearStore(store);
				store.put(keysAndValues);
				restoredStores++;
			}
		}
		return restoredStores;
	}
}
