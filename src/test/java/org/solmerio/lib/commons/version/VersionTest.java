package org.solmerio.lib.commons.version;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/** Tests {@link Version}. */
class VersionTest {

	/** Major numbers weigh more than minor ones; both bounds are included. */
	@Test
	void comparisonAndRange() {
		assertThat(new Version(6, 0)).isGreaterThan(new Version(5, 9)).isLessThan(new Version(6, 1))
				.isEqualByComparingTo(new Version(6, 0));
		assertThat(new Version(6, 0).isSatisfied(new Version(9, 2), new Version(6, 0))).isTrue();
		assertThat(new Version(6, 0).isSatisfied(new Version(6, 0), new Version(5, 8))).isTrue();
		assertThat(new Version(6, 0).isSatisfied(new Version(5, 10), new Version(5, 8))).isFalse();
		assertThat(new Version(6, 0).isSatisfied(new Version(7, 0), new Version(6, 1))).isFalse();
		assertThat(new Version(6, 0)).isEqualTo(new Version(6, 0)).hasToString("6.0");
	}
}
