package com.melnevo.index.external.input.info;

import java.io.Serializable;

/**
 * What an external analysis report says about one file (or, for test-wise coverage, one test), and the partition it
 * was uploaded to.
 *
 * @param <T>
 *            the type of the data
 */
public abstract class ExternalAnalysisImportInfo<T extends Serializable> implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the file. */
	private final String uniformPath;

	/** The data. */
	private final T data;

	/** The partition; null until set. */
	private String partition;

	/** Creates the info. */
	protected ExternalAnalysisImportInfo(String uniformPath, T data) {
		this.uniformPath = uniformPath;
		this.data = data;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the data. */
	public T getData() {
		return data;
	}

	/** Returns the partition, or null if none was set. */
	public String getPartition() {
		return partition;
	}

	/** Sets the partition. */
	public void setPartition(String partition) {
		this.partition = partition;
	}

	/** Returns e.g. {@code a/B.java: <data>}. */
	@Override
	public String toString() {
		return uniformPath + ": " + data;
	}
}
