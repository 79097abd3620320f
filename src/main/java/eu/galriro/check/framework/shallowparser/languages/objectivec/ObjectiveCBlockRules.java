package eu.galriro.check.framework.shallowparser.languages.objectivec;

import static eu.galriro.check.framework.scanner.ETokenType.AUTORELEASEPOOL;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SYNCHRONIZED;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.STATEMENT;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_METHOD;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserRuleProviderBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParser;

import java.util.EnumSet;
import java.util.List;

/**
 * Rules for the Objective-C blocks of statements: <code>@autoreleasepool { }</code> and
 * <code>@synchronized (x) { }</code>. Also provides the pattern of a function's modifiers and return type.
 */
public class ObjectiveCBlockRules extends CStyleShallowParserRuleProviderBase<CStyleShallowParserBase> {

	/** The modifiers of functions. */
	private static final EnumSet<ETokenType> MODIFIERS = EnumSet.of(ETokenType.STATIC, ETokenType.EXTERN,
			ETokenType.INLINE, ETokenType.CONST, ETokenType.VOLATILE);

	/** Constructor. */
	public ObjectiveCBlockRules(CStyleShallowParserBase delegateParser) {
		super(delegateParser);
	}

	/** {@inheritDoc} */
	@Override
	public void contributeRules() {
		inState(IN_METHOD).sequence(AUTORELEASEPOOL, LBRACE).createNode(STATEMENT, "autoreleasepool")
				.parseUntil(IN_METHOD).sequence(RBRACE).endNode();
		inState(IN_METHOD).sequence(SYNCHRONIZED).createNode(STATEMENT, "synchronized").skipNested(LPAREN, RPAREN)
				.sequence(LBRACE).parseUntil(IN_METHOD).sequence(RBRACE).endNode();
	}

	/**
	 * Appends to the given recognizer the modifiers (at least one, e.g. <code>static</code>) and the return type of a
	 * function, and returns the step after them.
	 */
	public static RecognizerBase<EGenericParserStates> typeAndModifierPattern(
			RecognizerBase<EGenericParserStates> recognizer) {
		return recognizer.sequence(MODIFIERS).skipWith(ObjectiveCBlockRules::skipModifiersAndType);
	}

	/** Returns the index after the modifiers and the type at the index, or -1. */
	private static int skipModifiersAndType(List<IToken> tokens, int index) {
		int current = index;
		while (current < tokens.size() && MODIFIERS.contains(tokens.get(current).getType())) {
			current++;
		}
		int typeStart = current;
		while (current < tokens.size() && (CppShallowParser.TYPES_TOKENS.contains(tokens.get(current).getType())
				|| current == typeStart && EnumSet.of(ETokenType.IDENTIFIER, ETokenType.ID)
						.contains(tokens.get(current).getType()))) {
			current++;
		}
		if (current == typeStart) {
			return -1;
		}
		while (current < tokens.size() && tokens.get(current).getType() == ETokenType.MULT) {
			current++;
		}
		return current;
	}
}
