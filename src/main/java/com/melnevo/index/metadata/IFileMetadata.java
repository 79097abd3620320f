package com.melnevo.index.metadata;

/**
 * Metadata of a source file that is stored beside it rather than in it, such as the object type of an exported ABAP
 * object. Checks that need it get it from their context.
 */
public interface IFileMetadata {
	// a marker for the kinds of metadata; each kind offers its own accessors
}
