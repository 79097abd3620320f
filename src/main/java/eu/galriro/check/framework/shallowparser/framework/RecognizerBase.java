package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.ToIntBiFunction;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * One step of a parser rule, built with a fluent interface: each method appends a new step as an
 * alternative successor of this one and returns it. Calling several methods on the same step
 * creates alternatives that are tried in order; a rule matches as soon as one chain of steps
 * matches up to its last step.
 * <p>
 * Wherever tokens are to be matched, an {@link ETokenType}, a collection of {@link ETokenType}s
 * (any of them), an {@link ITokenMatcher} or a string (the token text) may be given.
 *
 * @param <STATE>
 *            the parser states
 */
public abstract class RecognizerBase<STATE extends Enum<STATE>> {

	/** Returned by matching when there is no match. */
	/* package */ static final int NO_MATCH = -1;

	/** The alternative successors of this step. */
	private final List<RecognizerBase<STATE>> successors = new ArrayList<>();

	/** Constructor. */
	/* package */ RecognizerBase() {
		// only the steps of this package extend this class
	}

	/**
	 * Matches this step and, after it, one of its successors. Returns the index after the whole
	 * match or {@link #NO_MATCH}. Entities appended by a failed alternative are removed again.
	 */
	/* package */ int matches(MatchContext context) {
		MatchContext localResult = matchesLocally(context);
		if (localResult == null) {
			return NO_MATCH;
		}
		if (successors.isEmpty()) {
			if (localResult.node() != null) {
				EndNodeRecognizer.closeNode(localResult);
			}
			return localResult.offset();
		}
		for (RecognizerBase<STATE> successor : successors) {
			int siblingCount = localResult.siblings().size();
			int childCount = 0;
			if (localResult.node() != null) {
				childCount = localResult.node().getChildCount();
			}
			int result = successor.matches(localResult);
			if (result != NO_MATCH) {
				return result;
			}
			localResult.siblings().subList(siblingCount, localResult.siblings().size()).clear();
			if (localResult.node() != null) {
				localResult.node().truncateChildren(childCount);
			}
		}
		return NO_MATCH;
	}

	/** Matches this step alone, returning the context for the successors or null. */
	/* package */ abstract MatchContext matchesLocally(MatchContext context);

	/** Appends the given step as a successor and returns it. */
	private RecognizerBase<STATE> append(RecognizerBase<STATE> successor) {
		successors.add(successor);
		return successor;
	}

	/** Matches the given sequence of tokens. */
	public RecognizerBase<STATE> sequence(Object... matchers) {
		return append(new SequenceRecognizer<>(toMatchers(matchers), true, false));
	}

	/** Checks that the given sequence of tokens follows, without consuming it. */
	public RecognizerBase<STATE> sequenceBefore(Object... matchers) {
		return append(new SequenceRecognizer<>(toMatchers(matchers), false, false));
	}

	/** Consumes the given sequence of tokens if it follows; matches in any case. */
	public RecognizerBase<STATE> optional(Object... matchers) {
		return append(new SequenceRecognizer<>(toMatchers(matchers), true, true));
	}

	/**
	 * If the next token matches the opening matcher, skips to the matching closing token
	 * (inclusive), respecting nesting; matches without consuming otherwise.
	 */
	public RecognizerBase<STATE> skipNested(Object open, Object close) {
		return append(new SkipRecognizer<>(null, toMatcher(open), toMatcher(close), true, null));
	}

	/** Skips all tokens before the next token matching any of the given matchers. */
	public RecognizerBase<STATE> skipBefore(Object... matchers) {
		return append(new SkipRecognizer<>(anyOf(matchers), null, null, false, null));
	}

	/** Skips all tokens up to and including the next token matching any of the given matchers. */
	public RecognizerBase<STATE> skipAfter(Object... matchers) {
		return append(new SkipRecognizer<>(anyOf(matchers), null, null, true, null));
	}

	/**
	 * Skips all tokens before the next token matching the end matcher outside of nested
	 * open/close pairs. Fails at a closing token that has no opening token.
	 */
	public RecognizerBase<STATE> skipBeforeWithNesting(Object end, Object open, Object close) {
		return skipBeforeWithNesting(end, open, close, null);
	}

	/**
	 * Like {@link #skipBeforeWithNesting(Object, Object, Object)}, but at each token first tries
	 * the given sub recognizer (may be null), whose entities become children of the open node.
	 * This finds e.g. lambdas within a statement.
	 */
	public RecognizerBase<STATE> skipBeforeWithNesting(Object end, Object open, Object close,
			RecognizerBase<STATE> subRecognizer) {
		return append(new SkipRecognizer<>(toMatcher(end), toMatcher(open), toMatcher(close), false, subRecognizer));
	}

	/**
	 * Skips all tokens up to and including the next token matching the end matcher outside of
	 * nested open/close pairs. Fails at a closing token that has no opening token.
	 */
	public RecognizerBase<STATE> skipAfterWithNesting(Object end, Object open, Object close) {
		return skipAfterWithNesting(end, open, close, null);
	}

	/**
	 * Like {@link #skipAfterWithNesting(Object, Object, Object)}, but at each token first tries
	 * the given sub recognizer (may be null), whose entities become children of the open node.
	 */
	public RecognizerBase<STATE> skipAfterWithNesting(Object end, Object open, Object close,
			RecognizerBase<STATE> subRecognizer) {
		return append(new SkipRecognizer<>(toMatcher(end), toMatcher(open), toMatcher(close), true, subRecognizer));
	}

	/**
	 * Consumes the tokens accepted by the given function, which gets all tokens and the current
	 * index and returns the index after the accepted tokens or a negative value if it does not
	 * match. This covers structures the other steps cannot express.
	 */
	public RecognizerBase<STATE> skipWith(ToIntBiFunction<List<IToken>, Integer> skipper) {
		return append(new CustomSkipRecognizer<>(skipper));
	}

	/** Marks the current position as the start of the tokens that name resolvers see. */
	public RecognizerBase<STATE> markStart() {
		return append(new MarkStartRecognizer<>());
	}

	/**
	 * Creates a node of the given type and subtype without a name. The subtype may be a string or
	 * an {@link INameResolver}.
	 */
	public RecognizerBase<STATE> createNode(EShallowEntityType type, Object subtype) {
		return createNode(type, subtype, null);
	}

	/**
	 * Creates a node starting at the start of the rule. Subtype and name may be strings,
	 * {@link INameResolver}s or null.
	 */
	public RecognizerBase<STATE> createNode(EShallowEntityType type, Object subtype, Object name) {
		return append(new CreateNodeRecognizer<>(type, subtype, name));
	}

	/** Parses entities in the given state as children of the open node until no rule matches. */
	public RecognizerBase<STATE> parseUntil(STATE state) {
		return append(new ParseRecognizer<>(state, false));
	}

	/**
	 * Parses one rule's entities in the given state as children of the open node; fails if no rule
	 * matches.
	 */
	public RecognizerBase<STATE> parseOnce(STATE state) {
		return append(new ParseRecognizer<>(state, true));
	}

	/** Ends the open node after the tokens matched so far. */
	public RecognizerBase<STATE> endNode() {
		return append(new EndNodeRecognizer<>());
	}

	/** Matches the given recognizer (see {@link ShallowParserBase#createRecognizer}) once. */
	public RecognizerBase<STATE> subRecognizer(RecognizerBase<STATE> subRecognizer) {
		return append(new SubRecognizer<>(subRecognizer, false));
	}

	/**
	 * Matches the given recognizer (see {@link ShallowParserBase#createRecognizer}) as often as
	 * possible, including not at all.
	 */
	public RecognizerBase<STATE> repeatedSubRecognizer(RecognizerBase<STATE> subRecognizer) {
		return append(new SubRecognizer<>(subRecognizer, true));
	}

	/** Returns a matcher accepting tokens any of the given matchers accepts. */
	private static ITokenMatcher anyOf(Object... matchers) {
		List<ITokenMatcher> tokenMatchers = toMatchers(matchers);
		return token -> tokenMatchers.stream().anyMatch(matcher -> matcher.matches(token));
	}

	/** Converts the given matcher descriptions. */
	private static List<ITokenMatcher> toMatchers(Object... matchers) {
		List<ITokenMatcher> result = new ArrayList<>();
		for (Object matcher : matchers) {
			result.add(toMatcher(matcher));
		}
		return result;
	}

	/** Converts a matcher description (see class comment) to a matcher. */
	private static ITokenMatcher toMatcher(Object matcher) {
		if (matcher instanceof ITokenMatcher tokenMatcher) {
			return tokenMatcher;
		}
		if (matcher instanceof ETokenType type) {
			return token -> token.getType() == type;
		}
		if (matcher instanceof Collection<?> types) {
			return token -> types.contains(token.getType());
		}
		if (matcher instanceof String text) {
			return token -> token.getText().equals(text);
		}
		throw new IllegalArgumentException("Unsupported token matcher: " + matcher);
	}

	/** Start of a rule or sub recognizer; matches nothing. */
	/* package */ static class StartRecognizer<STATE extends Enum<STATE>> extends RecognizerBase<STATE> {

		/** {@inheritDoc} */
		@Override
		MatchContext matchesLocally(MatchContext context) {
			return context;
		}
	}

	/** Matches a sequence of tokens, optionally without consuming or optionally at all. */
	private static class SequenceRecognizer<STATE extends Enum<STATE>> extends RecognizerBase<STATE> {

		/** The matchers for consecutive tokens. */
		private final List<ITokenMatcher> matchers;

		/** Whether the matched tokens are consumed. */
		private final boolean consume;

		/** Whether the step also matches (consuming nothing) if the tokens do not follow. */
		private final boolean isOptional;

		/** Constructor. */
		private SequenceRecognizer(List<ITokenMatcher> matchers, boolean consume, boolean isOptional) {
			this.matchers = matchers;
			this.consume = consume;
			this.isOptional = isOptional;
		}

		/** {@inheritDoc} */
		@Override
		MatchContext matchesLocally(MatchContext context) {
			List<IToken> tokens = context.tokens();
			int offset = context.offset();
			for (int i = 0; i < matchers.size(); i++) {
				if (offset + i >= tokens.size() || !matchers.get(i).matches(tokens.get(offset + i))) {
					if (isOptional) {
						return context;
					}
					return null;
				}
			}
			if (!consume) {
				return context;
			}
			return context.withOffset(offset + matchers.size());
		}
	}

	/**
	 * Skips tokens: either a nested open/close pair at the current position ({@link #end} null),
	 * or up to a token matching {@link #end}, outside of nesting if open and close are given.
	 */
	private static class SkipRecognizer<STATE extends Enum<STATE>> extends RecognizerBase<STATE> {

		/** Matches the token to stop at; null to skip one nested pair. */
		private final ITokenMatcher end;

		/** Matches opening tokens; may be null if there is an end matcher. */
		private final ITokenMatcher open;

		/** Matches closing tokens; may be null if there is an end matcher. */
		private final ITokenMatcher close;

		/** Whether the end token is consumed. */
		private final boolean consumeEnd;

		/** Tried at each position; may be null. */
		private final RecognizerBase<STATE> subRecognizer;

		/** Constructor. */
		private SkipRecognizer(ITokenMatcher end, ITokenMatcher open, ITokenMatcher close, boolean consumeEnd,
				RecognizerBase<STATE> subRecognizer) {
			this.end = end;
			this.open = open;
			this.close = close;
			this.consumeEnd = consumeEnd;
			this.subRecognizer = subRecognizer;
		}

		/** {@inheritDoc} */
		@Override
		MatchContext matchesLocally(MatchContext context) {
			if (end == null && (context.atEnd() || !open.matches(context.currentToken()))) {
				return context;
			}
			int depth = 0;
			MatchContext current = context;
			while (!current.atEnd()) {
				if (subRecognizer != null) {
					int subResult = subRecognizer.matches(current.startSubRule());
					if (subResult != NO_MATCH && subResult > current.offset()) {
						current = current.withOffset(subResult);
						continue;
					}
				}
				IToken token = current.currentToken();
				if (depth == 0 && end != null && end.matches(token)) {
					if (consumeEnd) {
						return current.withOffset(current.offset() + 1);
					}
					return current;
				}
				if (open != null && open.matches(token)) {
					depth += 1;
				} else if (close != null && close.matches(token)) {
					depth -= 1;
					if (depth < 0) {
						return null;
					}
					if (depth == 0 && end == null) {
						return current.withOffset(current.offset() + 1);
					}
				}
				current = current.withOffset(current.offset() + 1);
			}
			return null;
		}
	}

	/** Consumes what a custom function accepts. */
	private static class CustomSkipRecognizer<STATE extends Enum<STATE>> extends RecognizerBase<STATE> {

		/** The function returning the index after the accepted tokens or a negative value. */
		private final ToIntBiFunction<List<IToken>, Integer> skipper;

		/** Constructor. */
		private CustomSkipRecognizer(ToIntBiFunction<List<IToken>, Integer> skipper) {
			this.skipper = skipper;
		}

		/** {@inheritDoc} */
		@Override
		MatchContext matchesLocally(MatchContext context) {
			int result = skipper.applyAsInt(context.tokens(), context.offset());
			if (result < 0) {
				return null;
			}
			return context.withOffset(result);
		}
	}

	/** Marks the start for name resolution. */
	private static class MarkStartRecognizer<STATE extends Enum<STATE>> extends RecognizerBase<STATE> {

		/** {@inheritDoc} */
		@Override
		MatchContext matchesLocally(MatchContext context) {
			return context.withMarkedStart();
		}
	}

	/** Creates a node. */
	private static class CreateNodeRecognizer<STATE extends Enum<STATE>> extends RecognizerBase<STATE> {

		/** The type of the node. */
		private final EShallowEntityType type;

		/** The subtype: a string, an {@link INameResolver} or null. */
		private final Object subtype;

		/** The name: a string, an {@link INameResolver} or null. */
		private final Object name;

		/** Constructor. */
		private CreateNodeRecognizer(EShallowEntityType type, Object subtype, Object name) {
			CCSMAssert.isTrue(isNameDescription(subtype) && isNameDescription(name),
					"Subtype and name must be strings, name resolvers or null.");
			this.type = type;
			this.subtype = subtype;
			this.name = name;
		}

		/** Returns whether the given object describes a name. */
		private static boolean isNameDescription(Object description) {
			return description == null || description instanceof String || description instanceof INameResolver;
		}

		/** {@inheritDoc} */
		@Override
		MatchContext matchesLocally(MatchContext context) {
			CCSMAssert.isTrue(context.node() == null, "A rule can only have one open node.");
			ShallowEntity node = new ShallowEntity(type, resolve(subtype, context), resolve(name, context),
					context.tokens(), context.ruleStart());
			return context.withNode(node);
		}

		/** Resolves a name description for the tokens matched so far. */
		private static String resolve(Object description, MatchContext context) {
			if (description instanceof INameResolver resolver) {
				return resolver.resolveName(context.tokens(), context.markStart(), context.offset());
			}
			return (String) description;
		}
	}

	/** Parses a body of the open node. */
	private static class ParseRecognizer<STATE extends Enum<STATE>> extends RecognizerBase<STATE> {

		/** The state to parse in. */
		private final STATE state;

		/** Whether exactly one rule is to be matched. */
		private final boolean once;

		/** Constructor. */
		private ParseRecognizer(STATE state, boolean once) {
			this.state = state;
			this.once = once;
		}

		/** {@inheritDoc} */
		@Override
		@SuppressWarnings("unchecked")
		MatchContext matchesLocally(MatchContext context) {
			CCSMAssert.isNotNull(context.node(), "Bodies can only be parsed for a created node.");
			// the context's parser is the one that owns this rule, so its states are STATE
			int end = ((ShallowParserBase<STATE>) context.parser()).parse(context.tokens(), state, context.offset(), context.node(),
					context.node().getMutableChildren(), once);
			if (end == NO_MATCH) {
				return null;
			}
			return context.withBody(end);
		}
	}

	/** Ends the open node. */
	private static class EndNodeRecognizer<STATE extends Enum<STATE>> extends RecognizerBase<STATE> {

		/** {@inheritDoc} */
		@Override
		MatchContext matchesLocally(MatchContext context) {
			closeNode(context);
			return context.withNode(null);
		}

		/** Closes the open node of the context after the tokens matched so far. */
		private static void closeNode(MatchContext context) {
			context.node().close(context.offset(), context.headerEnd(), context.bodyEnd(), context.parent(),
					context.siblings());
		}
	}

	/** Matches a sub recognizer once or repeatedly. */
	private static class SubRecognizer<STATE extends Enum<STATE>> extends RecognizerBase<STATE> {

		/** The recognizer to match. */
		private final RecognizerBase<STATE> subRecognizer;

		/** Whether to match as often as possible (including never). */
		private final boolean repeated;

		/** Constructor. */
		private SubRecognizer(RecognizerBase<STATE> subRecognizer, boolean repeated) {
			this.subRecognizer = subRecognizer;
			this.repeated = repeated;
		}

		/** {@inheritDoc} */
		@Override
		MatchContext matchesLocally(MatchContext context) {
			MatchContext current = context;
			while (true) {
				int result = subRecognizer.matches(current.startSubRule());
				if (result == NO_MATCH || (repeated && result == current.offset())) {
					if (repeated) {
						return current;
					}
					return null;
				}
				current = current.withOffset(result);
				if (!repeated) {
					return current;
				}
			}
		}
	}
}
