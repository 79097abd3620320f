package com.melnevo.index.resource;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * The compilation commands of a project's C/C++ files by uniform path, as the project's compilation database gives
 * them (its import is missing).
 */
@Index(name = "compile-commands")
public class CompileCommandIndex extends IndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	public CompileCommandIndex(IStore store) {
		super(store);
	}

	/** Returns the commands of the files with the given uniform paths, null for a file without one. */
	public List<@Nullable CompilationCommand> getCommands(List<String> uniformPaths) throws StorageException {
		List<@Nullable CompilationCommand> commands = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			byte[] value = store.getWithString(uniformPath);
			commands.add(value == null ? null : StorageUtils.deserialize(value));
		}
		return commands;
	}
}
