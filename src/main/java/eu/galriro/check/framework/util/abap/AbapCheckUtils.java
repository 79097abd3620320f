package eu.galriro.check.framework.util.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;

import java.util.Locale;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for the ABAP checks: literals, the scopes of entities of the ABAP shallow parser and variable names. */
public final class AbapCheckUtils {

	/** Hidden constructor. */
	private AbapCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the text of a character literal (<code>'abc'</code>) without its quotes, with doubled quotes standing
	 * for one; null if the token is no character literal (e.g. a variable).
	 */
	public static @Nullable String getUnquotedTextForCharcterLiteral(IToken token) {
		String text = token.getText();
		if (token.getType() != ETokenType.CHARACTER_LITERAL || text.length() < 2 || !text.endsWith("'")) {
			return null;
		}
		return text.substring(1, text.length() - 1).replace("''", "'");
	}

	/** Returns whether the entity is at the top level of its file (a global declaration). */
	public static boolean isEntityWithinGlobalScope(ShallowEntity entity) {
		return entity.getParent() == null;
	}

	/**
	 * Returns whether the entity is directly within a processing block (method implementation, form, function
	 * module or module), where local declarations belong.
	 */
	public static boolean isEntityWithinLocalValidScope(ShallowEntity entity) {
		return entity.getParent() != null && entity.getParent().getType() == EShallowEntityType.METHOD;
	}

	/** Returns whether the entity is directly within a class or interface. */
	public static boolean isEntityWithinClassScope(ShallowEntity entity) {
		return entity.getParent() != null && entity.getParent().getType() == EShallowEntityType.TYPE;
	}

	/** Returns whether the entity is an inline declaration such as <code>DATA(x) = ...</code>. */
	public static boolean isInlineDataDeclaration(ShallowEntity entity) {
		return TokenStreamUtils.startsWith(entity.ownStartTokens(), ETokenType.DATA, ETokenType.LPAREN);
	}

	/**
	 * Returns the name of a variable as the type tracking stores it: in lower case (ABAP names ignore case) and
	 * without the escape character <code>!</code>.
	 */
	public static String normalizeVariableName(String name) {
		String normalized = name.toLowerCase(Locale.ROOT);
		if (normalized.startsWith("!")) {
			return normalized.substring(1);
		}
		return normalized;
	}

	/** Returns whether the name is a variable visible at the entity according to the type resolution. */
	public static boolean isVariable(String name, ShallowEntity entity, @Nullable ITypeResolution typeResolution) {
		return typeResolution != null
				&& typeResolution.getTypeLookup(entity).getTypeInfo(normalizeVariableName(name)) != null;
	}
}
