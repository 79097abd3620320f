package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.variable.CLikeVariableUseExtractor;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** {@link ILanguageFeatureParser} for C#. Imports are <code>using</code> directives. */
public class CsLanguageFeatureParser extends CLikeLanguageFeatureParserBase {

	/** Token types that may be the name of a variable or method. */
	private static final EnumSet<ETokenType> VALID_IDENTIFIERS = EnumSet.of(ETokenType.IDENTIFIER);

	/** Token types of the built-in types. */
	private static final EnumSet<ETokenType> PRIMITIVE_TYPE_TOKENS = EnumSet.of(ETokenType.BOOL, ETokenType.BYTE,
			ETokenType.SBYTE, ETokenType.CHAR, ETokenType.DECIMAL, ETokenType.DOUBLE, ETokenType.FLOAT, ETokenType.INT,
			ETokenType.UINT, ETokenType.LONG, ETokenType.ULONG, ETokenType.OBJECT, ETokenType.SHORT,
			ETokenType.USHORT, ETokenType.STRING, ETokenType.VOID);

	/** Further token types that denote a type. */
	private static final EnumSet<ETokenType> ADDITIONAL_TYPE_TOKENS = EnumSet.of(ETokenType.VAR, ETokenType.DYNAMIC);

	/** Names of the exception thrown on a null dereference. */
	private static final Set<String> NULL_POINTER_EXCEPTION_NAMES = Set.of("NullReferenceException",
			"System.NullReferenceException");

	/** Constructor. */
	public CsLanguageFeatureParser() {
		super(ELanguage.CS, VALID_IDENTIFIERS, PRIMITIVE_TYPE_TOKENS, ADDITIONAL_TYPE_TOKENS, ETokenType.DOT, ".",
				new CLikeVariableUseExtractor(EnumSet.of(ETokenType.DOT), VALID_IDENTIFIERS));
	}

	/** {@inheritDoc} */
	@Override
	public boolean isImport(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META && "using".equals(entity.getSubtype());
	}

	/** {@inheritDoc} */
	@Override
	public String getImportName(ShallowEntity entity) {
		CCSMAssert.isTrue(isImport(entity), "entity must be a using directive");
		return entity.getName();
	}

	/** Returns whether the class name denotes the exception thrown on a null dereference. */
	public boolean isNullPointerExceptionClass(String className) {
		return NULL_POINTER_EXCEPTION_NAMES.contains(className);
	}
}
