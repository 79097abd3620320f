package com.melnevo.index.metadata.abap;

import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.io.StringReader;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Reads the <code>.metadata</code> file of an exported ABAP object. It holds <code>key=value</code> lines (Java
 * properties); the key <code>objectType</code> names the {@link EAbapObjectType}, e.g. <code>objectType=DCLS</code>.
 */
public final class AbapFileMetadataReader {

	/** The languages whose files may have a <code>.metadata</code> file beside them. */
	public static final Set<ELanguage> LANGUAGES_WITH_ABAP_METADATA_FILES = EnumSet.of(ELanguage.ABAP,
			ELanguage.ABAP_CDS);

	/** The extension of metadata files, appended to the source file's name. */
	public static final String METADATA_FILE_EXTENSION = ".metadata";

	/** The key of the object type. */
	private static final String OBJECT_TYPE_KEY = "objectType";

	/** Hidden constructor. */
	private AbapFileMetadataReader() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Parses the content of the metadata file with the given name. Problems (no or an unknown object type) are
	 * passed to the error handler; the object type is then {@link EAbapObjectType#UNKNOWN}.
	 */
	public static AbapFileMetadata parseFileContents(String fileName, String content, Consumer<String> errorHandler) {
		Properties properties = new Properties();
		try {
			properties.load(new StringReader(content));
		} catch (IOException | IllegalArgumentException e) {
			errorHandler.accept("Could not read ABAP metadata " + fileName + ": " + e.getMessage());
			return new AbapFileMetadata(EAbapObjectType.UNKNOWN);
		}
		String typeName = properties.getProperty(OBJECT_TYPE_KEY);
		EAbapObjectType objectType = EAbapObjectType.getValue(typeName == null ? null : typeName.trim());
		if (objectType == EAbapObjectType.UNKNOWN) {
			errorHandler.accept("ABAP metadata " + fileName + " names no known " + OBJECT_TYPE_KEY + ": " + typeName);
		}
		return new AbapFileMetadata(objectType);
	}
}
