package eu.galriro.check.framework.checktest;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.assertj.core.api.Assertions;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Utils to assert {@link IndexFinding}s. */
public class CheckFindingAssertionUtils {

	/**
	 * Fails (using {@link Assertions#fail(String)}) if the actual findings do not match the expected findings.
	 * <p>
	 * This method will first try to find matching entries using the most exact location type provided by the
	 * {@link IndexFinding}.
	 */
	public static void assertExpectedIndexFindings(Set<IndexFinding> actualFindings,
			List<Pair<EExpectedFindingPrecision, String>> expectedFindings) {

		// Mutable copy so each expected entry can be removed once matched. An expected string
		// listed twice needs two matching actual findings.
		List<String> elementsNotFound = new ArrayList<>(
				CollectionUtils.map(expectedFindings, ImmutablePair::getSecond));
		List<String> elementsNotExpected = new ArrayList<>();

		for (IndexFinding actualFinding : actualFindings) {
			// Precisions are tried from most to least exact. A finding with a TextRegionLocation
			// matches an "Offsets" entry before a "Lines" entry. ELEMENT always yields a string,
			// so any finding can still match an "Element-level" entry last. Matching compares
			// whole strings, prefix included; the precision stored in each expected pair is not
			// consulted.
			if (removeElementOfPrecision(elementsNotFound, actualFinding,
					EExpectedFindingPrecision.QUALIFIED_NAME)) {
				// matched
			} else if (removeElementOfPrecision(elementsNotFound, actualFinding,
					EExpectedFindingPrecision.OFFSET)) {
				// matched
			} else if (removeElementOfPrecision(elementsNotFound, actualFinding,
					EExpectedFindingPrecision.LINE)) {
				// matched
			} else if (removeElementOfPrecision(elementsNotFound, actualFinding,
					EExpectedFindingPrecision.ELEMENT)) {
				// matched
			} else {
				// The get() cannot fail. determineMostExactPrecision only returns a precision that
				// convertFindingToExpectedStringFormat supports for that location type.
				elementsNotExpected
						.add(convertFindingToExpectedStringFormat(actualFinding,
								determineMostExactPrecision(actualFinding)).get());
			}
		}

		// Fails on both missing and surplus findings, so the expected file must list exactly the
		// produced findings.
		if (!elementsNotExpected.isEmpty() || !elementsNotFound.isEmpty()) {
			Assertions.fail(buildFindingsDifferenceFailureMessage(expectedFindings,
					actualFindings, elementsNotFound, elementsNotExpected));
		}
	}

	/**
	 * Removes the first entry from the passed list that equals the given actualFinding converted with the given
	 * precision.
	 * 
	 * @return true, if an element was removed.
	 */
	private static boolean removeElementOfPrecision(List<String> elements,
			IndexFinding actualFinding, EExpectedFindingPrecision precision) {
		Optional<String> actual = convertFindingToExpectedStringFormat(actualFinding,
				precision);

		// Empty when the location type cannot express this precision. List.remove(Object) drops
		// only the first equal entry.
		return actual.isPresent() && elements.remove(actual.get());
	}

	/** Builds the failure message. Used by {@link #assertExpectedIndexFindings(Set, List)}. */
	private static String buildFindingsDifferenceFailureMessage(
			List<Pair<EExpectedFindingPrecision, String>> expectedFindings,
			Set<IndexFinding> actualFindings, List<String> elementsNotFound,
			List<String> elementsNotExpected) {
		// Both sides are sorted so the message reads the same regardless of set or file order.
		String message = "Expecting " + "\n\t" + actualFindings.stream()
				.map(finding -> convertFindingToExpectedStringFormat(finding,
						CheckFindingAssertionUtils.determineMostExactPrecision(finding)))
				.filter(Optional::isPresent).map(Optional::get).sorted()
				.collect(Collectors.joining("\n\t"))
				+ "\nto contain only\n\t"
				+ expectedFindings.stream().map(ImmutablePair::getSecond).sorted()
						.collect(Collectors.joining("\n\t"));

		if (!elementsNotFound.isEmpty()) {
			message += "\nelements not found\n\t" + elementsNotFound.stream().sorted()
					.collect(Collectors.joining("\n\t"));
		}
		if (!elementsNotExpected.isEmpty()) {
			message += "\nand elements not expected\n\t" + elementsNotExpected.stream()
					.sorted().collect(Collectors.joining("\n\t"));
		}

		return message;
	}

	/** Parses the expected findings file and returns separated findings, each with the precision given by its prefix. */
	public static ExpectedCheckResult parseExpectedFindings(String fileContents) {

		List<Pair<EExpectedFindingPrecision, String>> expectedFindings = new ArrayList<>();
		// Defaults to true when the file has no "Fail-on-error" line.
		boolean failOnError = true;

		// An empty string means no finding has been started yet.
		String currentFinding = "";
		EExpectedFindingPrecision currentFindingType = null;
		for (String line : StringUtils.splitLines(fileContents)) {
			// Every header line flushes the finding collected so far and starts a new one. The
			// header stays part of the text because matching compares against the formatted string
			// including its prefix.
			if (line.startsWith("Qualified-Name: ")) {
				addExpectedFindingIfNotEmpty(expectedFindings, currentFinding,
						currentFindingType);
				currentFindingType = EExpectedFindingPrecision.QUALIFIED_NAME;
				currentFinding = line;
			} else if (line.startsWith("Lines ")) {
				addExpectedFindingIfNotEmpty(expectedFindings, currentFinding,
						currentFindingType);
				currentFindingType = EExpectedFindingPrecision.LINE;
				currentFinding = line;
			} else if (line.startsWith("Offsets ")) {
				addExpectedFindingIfNotEmpty(expectedFindings, currentFinding,
						currentFindingType);
				currentFindingType = EExpectedFindingPrecision.OFFSET;
				currentFinding = line;
			} else if (line.startsWith("Element-level: ")) {
				addExpectedFindingIfNotEmpty(expectedFindings, currentFinding,
						currentFindingType);
				currentFindingType = EExpectedFindingPrecision.ELEMENT;
				currentFinding = line;
			} else if (line.startsWith("Fail-on-error: ")) {
				// Boolean.parseBoolean yields false for anything other than "true", ignoring case.
				failOnError = Boolean.parseBoolean(StringUtils
						.getFirstPart(StringUtils.stripPrefix(line, "Fail-on-error: "), ' ')
						.trim());
			} else if (line.startsWith("%")) {
				// ignore comment
			} else {
				// Continuation lines belong to the current finding, so multi-line messages keep
				// their line breaks.
				currentFinding += "\n" + line;
			}
		}

		// Flushes the last finding, which no following header line would add.
		addExpectedFindingIfNotEmpty(expectedFindings, currentFinding, currentFindingType);
		return new ExpectedCheckResult(expectedFindings, failOnError);
	}

	/** Adds the finding with its precision to the list, but only if the finding is not empty. */
	private static void addExpectedFindingIfNotEmpty(
			List<Pair<EExpectedFindingPrecision, String>> expectedFindings,
			String currentFinding, EExpectedFindingPrecision currentFindingType) {
		// Keeps an empty file from producing an entry.
		if (!currentFinding.isEmpty()) {
			expectedFindings.add(Pair.createPair(currentFindingType, currentFinding));
		}
	}

	/** Specifies the precision that should be used for expected findings. */
	public enum EExpectedFindingPrecision {

		/** The finding must match in offsets and lines. */
		OFFSET,
		/** The finding must match in its start and end line. */
		LINE,
		/** The finding must match only in its message, regardless of its location. */
		ELEMENT,
		/** The finding must match in its qualified name. */
		QUALIFIED_NAME
	}

	/**
	 * Trivial data structure to hold parsed expected check results.
	 * 
	 * @see #parseExpectedFindings(String)
	 */
	public static class ExpectedCheckResult {

		/** The list of expected findings, each with the precision used to match it. */
		private final List<Pair<EExpectedFindingPrecision, String>> expectedFindings;

		/** True if the check should fail on errors. */
		private final boolean failOnError;

		/** Creates the result. */
		public ExpectedCheckResult(
				List<Pair<EExpectedFindingPrecision, String>> expectedFindings,
				boolean failOnError) {
			this.expectedFindings = expectedFindings;
			this.failOnError = failOnError;
		}

		/** True if the check should fail on errors. */
		public boolean isFailOnError() {
			return failOnError;
		}

		/** The list of expected findings, each with the precision used to match it. */
		public List<Pair<EExpectedFindingPrecision, String>> getExpectedFindings() {
			return expectedFindings;
		}
	}

	/** Determines the most exact precision to use when matching {@link IndexFinding}s. */
	public static EExpectedFindingPrecision determineMostExactPrecision(
			IndexFinding finding) {
		ElementLocation location = finding.getLocation();

		// LINE is never returned here. Line precision is used only when an expected entry asks for
		// it.
		if (location instanceof QualifiedNameLocation) {
			return EExpectedFindingPrecision.QUALIFIED_NAME;
		} else if (location instanceof TextRegionLocation) {
			return EExpectedFindingPrecision.OFFSET;
		} else {
			return EExpectedFindingPrecision.ELEMENT;
		}
	}

	/** Converts the finding to the string format used in expected test data. */
	public static Optional<String> convertFindingToExpectedStringFormat(
			IndexFinding finding, EExpectedFindingPrecision precisionType) {
		ElementLocation location = finding.getLocation();

		// Example for OFFSET: "Offsets 10-25 (lines 2-3): message". Example for LINE: "Lines 2-3:
		// message". These prefixes must stay in sync with those recognized by
		// parseExpectedFindings.
		switch (precisionType) {
		case QUALIFIED_NAME:
			if (location instanceof QualifiedNameLocation) {
				QualifiedNameLocation qualifiedNameLocation = (QualifiedNameLocation) location;
				return Optional
						.of("Qualified-Name: " + qualifiedNameLocation.getQualifiedName()
								+ ": " + finding.getMessage());
			}
			break;
		case OFFSET:
			if (location instanceof TextRegionLocation) {
				TextRegionLocation textRegionLocation = (TextRegionLocation) location;
				return Optional
						.of("Offsets " + textRegionLocation.getRawStartOffset() + "-"
								+ textRegionLocation.getRawEndOffset() + " (lines "
								+ textRegionLocation.getRawStartLine() + "-"
								+ textRegionLocation.getRawEndLine() + ")" + ": "
								+ finding.getMessage());
			}
			break;
		case LINE:
			if (location instanceof TextRegionLocation) {
				TextRegionLocation textRegionLocation = (TextRegionLocation) location;
				return Optional
						.of("Lines " + textRegionLocation.getRawStartLine() + "-"
								+ textRegionLocation.getRawEndLine() + ": "
								+ finding.getMessage());
			}
			break;
		case ELEMENT:
			return Optional.of("Element-level: " + finding.getMessage());
		default:
			CCSMAssert.fail("unknown enum element " + precisionType);
			break;
		}

		// Reached when the location lacks the data the requested precision needs.
		return Optional.empty();
	}

}
