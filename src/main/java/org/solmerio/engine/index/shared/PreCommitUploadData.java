package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The local changes of a pre-commit upload: the new content of changed files and the files deleted. */
public class PreCommitUploadData {

	/** The new content by uniform path. */
	private final Map<String, String> uploadedContent;

	/** The uniform paths of the deleted files. */
	private final List<String> deletedUniformPaths;

	/** Constructor. */
	public PreCommitUploadData(Map<UniformPath, String> updatedUniformPaths, Set<UniformPath> removedUniformPaths) {
		this(new TreeMap<>(), removedUniformPaths.stream().map(UniformPath::toString).sorted().toList());
		updatedUniformPaths.forEach((path, content) -> uploadedContent.put(path.toString(), content));
	}

	/** Constructor for reading JSON. */
	@JsonCreator
	private PreCommitUploadData(@JsonProperty("uploadedContent") Map<String, String> uploadedContent,
			@JsonProperty("deletedUniformPaths") List<String> deletedUniformPaths) {
		this.uploadedContent = new TreeMap<>(uploadedContent);
		this.deletedUniformPaths = new ArrayList<>(deletedUniformPaths);
	}

	/** Returns the new content by uniform path. */
	public Map<String, String> getUploadedContent() {
		return uploadedContent;
	}

	/** Returns the uniform paths of the deleted files. */
	public List<String> getDeletedUniformPaths() {
		return deletedUniformPaths;
	}
}
