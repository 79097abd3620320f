package org.solmerio.lib.commons.filesystem;

/** Binary units of data sizes. */
public enum ByteUnit {

	/** 2^20 bytes. */
	MEBIBYTES(1L << 20);

	/** The number of bytes in one unit. */
	private final long bytesPerUnit;

	/** Constructor. */
	ByteUnit(long bytesPerUnit) {
		this.bytesPerUnit = bytesPerUnit;
	}

	/** Converts an amount of this unit to bytes. */
	public long toBytes(long amount) {
		return amount * bytesPerUnit;
	}
}
