package org.solmerio.lib.commons.io;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Static helpers for byte arrays. Numbers are stored big-endian, so that for non-negative numbers the unsigned
 * lexicographic order of the arrays equals the numeric order.
 */
public final class ByteArrayUtils {

	/** Not instantiable. */
	private ByteArrayUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the 4 big-endian bytes of the value. */
	public static byte[] intToByteArray(int value) {
		return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
	}

	/** Returns the 8 big-endian bytes of the value. */
	public static byte[] longToByteArray(long value) {
		return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
	}

	/** Reads an int from an array of exactly 4 big-endian bytes. */
	public static int byteArrayToInt(byte[] bytes) {
		CCSMAssert.isTrue(bytes.length == Integer.BYTES, "An int needs exactly 4 bytes, got " + bytes.length);
		return getIntFromByteArray(bytes, 0);
	}

	/** Reads a long from an array of exactly 8 big-endian bytes. */
	public static long byteArrayToLong(byte[] bytes) {
		CCSMAssert.isTrue(bytes.length == Long.BYTES, "A long needs exactly 8 bytes, got " + bytes.length);
		return ByteBuffer.wrap(bytes).getLong();
	}

	/** Reads the int stored in the 4 big-endian bytes starting at the offset. */
	public static int getIntFromByteArray(byte[] bytes, int offset) {
		return ByteBuffer.wrap(bytes, offset, Integer.BYTES).getInt();
	}

	/** Returns the arrays joined into one, in order. */
	public static byte[] concat(byte[]... arrays) {
		return concat(Arrays.asList(arrays));
	}

	/** Returns the arrays joined into one, in order. */
	public static byte[] concat(Iterable<byte[]> arrays) {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		for (byte[] array : arrays) {
			result.writeBytes(array);
		}
		return result.toByteArray();
	}

	/**
	 * Returns the first index at or after <code>startIndex</code> where <code>pattern</code> occurs in
	 * <code>data</code>, or -1 if it does not occur there.
	 */
	public static int indexOf(byte[] pattern, byte[] data, int startIndex) {
		for (int index = startIndex; index + pattern.length <= data.length; index++) {
			if (Arrays.equals(data, index, index + pattern.length, pattern, 0, pattern.length)) {
				return index;
			}
		}
		return -1;
	}
}
