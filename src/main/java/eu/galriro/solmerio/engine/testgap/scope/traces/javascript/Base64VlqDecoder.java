package eu.galriro.solmerio.engine.testgap.scope.traces.javascript;

import java.util.ArrayList;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Decodes the Base64 VLQ values of one segment of a source map's <code>mappings</code> (source map format,
 * revision 3): each Base64 digit holds five value bits and, in its sixth bit, whether the value goes on in the next
 * digit; the first digit's lowest bit is the sign.
 */
public final class Base64VlqDecoder {

	/** The Base64 alphabet; a digit's value is its index here. */
	private static final String BASE64_DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/** The bit of a digit that says the value goes on in the next digit. */
	private static final int CONTINUATION_BIT = 0b100000;

	/** The value bits of a digit. */
	private static final int VALUE_MASK = 0b11111;

	/** The number of value bits of a digit. */
	private static final int VALUE_BITS = 5;

	/** Not instantiable. */
	private Base64VlqDecoder() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Decodes the values of the given segment, e.g. <code>"AAgBC"</code> gives 0, 0, 16, 1.
	 *
	 * @return the values, or <code>null</code> if the segment is empty, holds a character outside the Base64
	 *         alphabet or ends inside a value.
	 */
	public static ArrayList<Integer> decode(String segment) {
		ArrayList<Integer> values = new ArrayList<>();
		long value = 0;
		int shift = 0;
		for (char character : segment.toCharArray()) {
			int digit = BASE64_DIGITS.indexOf(character);
			if (digit < 0 || shift > 31) {
				return null;
			}
			value += (long) (digit & VALUE_MASK) << shift;
			if ((digit & CONTINUATION_BIT) != 0) {
				shift += VALUE_BITS;
				continue;
			}
			long magnitude = value >> 1;
			values.add((int) ((value & 1) == 0 ? magnitude : -magnitude));
			value = 0;
			shift = 0;
		}
		if (values.isEmpty() || shift != 0) {
			return null;
		}
		return values;
	}
}
