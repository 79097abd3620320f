package eu.galriro.check.framework.util.cpp.alignment;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Tracks recognized effective maximum member alignments for pack pragma scopes.
 */
final class PackPragmaScopes {
	/**
	 * Group 1 captures the raw text between the parentheses.
	 */
	private static final Pattern PACK_PRAGMA_PATTERN = Pattern.compile("^#\\s*pragma\\s+pack\\s*\\(([^)]*)\\)");
	/**
	 * At most nine digits, so Integer.parseInt cannot overflow.
	 */
	private static final Pattern ALIGNMENT_ARGUMENT_PATTERN = Pattern.compile("\\d{1,9}");
	/**
	 * A byte count outside this set leaves the limit unchanged, and 0 resets it to no limit.
	 */
	private static final Set<Integer> SUPPORTED_BYTE_COUNTS = Set.of(0, 1, 2, 4, 8, 16);

	/**
	 * Values are byte limits or NO_ALIGNMENT_LIMIT.
	 */
	private final NavigableMap<Integer, Integer> maximumMemberAlignmentsByOffset;

	private PackPragmaScopes(NavigableMap<Integer, Integer> maximumMemberAlignmentsByOffset) {
		this.maximumMemberAlignmentsByOffset = maximumMemberAlignmentsByOffset;
	}

	/** Detects recognized pack pragma scopes in the preprocessed token stream. */
	static PackPragmaScopes from(List<IToken> tokens) {
		NavigableMap<Integer, Integer> maximumMemberAlignmentsByOffset = new TreeMap<>();
		// The head holds the most recent push.
		Deque<RememberedAlignment> rememberedAlignments = new ArrayDeque<>();
		int currentMaximumMemberAlignment = DataAlignmentInfo.NO_ALIGNMENT_LIMIT;

		for (IToken token : tokens) {
			if (token.getType() != ETokenType.PRAGMA_DIRECTIVE) {
				continue;
			}

			Matcher matcher = PACK_PRAGMA_PATTERN.matcher(token.getText());
			if (!matcher.find()) {
				continue;
			}

			currentMaximumMemberAlignment = applyArguments(matcher.group(1), currentMaximumMemberAlignment,
					rememberedAlignments);
			// An entry is recorded even when the value is unchanged, as with "show".
			maximumMemberAlignmentsByOffset.put(token.getOffset(), currentMaximumMemberAlignment);
		}

		return new PackPragmaScopes(maximumMemberAlignmentsByOffset);
	}

	/** Returns the effective maximum member alignment active at the provided offset. */
	int getMaximumMemberAlignmentAt(int offset) {
		// Example: directives at offset 10 (limit 1) and offset 50 (no limit); offset 30 gives 1,
		// and offset 5 gives no limit.
		Map.Entry<Integer, Integer> precedingDirective = maximumMemberAlignmentsByOffset.floorEntry(offset);
		if (precedingDirective == null) {
			return DataAlignmentInfo.NO_ALIGNMENT_LIMIT;
		}
		return precedingDirective.getValue();
	}

	private static int applyArguments(String arguments, int currentMaximumMemberAlignment,
			Deque<RememberedAlignment> rememberedAlignments) {
		List<String> argumentList = StringUtils.splitToList(arguments, ",");
		// If splitting yields no arguments, the limit resets to no limit.
		if (argumentList.isEmpty()) {
			return DataAlignmentInfo.NO_ALIGNMENT_LIMIT;
		}

		OptionalInt byteCount = findByteCount(argumentList);
		if (byteCount.isPresent() && !SUPPORTED_BYTE_COUNTS.contains(byteCount.getAsInt())) {
			return currentMaximumMemberAlignment;
		}

		// The first argument selects the mode; a bare "pack(2)" matches no mode and falls through
		// to the byte count.
		String mode = argumentList.getFirst();
		if ("show".equals(mode)) {
			return currentMaximumMemberAlignment;
		}

		int alignmentAfterDirective = currentMaximumMemberAlignment;
		// Push saves the limit from before this directive's byte count, so "push, 1" saves the old
		// value and then sets 1.
		if ("push".equals(mode)) {
			rememberedAlignments.addFirst(
					new RememberedAlignment(findLabelArgument(argumentList), currentMaximumMemberAlignment));
		} else if ("pop".equals(mode)) {
			// A pop that restores nothing keeps the current limit.
			OptionalInt restoredAlignment = popRememberedAlignment(rememberedAlignments, findLabelArgument(argumentList));
			if (restoredAlignment.isPresent()) {
				alignmentAfterDirective = restoredAlignment.getAsInt();
			}
		}

		if (byteCount.isEmpty()) {
			return alignmentAfterDirective;
		}

		if (byteCount.getAsInt() == 0) {
			return DataAlignmentInfo.NO_ALIGNMENT_LIMIT;
		}
		return byteCount.getAsInt();
	}

	private static OptionalInt popRememberedAlignment(Deque<RememberedAlignment> rememberedAlignments,
			@Nullable String label) {
		// An unlabeled pop takes the most recent entry.
		if (label == null) {
			RememberedAlignment remembered = rememberedAlignments.pollFirst();
			if (remembered == null) {
				return OptionalInt.empty();
			}
			return OptionalInt.of(remembered.maximumMemberAlignment());
		}

		// A label that is not on the stack leaves the stack untouched.
		if (rememberedAlignments.stream().noneMatch(remembered -> label.equals(remembered.label()))) {
			return OptionalInt.empty();
		}

		// Entries above the labeled one are discarded. Example: push A, push B, then pop A removes
		// both and restores the value saved by A.
		RememberedAlignment remembered = rememberedAlignments.removeFirst();
		while (!label.equals(remembered.label())) {
			remembered = rememberedAlignments.removeFirst();
		}
		return OptionalInt.of(remembered.maximumMemberAlignment());
	}

	private static OptionalInt findByteCount(List<String> arguments) {
		for (String argument : arguments) {
			if (ALIGNMENT_ARGUMENT_PATTERN.matcher(argument).matches()) {
				return OptionalInt.of(Integer.parseInt(argument));
			}
		}
		return OptionalInt.empty();
	}

	private static @Nullable String findLabelArgument(List<String> arguments) {
		// Skips the mode argument; the first non-numeric argument after it is the label.
		for (String argument : arguments.subList(1, arguments.size())) {
			if (!ALIGNMENT_ARGUMENT_PATTERN.matcher(argument).matches()) {
				return argument;
			}
		}
		return null;
	}

	private record RememberedAlignment(@Nullable String label, int maximumMemberAlignment) {
	}
}
