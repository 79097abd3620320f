package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.variable.CLikeVariableUseExtractor;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** {@link ILanguageFeatureParser} for Objective-C. */
public class ObjectiveCLanguageFeatureParser extends CLikeLanguageFeatureParserBase {

	/** {@link ETokenType}s which might introduce new types */
	private static final EnumSet<ETokenType> ADDITIONAL_TYPE_TOKENS = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.ID,
			ETokenType.AUTO);

	/** {@link ETokenType}s which represent primitive types */
	private static final EnumSet<ETokenType> PRIMITIVE_TYPE_TOKENS = EnumSet.of(ETokenType.SIGNED, ETokenType.UNSIGNED,
			ETokenType.BOOL, ETokenType.CHAR, ETokenType.SHORT, ETokenType.INT, ETokenType.LONG, ETokenType.FLOAT,
			ETokenType.DOUBLE, ETokenType.VOID);

	/** The token types that are valid identifiers in which appear in names */
	private static final EnumSet<ETokenType> VALID_IDENTIFIERS = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.OPERATOR);

	/** Names that need to be handled in a special way */
	private static final Set<String> GENERIC_EXCEPTION_NAMES = CollectionUtils.asHashSet("NSException", "id");

	/** Constructor. */
	ObjectiveCLanguageFeatureParser() {
		// The same VALID_IDENTIFIERS set goes to the base class and to the variable use extractor,
		// so both treat IDENTIFIER and OPERATOR tokens as name parts.
		super(ELanguage.OBJECTIVE_C, VALID_IDENTIFIERS, PRIMITIVE_TYPE_TOKENS, ADDITIONAL_TYPE_TOKENS,
				ETokenType.SCOPE, ".", new CLikeVariableUseExtractor(EnumSet.of(ETokenType.DOT), VALID_IDENTIFIERS));
	}

	/** {@inheritDoc} */
	@Override
	public boolean isImport(ShallowEntity entity) {
		// The type is checked first, so only META entities reach the subtype comparison. A META
		// entity with a null subtype would throw here.
		if (entity.getType() == EShallowEntityType.META && entity.getSubtype().equals("@import")) {
			return true;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String getImportName(ShallowEntity entity) {
		// The texts of the entity's own start tokens between IMPORT and SEMICOLON are
		// concatenated. For example, "@import Foundation;" yields "Foundation".
		return TokenStreamTextUtils.concatTokenTexts(
				TokenStreamUtils.tokensBetween(entity.ownStartTokens(), ETokenType.IMPORT, ETokenType.SEMICOLON));
	}

	/** Returns whether the method is an Objective-C method (starting with "-" or "+"), not a C function. */
	public boolean isObjectiveCMethod(ShallowEntity method) {
		return method.getType() == EShallowEntityType.METHOD
				&& (TokenStreamUtils.startsWith(method.ownStartTokens(), ETokenType.MINUS)
						|| TokenStreamUtils.startsWith(method.ownStartTokens(), ETokenType.PLUS));
	}

	/**
	 * Returns whether the last entity of a case or default section exits the switch unconditionally (as in C++, see
	 * {@link CppLanguageFeatureParser#isUnconditionalSwitchExit(ShallowEntity, Set, boolean)}).
	 */
	public boolean isUnconditionalSwitchExit(ShallowEntity lastEntity, boolean isNestedSwitch) {
		return CppLanguageFeatureParser.isUnconditionalSwitchExit(lastEntity, Collections.emptySet(), isNestedSwitch);
	}

	/** Returns whether the given class name denotes a generic exception type. */
	public boolean isGenericExceptionClass(String className) {
		// The lookup is exact and case-sensitive, so "NSException" matches but "nsexception" does
		// not.
		return GENERIC_EXCEPTION_NAMES.contains(className);
	}
}
