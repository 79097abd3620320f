package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.IShallowParser;
import eu.galriro.check.framework.shallowparser.ShallowParserException;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Base class of the rule-based shallow parsers. Rules are registered per parser state with
 * {@link #inState(Enum...)} and built with the fluent interface of {@link RecognizerBase}. Parsing
 * applies, at each position, the first rule of the current state that matches; nodes created by a
 * rule become entities, and bodies parsed by a rule are parsed in the state the rule names.
 *
 * @param <STATE>
 *            the parser states
 */
public abstract class ShallowParserBase<STATE extends Enum<STATE>> implements IShallowParser {

	/** The states of this parser. */
	private final Class<STATE> stateClass;

	/** The state for parsing a whole file. */
	private final STATE topLevelState;

	/** The rules per state, in the order they are tried. */
	private final Map<STATE, List<RecognizerBase<STATE>>> rules;

	/** Constructor. */
	protected ShallowParserBase(Class<STATE> stateClass, STATE topLevelState) {
		this.stateClass = stateClass;
		this.topLevelState = topLevelState;
		this.rules = new EnumMap<>(stateClass);
		for (STATE state : stateClass.getEnumConstants()) {
			rules.put(state, new ArrayList<>());
		}
	}

	/** Starts a new rule that applies in the given states. */
	@SafeVarargs
	public final RecognizerBase<STATE> inState(STATE... states) {
		RecognizerBase<STATE> rule = new RecognizerBase.StartRecognizer<>();
		for (STATE state : states) {
			rules.get(state).add(rule);
		}
		return rule;
	}

	/** Starts a new rule that applies in all states. */
	public RecognizerBase<STATE> inAnyState() {
		RecognizerBase<STATE> rule = new RecognizerBase.StartRecognizer<>();
		for (STATE state : EnumSet.allOf(stateClass)) {
			rules.get(state).add(rule);
		}
		return rule;
	}

	/**
	 * Creates a recognizer that belongs to no state, for use as a sub recognizer. The given
	 * function builds its steps from the start step; the start step is returned.
	 */
	public RecognizerBase<STATE> createRecognizer(
			Function<RecognizerBase<STATE>, RecognizerBase<STATE>> builder) {
		RecognizerBase<STATE> start = new RecognizerBase.StartRecognizer<>();
		builder.apply(start);
		return start;
	}

	/** {@inheritDoc} */
	@Override
	public List<ShallowEntity> parseTopLevel(List<IToken> tokens) throws ShallowParserException {
		List<ShallowEntity> entities = new ArrayList<>();
		List<IToken> fileTokens = new ArrayList<>(tokens);
		int end = parse(fileTokens, topLevelState, 0, null, entities, false);
		if (end < fileTokens.size()) {
			throw new ShallowParserException("No rule of the " + getClass().getSimpleName() + " matches "
					+ fileTokens.get(end) + " in state " + topLevelState);
		}
		return entities;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The states are expected to be declared from the outermost (top level) to the innermost (e.g.
	 * method bodies). They are tried from the innermost on; the first that parses all tokens wins.
	 */
	@Override
	public List<ShallowEntity> parseFragment(List<IToken> tokens) throws ShallowParserException {
		List<IToken> fileTokens = new ArrayList<>(tokens);
		STATE[] states = stateClass.getEnumConstants();
		for (int i = states.length - 1; i >= 0; i--) {
			STATE state = states[i];
			List<ShallowEntity> entities = new ArrayList<>();
			if (parse(fileTokens, state, 0, null, entities, false) == fileTokens.size()) {
				return entities;
			}
		}
		throw new ShallowParserException("The " + getClass().getSimpleName()
				+ " cannot parse the fragment completely in any state.");
	}

	/**
	 * Parses entities in the given state from the given index on, appending them to the given
	 * siblings (owned by the given parent, null at top level). Stops where no rule matches or, if
	 * once is set, after the first rule. Returns the index after the parsed tokens, or
	 * {@link RecognizerBase#NO_MATCH} if once is set and no rule matches.
	 */
	/* package */ int parse(List<IToken> tokens, STATE state, int offset, ShallowEntity parent,
			List<ShallowEntity> siblings, boolean once) {
		int current = offset;
		while (current < tokens.size()) {
			int next = matchFirstRule(tokens, state, current, parent, siblings);
			if (next == RecognizerBase.NO_MATCH) {
				break;
			}
			current = next;
			if (once) {
				return current;
			}
		}
		if (once) {
			return RecognizerBase.NO_MATCH;
		}
		return current;
	}

	/**
	 * Applies the first rule of the state that matches at least one token at the given index and
	 * returns the index after its match, or {@link RecognizerBase#NO_MATCH}.
	 */
	private int matchFirstRule(List<IToken> tokens, STATE state, int offset, ShallowEntity parent,
			List<ShallowEntity> siblings) {
		for (RecognizerBase<STATE> rule : rules.get(state)) {
			int siblingCount = siblings.size();
			int next = rule.matches(MatchContext.startRule(this, tokens, offset, parent, siblings));
			if (next > offset) {
				return next;
			}
			siblings.subList(siblingCount, siblings.size()).clear();
		}
		return RecognizerBase.NO_MATCH;
	}
}
