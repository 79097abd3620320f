package org.solmerio.lib.commons.collections;

import java.util.Arrays;

/**
 * Wraps a byte array so that equality and hash code depend on the array's content, which lets
 * byte arrays serve as elements of hash sets and keys of hash maps. The wrapper keeps its own copy
 * of the array, so later changes to the given array do not affect it.
 */
public final class ByteArrayWrapper {

	/** The copy of the wrapped bytes. */
	private final byte[] bytes;

	/** Constructor. */
	public ByteArrayWrapper(byte[] bytes) {
		this.bytes = bytes.clone();
	}

	/** Two wrappers are equal if their bytes are equal. */
	@Override
	public boolean equals(Object other) {
		return other instanceof ByteArrayWrapper wrapper && Arrays.equals(bytes, wrapper.bytes);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
