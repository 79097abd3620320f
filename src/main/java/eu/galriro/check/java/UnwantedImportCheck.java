package eu.galriro.check.java;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.ACheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Checks for imports of packages or classes that were marked as unwanted. */
@ACheck(name = "Java Unwanted Imports", description = "Creates a finding for unwanted imports.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.JAVA }, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class UnwantedImportCheck extends ImportCheckBase {

	/** Token types which can be part of an import declaration. */
	private static final EnumSet<ETokenType> IMPORTED_ENTITY_TOKEN_TYPES = EnumSet.of(ETokenType.IDENTIFIER,
			ETokenType.DOT, ETokenType.MULT);

	/** Regular expressions for unwanted imports. */
	@ACheckOption(name = "Java Unwanted Imports: Patterns", description = "Regular expression denoting packages or classes that should not be imported.")
	private Set<String> unwantedImports = new HashSet<>(CollectionUtils.asHashSet("com\\.sun\\..*", "sun\\.misc\\..*"));

	/** Unwanted imports are compiled to Patterns in this list. */
	private List<Pattern> unwantedImportPatterns = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public void initialize() throws CheckException {
		// Base class initialization runs before the patterns are compiled.
		super.initialize();

		// Each option value is compiled once here. An invalid regex throws PatternSyntaxException
		// during initialization, not while imports are checked.
		for (String pattern : unwantedImports) {
			unwantedImportPatterns.add(Pattern.compile(pattern));
		}
	}

	/** Creates a finding if entity's name matches an unwanted import pattern. */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Tokens are joined without separators. Only identifiers, dots and '*' are kept, so
		// "import com.sun.foo.*;" yields "com.sun.foo.*" and the semicolon is dropped.
		String importedEntity = TokenStreamTextUtils.concatTokenTexts(getImportRelevantTokens(entity));
		// No break follows a match, so an import matching two patterns is reported twice.
		for (Pattern pattern : unwantedImportPatterns) {
			// matches() requires the whole text to match. The default "com\\.sun\\..*" matches
			// "com.sun.net.Foo" but not "org.com.sun.Foo".
			if (pattern.matcher(importedEntity).matches()) {
				createFinding(
						new StringBuilder().append("Unwanted import of ").append(importedEntity).toString(),
						entity);
			}
		}
	}

	/** Returns tokens directly relevant to the entity's import. */
	private static List<IToken> getImportRelevantTokens(ShallowEntity entity) {
		// The filter keeps the tokens in source order, which the concatenation relies on.
		return CollectionUtils.filter(entity.includedTokens(),
				token -> IMPORTED_ENTITY_TOKEN_TYPES.contains(token.getType()));
	}
}
