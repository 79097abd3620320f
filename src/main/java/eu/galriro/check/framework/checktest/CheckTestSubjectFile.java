package eu.galriro.check.framework.checktest;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Represents a single file handed as a check subject to a check.
 */
public class CheckTestSubjectFile {
	
	/** The uniform path of this file. */
	public final String uniformPath;
	
	/** The content of this file, as it was loaded from the test resource. */
	public final String unfilteredCodeFileContent;

	/** The binary content of the file. */
	public final byte[] binaryContent;

	/** The language of the code file. */
	public ELanguage language;

	/** Constructor. */
	public CheckTestSubjectFile(String uniformPath, String unfilteredCodeFileContent,
			byte[] binaryContent) {
		// The byte array is kept as passed.
		this.uniformPath = uniformPath;
		this.unfilteredCodeFileContent = unfilteredCodeFileContent;
		this.binaryContent = binaryContent;
	}
	
	/** Creates a CheckTestSubjectFile from the given resource. */
	public static CheckTestSubjectFile fromResource(String uniformPath, Resource resource) {
		return new CheckTestSubjectFile(uniformPath, resource.getContent(),
				resource.getAsByteArray());
	}

	/** Creates a CheckTestSubjectFile from the given resource. */
	public static CheckTestSubjectFile fromResource(Resource resource) {
		// Separators are normalized here; the other overload uses the given uniform path
		// unchanged. Neither constructor sets language, so callers must assign it before the file
		// reaches a check context.
		return new CheckTestSubjectFile(FileSystemUtils.normalizeSeparators(resource.getPath()),
				resource.getContent(), resource.getAsByteArray());
	}
}
