package com.melnevo.index.metadata.abap;

import com.melnevo.index.metadata.IFileMetadata;

import eu.galriro.check.framework.abap.EAbapObjectType;

/** The metadata of an exported ABAP object, read from the <code>.metadata</code> file beside its source. */
public class AbapFileMetadata implements IFileMetadata {

	/** The type of the ABAP object, {@link EAbapObjectType#UNKNOWN} if the metadata names none. */
	private final EAbapObjectType objectType;

	/** Constructor. */
	public AbapFileMetadata(EAbapObjectType objectType) {
		this.objectType = objectType;
	}

	/** Returns the type of the ABAP object. */
	public EAbapObjectType getObjectType() {
		return objectType;
	}
}
