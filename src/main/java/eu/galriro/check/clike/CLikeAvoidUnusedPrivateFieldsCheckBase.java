package eu.galriro.check.clike;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;
import eu.galriro.check.framework.util.CLikeLanguageUtils;
import eu.galriro.check.framework.util.CLikeVariableUsageExtractor;

import java.util.EnumSet;
import java.util.List;

/**
 * Base class of checks that report private fields of C-like languages that are never used: neither read nor
 * written outside of their declaration.
 */
public abstract class CLikeAvoidUnusedPrivateFieldsCheckBase extends CLikeFieldUsageCheckBase {

	/** Finds the uses of a field. */
	private final CLikeVariableUsageExtractor usageExtractor;

	/** Constructor. */
	protected CLikeAvoidUnusedPrivateFieldsCheckBase(CLikeLanguageFeatureParserBase languageFeatureParser) {
		super(languageFeatureParser);
		EnumSet<ETokenType> noVariableSuccessors = EnumSet.copyOf(languageFeatureParser.getValidIdentifiers());
		noVariableSuccessors.addAll(CLikeLanguageUtils.BASIC_NO_VARIABLE_SUCCESSORS);
		usageExtractor = new CLikeVariableUsageExtractor(ETokenType.DOT, noVariableSuccessors);
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(String fieldName) {
		return "Unused private field `" + fieldName + "`";
	}

	/** {@inheritDoc} Any use counts, a read or a write. */
	@Override
	protected boolean analyzeTokens(List<IToken> tokens, String fieldName, EShallowEntityType entityType,
			boolean isShadowed) {
		return !usageExtractor.extractVariableUsages(tokens, fieldName, true, isShadowed).isEmpty();
	}
}
