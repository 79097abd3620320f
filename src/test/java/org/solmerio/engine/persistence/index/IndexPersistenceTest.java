/*
 * Each test writes through one kind of index to a FileStorageSystem in a JUnit temporary folder.
 * It then builds a second FileStorageSystem on the same folder and checks what reopened indexes
 * read, so a test passes only if the writes reached the files. The helpers path and list build
 * uniform paths and mutable lists. openBidirectionalIndex is used for both the writing and the
 * reading side, so both see the same partition and configuration. Where abbreviated strings are
 * involved, StorageStringAbbreviator.clearCachesForTesting runs between the phases.
 */
package org.solmerio.engine.persistence.index;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melnevo.index.dependencies.python.PythonPackageDeclaration;
import com.melnevo.index.dependencies.python.PythonPackagePathsIndex;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreWithAbbreviationSupport;
import org.solmerio.engine.persistence.store.file.FileStorageSystem;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Tests the index families on the file-backed storage system: written, reopened from the folder, read back. */
class IndexPersistenceTest {

	/** Returns the uniform path for the given string form. */
	private static UniformPath path(String path) {
		// A leading type segment such as "-test-" makes a non-code path, so "-test-/t1" differs in
		// type from "src/..." paths.
		return UniformPath.parse(path);
	}

	/** Returns a mutable list of the given elements. */
	@SafeVarargs
	private static <T> ArrayList<T> list(T... elements) {
		// Arrays.asList alone is fixed-size; copying it into an ArrayList also matches the
		// ArrayList<String> value type of the bidirectional entry maps.
		return new ArrayList<>(Arrays.asList(elements));
	}

	/** Key-value indexes (CRUD, keys only, value, meta and a project index on a value index). */
	@Test
	void keyValueIndexes(@TempDir Path folder) throws Exception {
		// Write phase: each index opens its own named store in the same system.
		IStorageSystem system = new FileStorageSystem(folder);
		SimpleCrudIndex<String, Integer> crud = new SimpleCrudIndex<>(system.openStore("crud"),
				ISerializer.forString(), ISerializer.forInteger());
		crud.put("a", 1);
		crud.put(PairList.zip(List.of("b", "c"), List.of(2, 3)));
		// "a" holds 1, so merging 10 with Integer::sum stores and returns 11.
		assertThat(crud.merge("a", 10, Integer::sum)).isEqualTo(11);
		// The remapping returns null, and the reopened entries lack "c", so a null merge result
		// removes the key.
		assertThat(crud.merge("c", 0, (oldValue, newValue) -> null)).isNull();
		KeysOnlyIndex keys = new KeysOnlyIndex(system.openStore("keys"));
		keys.storeKeys(List.of("src/a", "src/b", "test/c"));
		// Leaves "src/a" and "test/c", which the prefix scan for "src/" later narrows to "src/a".
		keys.removeKey("src/b");
		PythonPackagePathsIndex packages = new PythonPackagePathsIndex(system.openStore("python"));
		PairList<String, PythonPackageDeclaration> declarations = new PairList<>();
		// Package foo has root lib/foo and is declared by manifest lib/setup.py; bar is declared
		// by pyproject.toml, so removing lib/setup.py drops only foo.
		declarations.add("foo", new PythonPackageDeclaration(path("lib/foo"), path("lib/setup.py")));
		declarations.add("bar", new PythonPackageDeclaration(path("bar"), path("pyproject.toml")));
		packages.storePackageDeclarations(declarations);
		MetaIndex meta = new MetaIndex(system.openStore("meta"));
		meta.setDefaultBranchName("main");
		// A typed value, read back below by passing its class.
		meta.setValue(new PartitionAndPath("unit", "-test-/t1"));

		// Read phase: a new system on the same folder, with each index recreated from its store
		// name.
		system = new FileStorageSystem(folder);
		crud = new SimpleCrudIndex<>(system.openStore("crud"), ISerializer.forString(), ISerializer.forInteger());
		// Expected a=11 from the merge, b=2 from the pair list, and no "c".
		assertThat(crud.getEntries().toMap()).isEqualTo(Map.of("a", 11, "b", 2));
		keys = new KeysOnlyIndex(system.openStore("keys"));
		assertThat(keys.listKeys()).containsExactly("src/a", "test/c");
		assertThat(keys.streamKeysStartingWith("src/")).containsExactly("src/a");
		packages = new PythonPackagePathsIndex(system.openStore("python"));
		assertThat(packages.getUniformPathForPackageName("foo")).contains(path("lib/foo"));
		// Keyed by the root path's string form, e.g. "lib/foo" maps to "foo".
		assertThat(packages.getPackageNamesByRootUniformPath()).isEqualTo(Map.of("lib/foo", "foo", "bar", "bar"));
		packages.removeStoredPackagesForManifests(List.of(path("lib/setup.py")));
		assertThat(packages.getUniformPathForPackageName("foo")).isEmpty();
		meta = new MetaIndex(system.openStore("meta"));
		assertThat(meta.getDefaultBranchName()).isEqualTo("main");
		assertThat(meta.getValue(PartitionAndPath.class)).isEqualTo(new PartitionAndPath("unit", "-test-/t1"));
	}

	/** Uniform path indexes: values read back after reopening and removal by path prefix, per serializer. */
	@Test
	void uniformPathIndex(@TempDir Path folder) throws Exception {
		// "src/ab.java" shares the characters "src/a" but not the segment "a", so a segment-wise
		// prefix removal under src/a must keep it; "-test-/t1" has another type.
		Map<UniformPath, String> values = Map.of(path("src/a/x.java"), "x", path("src/a/y.java"), "y",
				path("src/ab.java"), "ab", path("-test-/t1"), "t");
		IStorageSystem system = new FileStorageSystem(folder);
		// The same four entries go into two stores, one per serializer, so both encodings are
		// checked by the same assertions.
		UniformPathToValueIndex.of(system.openStore("default"), UniformPathSerializer.defaultSerializer(false),
				ISerializer.forString()).setValues(values);
		UniformPathToValueIndex.of(system.openStore("segments"),
				UniformPathSerializer.segmentAbbreviatingSerializer(system.getAbbreviator()), ISerializer.forString())
				.setValues(values);
		// Without this, the read phase could resolve abbreviations from memory instead of from the
		// folder.
		StorageStringAbbreviator.clearCachesForTesting();

		system = new FileStorageSystem(folder);
		// Runs identical checks against both reopened serializer variants.
		for (UniformPathToValueIndex<String> index : List.of(
				UniformPathToValueIndex.of(system.openStore("default"), UniformPathSerializer.defaultSerializer(false),
						ISerializer.forString()),
				UniformPathToValueIndex.of(system.openStore("segments"),
						UniformPathSerializer.segmentAbbreviatingSerializer(system.getAbbreviator()),
						ISerializer.forString()))) {
			assertThat(index.getAllEntries()).isEqualTo(values);
			assertThat(index.getKeysStartingWith(path("src/a"))).containsExactlyInAnyOrder(path("src/a/x.java"),
					path("src/a/y.java"));
			// Removes x.java and y.java only, leaving src/ab.java and the test path.
			index.removeEntriesStartingWith(path("src/a"));
			assertThat(index.getAllKeys()).containsExactlyInAnyOrder(path("src/ab.java"), path("-test-/t1"));
		}
		// With the full abbreviating serializer a point read works, but the test expects the
		// prefix query to throw IllegalStateException.
		UniformPathToValueIndex<String> full = UniformPathToValueIndex.of(system.openStore("full"),
				UniformPathSerializer.fullAbbreviatingSerializer(system.getAbbreviator()), ISerializer.forString());
		full.setValue(path("src/a/x.java"), "x");
		assertThat(full.getValue(path("src/a/x.java"))).contains("x");
		assertThatThrownBy(() -> full.getKeysStartingWith(path("src"))).isInstanceOf(IllegalStateException.class);
	}

	/** Opens the bidirectional index "deps" in the given storage system, with all-entries queries allowed. */
	private static BidirectionalListIndex<String, String> openBidirectionalIndex(IStorageSystem system)
			throws StorageException {
		// The bidirectional index lives in partition "deps" of store "bidirectional"; the store is
		// wrapped with the system's abbreviator before it is configured.
		StoreWithAbbreviationSupport store = new StoreWithAbbreviationSupport(system.openStore("bidirectional"),
				system.getAbbreviator());
		// Configuration is applied on every open, including reopenings, before the index is built.
		BidirectionalListIndex.configureStoreForAllEntriesQueries(store, "deps");
		return new BidirectionalListIndex<>(new DelegatingPartitionStore(store, "deps"));
	}

	/** The bidirectional list index, queried both ways after reopening, updated and with values removed. */
	@Test
	void bidirectionalListIndex(@TempDir Path folder) throws Exception {
		Map<String, ArrayList<String>> entries = new HashMap<>();
		// Values are given unsorted ("b", "a"), yet are read back as ("a", "b").
		entries.put("k1", list("b", "a"));
		entries.put("k2", list("c", "b"));
		openBidirectionalIndex(new FileStorageSystem(folder)).updateValues(entries, List.of());

		BidirectionalListIndex<String, String> index = openBidirectionalIndex(new FileStorageSystem(folder));
		// Results follow the order of the requested keys; the unknown key "k3" yields null in its
		// place.
		assertThat(index.getValuesForKeys(List.of("k1", "k2", "k3"))).containsExactly(list("a", "b"),
				list("b", "c"), null);
		// "b" belongs to both k1 and k2, "a" only to k1.
		assertThat(index.getKeysForValues(List.of("b", "a"))).containsExactly(list("k1", "k2"), list("k1"));
		// k1 shares "b" with k2, and k1 itself is included in the result.
		assertThat(index.getKeysThatShareValuesWith(List.of("k1"))).containsExactlyInAnyOrder("k1", "k2");

		Map<String, ArrayList<String>> update = new HashMap<>();
		update.put("k1", list("c"));
		// k1 is replaced by ["c"] and k2 is removed, so a, b and their backward entries disappear
		// and c maps back to k1.
		index.updateValues(update, List.of("k2"));
		assertThat(index.getAllForwardEntries()).isEqualTo(Map.of("k1", list("c")));
		assertThat(index.getAllBackwardEntries()).isEqualTo(Map.of("c", list("k1")));
		// Naming the same key in both the update and the removal list is rejected with
		// IllegalArgumentException.
		assertThatThrownBy(() -> index.updateValues(update, List.of("k1")))
				.isInstanceOf(IllegalArgumentException.class);

		// The unknown value is ignored; removing c leaves k1 with no value, and both directions
		// end up empty.
		index.removeValues(list("c", "unknown"));
		BidirectionalListIndex<String, String> reopened = openBidirectionalIndex(new FileStorageSystem(folder));
		assertThat(reopened.getAllForwardEntries()).isEmpty();
		assertThat(reopened.getAllBackwardEntries()).isEmpty();
	}

	/** String abbreviations keep their ids across reopening and are counted per storage system. */
	@Test
	void stringAbbreviation(@TempDir Path folder, @TempDir Path otherFolder) throws Exception {
		IStorageSystem system = new FileStorageSystem(folder);
		// Ids start at 1 and a repeated string gets its first id again: alpha 1, abcd 2, alpha 1,
		// beta 3.
		List<Integer> ids = system.getAbbreviator().abbreviate(List.of("alpha", "abcd", "alpha", "beta"));
		assertThat(ids).containsExactly(1, 2, 1, 3);
		StorageStringAbbreviator.clearCachesForTesting();

		// A new system on the same folder after clearing caches, so these ids must come from
		// storage.
		StorageStringAbbreviator abbreviator = new FileStorageSystem(folder).getAbbreviator();
		assertThat(abbreviator.unabbreviate(List.of(3, 2, 1))).containsExactly("beta", "abcd", "alpha");
		assertThat(abbreviator.abbreviate("abcd")).isEqualTo(2);
		// A known string keeps id 2; a new one continues after the three stored, at 4.
		assertThat(abbreviator.abbreviate("gamma")).isEqualTo(4);
		// A separate folder keeps its own counter, so its first string gets 1.
		assertThat(new FileStorageSystem(otherFolder).getAbbreviator().abbreviate("gamma")).isEqualTo(1);
		// An id never handed out (99) fails with StorageException.
		assertThatThrownBy(() -> abbreviator.unabbreviate(99)).isInstanceOf(StorageException.class);
	}
}
