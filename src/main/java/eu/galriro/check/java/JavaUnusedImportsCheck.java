package eu.galriro.check.java;

import eu.galriro.check.clike.UnusedImportsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Implements {@link UnusedImportsCheckBase} for Java.
 */
@Check(id = "cqse-java-unused-imports", languages = { ELanguage.JAVA }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class JavaUnusedImportsCheck extends UnusedImportsCheckBase {

	/** String consisting of one star character. */
	private static final String STAR = "*";

	/** Pattern to match @link annotations (see, link, linkplain, value, throws). */
	private static final Pattern COMMENT_LINK_PATTERN = Pattern.compile(
			"@(?:see|link|linkplain|throws|value)\\s+([^ \\t#}(\\n]+)?(?:[^ \\t}(\\n]*)(?:[(](.*?)[)])?",
			Pattern.DOTALL);

	/** Sanitize parameter types of javadoc parameters. */
	private static final Pattern JAVADOC_PARAMETER_TYPE_SANITIZER = Pattern.compile("[\\s*]|\\.\\.\\.");

	/** {@inheritDoc} */
	@Override
	protected boolean isImportStatement(ShallowEntity shallowEntity) {
		String subtype = shallowEntity.getSubtype();
		return subtype.equals("import") || subtype.equals("static import");
	}

	/** {@inheritDoc} */
	@Override
	protected String getSimpleNameFromImport(ShallowEntity importEntity) {
		List<IToken> includedTokens = importEntity.includedTokens();
		// The last token is the closing ';', so size-2 is the last name part: "import a.b.C;"
		// gives "C".
		String typeName = includedTokens.get(includedTokens.size() - 2).getText();

		if (!STAR.equals(typeName)) {
			return typeName;
		}

		// A wildcard import has no simple name to look for.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	protected void processComment(IToken token, ListMap<String, ShallowEntity> imports) {
		Matcher matcher = COMMENT_LINK_PATTERN.matcher(token.getText());
		while (matcher.find()) {
			// has linked class
			if (matcher.group(1) != null) {
				// Only the part before the first dot counts, so "Map.Entry" marks "Map" as used.
				Pair<String, String> split = StringUtils.splitAtFirst(matcher.group(1), ".");

				// '.' at the beginning leaves no type name to mark as used
				if (StringUtils.isEmpty(split.getFirst())) {
					continue;
				}

				// when at least one class was found, we mark as used
				useType(split.getFirst(), imports);
			}

			// has linked parameters (there may be no linked class, e.g. {@link ()})
			String parameterString = matcher.group(2);
			if (parameterString != null) {
				// A list such as "(String, int...)" is split into "String" and " int...", and each
				// is cleaned to a bare type name.
				String[] parameters = parameterString.split(",");
				for (String parameter : parameters) {
					useType(getParameterType(parameter), imports);
				}
			}
		}
	}

	/**
	 * Takes a string and extracts the type of a javadoc parameter by removing
	 * whitespace, star characters and varargs dots.
	 */
	private static String getParameterType(String parameterString) {
		// Removes the spaces, comment-continuation stars and varargs dots, so " * String..."
		// becomes "String".
		return JAVADOC_PARAMETER_TYPE_SANITIZER.matcher(parameterString).replaceAll("");
	}

	/** {@inheritDoc} */
	@Override
	protected String getFullyQualifiedNameFromImport(ShallowEntity importEntity) {

		// Keeps only identifiers, so "import static a.b.C.d;" gives "a.b.C.d" and "import a.b.*;"
		// gives "a.b".
		List<String> identifiers = CollectionUtils.filterAndMap(importEntity.includedTokens(),
				token -> token.getType() == ETokenType.IDENTIFIER, IToken::getText);
		return StringUtils.concat(identifiers, ".");
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity, ListMap<String, ShallowEntity> imports) {
		List<IToken> includedTokens = entity.includedTokens();

		for (int i = 0; i < includedTokens.size(); i++) {
			IToken token = includedTokens.get(i);

			if (token.getType() == ETokenType.IDENTIFIER) {
				// An identifier after a dot is a qualified or member name, so only non-static
				// imports under that name are removed; static imports with the same name stay.
				if (i > 0 && includedTokens.get(i - 1).getType() == ETokenType.DOT) {
					// Handle static access to a class

					// TODO: When we have a resolved fully qualified name for this identifier,
					// there should be no need for special handling of static accesses:
					// When there is a static import such as package.StaticImportSimpleName, we can
					// mark the import as used, when we have resolved
					// package.Type.StaticImportSimpleName identifiers: package.StaticImportSimpleName =
					// package.Type.StaticImportSimpleName.
					imports.getCollectionOrEmpty(token.getText())
							.removeIf(importEntity -> !importEntity.getSubtype().equals("static import"));

				} else {

					// Any unqualified identifier may name an imported type.
					useType(token.getText(), imports);
				}
			}
		}
	}

}
