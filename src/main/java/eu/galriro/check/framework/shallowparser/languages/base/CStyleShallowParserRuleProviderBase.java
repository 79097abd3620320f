package eu.galriro.check.framework.shallowparser.languages.base;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;

import java.util.EnumSet;
import java.util.function.Function;

/**
 * Base class for groups of rules (e.g. the type rules of a language) that a provider contributes
 * to a {@link CStyleShallowParserBase}. The rule-building methods delegate to that parser.
 *
 * @param <PARSER>
 *            the parser the rules are contributed to
 */
public abstract class CStyleShallowParserRuleProviderBase<PARSER extends CStyleShallowParserBase> {

	/** The parser the rules are contributed to. */
	protected final PARSER delegateParser;

	/** Constructor. */
	protected CStyleShallowParserRuleProviderBase(PARSER delegateParser) {
		this.delegateParser = delegateParser;
	}

	/** Adds this provider's rules to the parser. */
	public abstract void contributeRules();

	/** Starts a new rule that applies in the given states. */
	protected RecognizerBase<EGenericParserStates> inState(EGenericParserStates... states) {
		return delegateParser.inState(states);
	}

	/** Starts a new rule that applies in all states. */
	protected RecognizerBase<EGenericParserStates> inAnyState() {
		return delegateParser.inAnyState();
	}

	/** Creates a recognizer that belongs to no state, for use as a sub recognizer. */
	protected RecognizerBase<EGenericParserStates> createRecognizer(
			Function<RecognizerBase<EGenericParserStates>, RecognizerBase<EGenericParserStates>> builder) {
		return delegateParser.createRecognizer(builder);
	}

	/** Appends the steps matching a type to the given recognizer and returns the last of them. */
	protected RecognizerBase<EGenericParserStates> typePattern(RecognizerBase<EGenericParserStates> currentState) {
		return delegateParser.typePattern(currentState);
	}

	/** Starts a new rule in the given states that begins with a type. */
	protected RecognizerBase<EGenericParserStates> typePatternInState(EGenericParserStates... states) {
		return typePattern(inState(states));
	}

	/** Returns the keywords that start type definitions, e.g. class or struct. */
	protected EnumSet<ETokenType> getTypeKeywords() {
		return delegateParser.getTypeKeywords();
	}
}
