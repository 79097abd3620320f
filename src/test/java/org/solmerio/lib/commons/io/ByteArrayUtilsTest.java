package org.solmerio.lib.commons.io;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests {@link ByteArrayUtils}. */
class ByteArrayUtilsTest {

	/** Numbers survive the round trip and are stored big-endian. */
	@Test
	void numberRoundTrips() {
		for (int value : new int[] { 0, 1, -1, 256, Integer.MIN_VALUE, Integer.MAX_VALUE }) {
			assertThat(ByteArrayUtils.byteArrayToInt(ByteArrayUtils.intToByteArray(value))).isEqualTo(value);
		}
		for (long value : new long[] { 0, -1, 1L << 40, Long.MIN_VALUE, Long.MAX_VALUE }) {
			assertThat(ByteArrayUtils.byteArrayToLong(ByteArrayUtils.longToByteArray(value))).isEqualTo(value);
		}
		assertThat(ByteArrayUtils.intToByteArray(0x01020304)).containsExactly(1, 2, 3, 4);
		assertThat(Arrays.compareUnsigned(ByteArrayUtils.intToByteArray(255), ByteArrayUtils.intToByteArray(256)))
				.isNegative();
		byte[] data = ByteArrayUtils.concat(new byte[] { 9 }, ByteArrayUtils.intToByteArray(-5));
		assertThat(ByteArrayUtils.getIntFromByteArray(data, 1)).isEqualTo(-5);
	}

	/** Joining arrays and finding a pattern from an offset. */
	@Test
	void concatAndIndexOf() {
		byte[] joined = ByteArrayUtils.concat(List.of(new byte[] { 1 }, new byte[0], new byte[] { 0, 2, 0 }));
		assertThat(joined).containsExactly(1, 0, 2, 0);
		byte[] separator = { 0 };
		assertThat(ByteArrayUtils.indexOf(separator, joined, 0)).isEqualTo(1);
		assertThat(ByteArrayUtils.indexOf(separator, joined, 2)).isEqualTo(3);
		assertThat(ByteArrayUtils.indexOf(separator, joined, 4)).isEqualTo(-1);
		assertThat(ByteArrayUtils.indexOf(new byte[] { 2, 0 }, joined, 0)).isEqualTo(2);
	}
}
