/*
 * These tests check byte-keyed stores of FileStorageSystem: unsigned key order, range and prefix
 * scans, partitions, removal, and reopening on the same folder. A further test covers recovery
 * from a truncated appended change and compaction of a file grown by overwrites. The helpers
 * convert hex strings to keys and collect scanned keys back as hex.
 */
package org.solmerio.engine.persistence.store.file;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;

/** Tests the {@link FileStorageSystem} and its stores. */
class FileStorageSystemTest {

	/** Returns the bytes of the given hex string. */
	private static byte[] bytes(String hex) {
		// E.g. "0100" becomes the two bytes 0x01 and 0x00.
		return HexFormat.of().parseHex(hex);
	}

	/** Returns the keys of the given store, in scan order, as hex strings. */
	private static List<String> keys(IStore store, String beginKey, String endKey) throws StorageException {
		List<String> keys = new ArrayList<>();
		// A null bound is passed through as an open end of the scan range.
		store.scanKeys(beginKey == null ? null : bytes(beginKey), endKey == null ? null : bytes(endKey),
				(key, value) -> keys.add(HexFormat.of().formatHex(key)));
		return keys;
	}

	/** Keys are ordered by unsigned bytes; range, prefix and partition scans; survives reopening. */
	@Test
	void storesOrderedEntriesAcrossReopen(@TempDir Path folder) throws Exception {
		FileStorageSystem system = new FileStorageSystem(folder);
		IStore store = system.openStore("some/store");
		// Inserted out of order; 7f and 80 tell signed from unsigned order, since signed bytes
		// would put 80 and ff before 01.
		for (String key : List.of("ff", "01", "7f", "0100", "80")) {
			store.put(bytes(key), bytes(key));
		}
		// Unsigned order, and a key sorts directly after its own prefix (01 before 0100).
		assertThat(keys(store, null, null)).containsExactly("01", "0100", "7f", "80", "ff");
		// The begin key is included and the end key excluded: ff is missing.
		assertThat(keys(store, "0100", "ff")).containsExactly("0100", "7f", "80");
		List<String> prefixed = new ArrayList<>();
		// The prefix scan collects values, which equal the keys here: 01 and 0100.
		store.scan(bytes("01"), (key, value) -> prefixed.add(HexFormat.of().formatHex(value)));
		assertThat(prefixed).containsExactly("01", "0100");

		IStore partition = new DelegatingPartitionStore(store, "part");
		partition.put(bytes("02"), bytes("aa"));
		// The partition view scans only its own entry, not the keys of the enclosing store.
		assertThat(keys(partition, null, null)).containsExactly("02");
		// Drops 01 and 0100; removing the absent key 33 next is expected to be accepted.
		store.removeByPrefix(bytes("01"));
		store.remove(List.of(bytes("7f"), bytes("33")));

		FileStorageSystem reopened = new FileStorageSystem(folder);
		// The storage system id survives reopening.
		assertThat(reopened.getStorageSystemId()).isEqualTo(system.getStorageSystemId());
		IStore reopenedStore = reopened.openStore("some/store");
		// In the underlying store the partition entry appears under a prefixed key that sorts
		// before 80.
		assertThat(keys(reopenedStore, null, null)).containsExactly("70617274" + "0002", "80", "ff");
		assertThat(new DelegatingPartitionStore(reopenedStore, "part").get(bytes("02"))).isEqualTo(bytes("aa"));

		reopened.removeStore("some/store");
		// After removeStore, the already open handle scans empty, as does a freshly opened system.
		assertThat(keys(reopenedStore, null, null)).isEmpty();
		assertThat(keys(new FileStorageSystem(folder).openStore("some/store"), null, null)).isEmpty();
	}

	/** A change cut off by a crash is dropped; a file full of overwritten values is compacted. */
	@Test
	void recoversFromCutOffChangeAndCompacts(@TempDir Path folder) throws Exception {
		IStore store = new FileStorageSystem(folder).openStore("store");
		store.put(bytes("01"), bytes("11"));
		Path file;
		// Files.list holds a directory handle, so the stream is closed by try-with-resources.
		try (Stream<Path> files = Files.list(folder)) {
			file = files.filter(path -> path.toString().endsWith(".store")).findFirst().orElseThrow();
		}
		// Appends six bytes after the last full change, standing for a change cut off mid-write;
		// reopening must ignore them.
		Files.write(file, new byte[] { 0, 0, 0, 1, 0, 0 }, StandardOpenOption.APPEND);

		IStore reopened = new FileStorageSystem(folder).openStore("store");
		assertThat(reopened.get(bytes("01"))).isEqualTo(bytes("11"));
		byte[] large = new byte[200_000];
		// Each round changes the first byte, so all 20 puts are real overwrites of key 02.
		for (int i = 0; i < 20; i++) {
			large[0] = (byte) i;
			reopened.put(bytes("02"), large);
		}
		// Twenty 200,000-byte writes would need at least 4,000,000 bytes; the bound of 2,000,000
		// holds only if old values were compacted away.
		assertThat(Files.size(file)).isLessThan(10L * large.length);
		IStore reopenedAgain = new FileStorageSystem(folder).openStore("store");
		// The last value (first byte 19) and the older key 01 both survive compaction and
		// reopening.
		assertThat(reopenedAgain.get(bytes("02"))).isEqualTo(large);
		assertThat(reopenedAgain.get(bytes("01"))).isEqualTo(bytes("11"));
	}
}
