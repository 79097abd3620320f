/*
 * Tests CheckFindingAssertionUtils. parseExpectedFindings turns expected-findings text into a
 * fail-on-error flag and an ordered list of precision and message pairs.
 * assertExpectedIndexFindings compares a set of index findings with that list, and on a mismatch
 * raises one AssertionError naming both the missing and the unexpected entries.
 */
package eu.galriro.check.framework.checktest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import eu.galriro.check.framework.checktest.CheckFindingAssertionUtils.EExpectedFindingPrecision;
import eu.galriro.check.framework.checktest.CheckFindingAssertionUtils.ExpectedCheckResult;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ImmutablePair;

/** Tests reading expected findings and matching index findings against them. */
class CheckFindingAssertionUtilsTest {

	/** Reads the fail-on-error switch, skips comments and keeps a message's continuation lines. */
	@Test
	void parsesExpectedFindingsFile() {
		// The "% comment" line is skipped. The last line, "lines", has no precision prefix of its
		// own, so it is joined to the Element-level entry before it.
		ExpectedCheckResult result = CheckFindingAssertionUtils.parseExpectedFindings(
				"% comment\nFail-on-error: true\nLines 3-3: star\nElement-level: two\nlines");
		assertThat(result.isFailOnError()).isTrue();
		// The prefix sets the precision: "Lines" gives LINE and "Element-level" gives ELEMENT, in
		// file order.
		assertThat(result.getExpectedFindings()).extracting(ImmutablePair::getFirst)
				.containsExactly(EExpectedFindingPrecision.LINE, EExpectedFindingPrecision.ELEMENT);
		assertThat(result.getExpectedFindings()).extracting(ImmutablePair::getSecond)
				.containsExactly("Lines 3-3: star", "Element-level: two\nlines");
		assertThat(CheckFindingAssertionUtils.parseExpectedFindings("Fail-on-error: false").isFailOnError()).isFalse();
	}

	/** Matches a text finding by its lines and a file finding by its message; a missing one fails. */
	@Test
	void matchesIndexFindingsAgainstExpectedOnes() {
		Set<IndexFinding> findings = Set.of(
				finding("star", new TextRegionLocation("A.java", 15, 33, 3, 3)),
				finding("file", new ElementLocation("A.java")));
		CheckFindingAssertionUtils.assertExpectedIndexFindings(findings,
				CheckFindingAssertionUtils.parseExpectedFindings("Lines 3-3: star\nElement-level: file")
						.getExpectedFindings());
		assertThatThrownBy(() -> CheckFindingAssertionUtils.assertExpectedIndexFindings(findings,
				CheckFindingAssertionUtils.parseExpectedFindings("Offsets 15-33 (lines 3-3): star\nLines 4-4: other")
						.getExpectedFindings()))
				.isInstanceOf(AssertionError.class)
				.hasMessageContaining("elements not found\n\tLines 4-4: other")
				.hasMessageContaining("elements not expected\n\tElement-level: file");
	}

	/** Returns an index finding with the message at the location. */
	private static IndexFinding finding(String message, ElementLocation location) {
		return new IndexFinding(new DetachedFinding(message, location, Map.of(), List.of()));
	}
}
