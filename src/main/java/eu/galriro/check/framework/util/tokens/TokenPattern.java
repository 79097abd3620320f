package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A pattern over token streams that works like a regular expression. It is built by appending
 * parts, which must match one after the other. The elements given to a part are
 * {@link ETokenType}s, {@link ETokenClass}es and collections of token types (each matching one
 * token) or other {@link TokenPattern}s. {@link #group(int)} puts the tokens matched by the
 * preceding part into a numbered group; a group that matches several times (e.g. inside a
 * repetition) collects all the tokens.
 * <p>
 * Matching backtracks like a regular expression: repetitions and optional parts first try to match
 * as much as possible, {@link #skipTo(Object...)} first tries the nearest target, alternatives are
 * tried in order. A match need not reach the end of the stream.
 */
public class TokenPattern {

	/** The parts that must match one after the other. */
	private final List<IPatternPart> parts = new ArrayList<>();

	/** Returns a pattern that matches one token with exactly the given text. */
	public static TokenPattern text(String text) {
		return new TokenPattern().addPart(tokenPart(token -> token.getText().equals(text)));
	}

	/** Appends a part that matches the elements one after the other. */
	public TokenPattern sequence(Object... elements) {
		return addPart(sequencePart(elements));
	}

	/** Appends a part that matches any one of the elements, tried in the given order. */
	public TokenPattern alternative(Object... elements) {
		List<IPatternPart> alternatives = new ArrayList<>();
		for (Object element : elements) {
			alternatives.add(toPart(element));
		}
		return addPart((run, index, continuation) -> alternatives.stream()
				.anyMatch(alternative -> alternative.match(run, index, continuation)));
	}

	/** Appends a part that matches the sequence of the elements or nothing. */
	public TokenPattern optional(Object... elements) {
		IPatternPart part = sequencePart(elements);
		return addPart(
				(run, index, continuation) -> part.match(run, index, continuation) || continuation.test(index));
	}

	/** Appends a part that matches the sequence of the elements any number of times, also never. */
	public TokenPattern repeated(Object... elements) {
		IPatternPart part = sequencePart(elements);
		return addPart((run, index, continuation) -> matchRepeated(part, 0, run, index, 0, continuation));
	}

	/** Appends a part that matches the sequence of the elements at least once. */
	public TokenPattern repeatedAtLeastOnce(Object... elements) {
		IPatternPart part = sequencePart(elements);
		return addPart((run, index, continuation) -> matchRepeated(part, 1, run, index, 0, continuation));
	}

	/**
	 * Appends a part that skips any tokens up to the sequence of the elements and matches that
	 * sequence, too.
	 */
	public TokenPattern skipTo(Object... elements) {
		IPatternPart part = sequencePart(elements);
		return addPart((run, index, continuation) -> {
			for (int i = index; i < run.tokens.size(); i++) {
				if (part.match(run, i, continuation)) {
					return true;
				}
			}
			return false;
		});
	}

	/**
	 * Appends a part that skips a nested region. If <code>insideNesting</code> is false, the part
	 * matches an opening token and everything up to and including its matching closing token. If it
	 * is true, the opening token has already been matched and the part matches everything up to, but
	 * not including, the closing token that ends this nesting.
	 */
	public TokenPattern skipNested(ETokenType openingType, ETokenType closingType, boolean insideNesting) {
		return addPart((run, index, continuation) -> {
			int contentStart = index;
			if (!insideNesting) {
				if (index >= run.tokens.size() || run.tokens.get(index).getType() != openingType) {
					return false;
				}
				contentStart++;
			}
			int closingIndex = TokenStreamUtils.findMatchingClosingToken(run.tokens, contentStart, openingType,
					closingType);
			if (closingIndex == -1) {
				return false;
			}
			return continuation.test(insideNesting ? closingIndex : closingIndex + 1);
		});
	}

	/** Appends a part that matches no token and only at the start of the stream. */
	public TokenPattern beginningOfStream() {
		return addPart((run, index, continuation) -> index == 0 && continuation.test(index));
	}

	/** Appends a part that matches one token whose whole text matches the regular expression. */
	public TokenPattern regex(String regex) {
		Pattern pattern = Pattern.compile(regex);
		return addPart(tokenPart(token -> pattern.matcher(token.getText()).matches()));
	}

	/** Puts the tokens matched by the preceding part into the group with the given number. */
	public TokenPattern group(int group) {
		CCSMAssert.isFalse(parts.isEmpty(), "A group needs a preceding part");
		IPatternPart part = parts.removeLast();
		return addPart((run, index, continuation) -> part.match(run, index, end -> {
			run.captures.add(new int[] { group, index, end });
			if (continuation.test(end)) {
				return true;
			}
			run.captures.removeLast();
			return false;
		}));
	}

	/** Returns the match that starts at the first token of the stream, or <code>null</code>. */
	public TokenPatternMatch matchAtStartOf(List<IToken> tokens) {
		return matchAt(tokens, 0);
	}

	/** Returns the match that starts at the lowest index, or <code>null</code>. */
	public TokenPatternMatch findFirstMatch(List<IToken> tokens) {
		for (int i = 0; i < tokens.size(); i++) {
			TokenPatternMatch match = matchAt(tokens, i);
			if (match != null) {
				return match;
			}
		}
		return null;
	}

	/** Returns the match starting at each index where one starts; matches may overlap. */
	public List<TokenPatternMatch> findAll(List<IToken> tokens) {
		List<TokenPatternMatch> matches = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			TokenPatternMatch match = matchAt(tokens, i);
			if (match != null) {
				matches.add(match);
			}
		}
		return matches;
	}

	/** Returns the match starting at the index, or <code>null</code>. */
	private TokenPatternMatch matchAt(List<IToken> tokens, int startIndex) {
		MatchRun run = new MatchRun(tokens);
		if (!matchParts(parts, 0, run, startIndex, end -> true)) {
			return null;
		}
		return new TokenPatternMatch(tokens, run.captures);
	}

	/** Appends the part and returns this pattern. */
	private TokenPattern addPart(IPatternPart part) {
		parts.add(part);
		return this;
	}

	/** Returns a part matching one token that the predicate accepts. */
	private static IPatternPart tokenPart(Predicate<IToken> predicate) {
		return (run, index, continuation) -> index < run.tokens.size() && predicate.test(run.tokens.get(index))
				&& continuation.test(index + 1);
	}

	/** Returns a part matching the elements one after the other. */
	private static IPatternPart sequencePart(Object... elements) {
		List<IPatternPart> sequence = new ArrayList<>();
		for (Object element : elements) {
			sequence.add(toPart(element));
		}
		return (run, index, continuation) -> matchParts(sequence, 0, run, index, continuation);
	}

	/** Converts a pattern element to a part. */
	private static IPatternPart toPart(Object element) {
		if (element instanceof TokenPattern pattern) {
			return (run, index, continuation) -> matchParts(pattern.parts, 0, run, index, continuation);
		}
		if (element instanceof ETokenType type) {
			return tokenPart(token -> token.getType() == type);
		}
		if (element instanceof ETokenClass tokenClass) {
			return tokenPart(token -> token.getType().getTokenClass() == tokenClass);
		}
		if (element instanceof Collection<?> types) {
			return tokenPart(token -> types.contains(token.getType()));
		}
		return CCSMAssert.fail("Unsupported token pattern element: " + element);
	}

	/** Matches the parts from the given part index on, one after the other. */
	private static boolean matchParts(List<IPatternPart> parts, int partIndex, MatchRun run, int index,
			IntPredicate continuation) {
		if (partIndex == parts.size()) {
			return continuation.test(index);
		}
		return parts.get(partIndex).match(run, index,
				end -> matchParts(parts, partIndex + 1, run, end, continuation));
	}

	/**
	 * Matches the part as often as possible, backing off one repetition at a time, but at least
	 * <code>minCount</code> times. A repetition that matches no token ends the repeating.
	 */
	private static boolean matchRepeated(IPatternPart part, int minCount, MatchRun run, int index, int count,
			IntPredicate continuation) {
		if (part.match(run, index,
				end -> end > index && matchRepeated(part, minCount, run, end, count + 1, continuation))) {
			return true;
		}
		return count >= minCount && continuation.test(index);
	}

	/** One part of a pattern. */
	@FunctionalInterface
	private interface IPatternPart {

		/**
		 * Matches at the index and offers each possible end index (exclusive) to the continuation
		 * until it accepts one. Returns whether the continuation accepted.
		 */
		boolean match(MatchRun run, int index, IntPredicate continuation);
	}

	/** The state of matching against one stream. */
	private static final class MatchRun {

		/** The matched tokens. */
		private final List<IToken> tokens;

		/** The groups captured on the current path, each as group number, start and end index. */
		private final List<int[]> captures = new ArrayList<>();

		/** Constructor. */
		private MatchRun(List<IToken> tokens) {
			this.tokens = tokens;
		}
	}
}
