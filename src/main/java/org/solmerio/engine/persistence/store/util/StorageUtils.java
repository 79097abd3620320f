package org.solmerio.engine.persistence.store.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for working with stores: listing and clearing keys, and Java serialization of values. */
public final class StorageUtils {

	/** Not instantiable. */
	private StorageUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Serializes the given object with Java serialization. */
	public static <T extends Serializable> byte[] serialize(T object) throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new StorageException("Could not serialize " + object.getClass().getName(), e);
		}
		return bytes.toByteArray();
	}

	/** Deserializes an object written by {@link #serialize(Serializable)}. */
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T deserialize(byte[] bytes) throws StorageException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new StorageException("Could not deserialize stored value", e);
		}
	}

	/** Removes all entries of the given store. */
	public static void clearStore(IStore store) throws StorageException {
		store.removeByPrefix(new byte[0]);
	}

	/** Returns all keys of the given store in the store's order. */
	public static List<byte[]> listKeys(IStore store) throws StorageException {
		return listKeysStartingWith(new byte[0], store);
	}

	/** Returns all keys of the given store that start with the given string, in the store's order. */
	public static List<byte[]> listKeysStartingWith(String prefix, IStore store) throws StorageException {
		return listKeysStartingWith(StringUtils.stringToBytes(prefix), store);
	}

	/** Returns all keys of the given store as strings, in the store's order. */
	public static List<String> listStringKeys(IStore store) throws StorageException {
		return CollectionUtils.map(listKeys(store), StringUtils::bytesToString);
	}

	/** Returns all keys of the given store that start with the given bytes, in the store's order. */
	private static List<byte[]> listKeysStartingWith(byte[] prefix, IStore store) throws StorageException {
		List<byte[]> keys = Collections.synchronizedList(new ArrayList<>());
		store.scanKeys(prefix, (key, value) -> keys.add(key));
		return new ArrayList<>(keys);
	}
}
