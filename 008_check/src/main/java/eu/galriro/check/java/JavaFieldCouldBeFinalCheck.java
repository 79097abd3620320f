/*
 * Flags private instance fields that are neither static nor final. It does so by giving the shared
 * C-like field usage base the Java feature parser, the XPath for candidate fields, the XPath for
 * the entities to scan, the message text and a test on token lists. The base drives the run and
 * calls analyzeTokens on the tokens of the selected entities.
 */
package eu.galriro.check.java;

import eu.galriro.check.clike.CLikeFieldUsageCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;

/** {@SolmeRio.Doc} */
@ACheck(name = "Field could be final (Java)", description = "Fields that can be made final, should be marked as such to avoid accidential assignment to them.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.JAVA, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION })
public class JavaFieldCouldBeFinalCheck extends CLikeFieldUsageCheckBase {

	/** Constructor */
	public JavaFieldCouldBeFinalCheck() {
		super(LanguageFeatureParser.JAVA);
	}

	/** {@inheritDoc} */
	@Override
	protected String getFieldSelectionXPath() {
		return "//ATTRIBUTE[subtype('attribute') and modifiers('private') and not(anymodifier('static', 'final'))]";
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(String fieldName) {
		return "Field '" + fieldName + "' could be made final.";
	}

	/** {@inheritDoc} */
	@Override
	protected String getProcessedEntitiesXPath() {
		// The METHOD part skips constructors and static initializers, while STATEMENT entities are
		// matched at any depth below the context.
		return "descendant::METHOD[not(subtype('constructor') or subtype('static initializer'))] | descendant::STATEMENT";
	}

	/** {@inheritDoc} */
	@Override
	protected boolean analyzeTokens(List<IToken> tokens, String fieldName, boolean isShadowed) {
		// Returns true when the list of writes that the Java parser returns for this field name is
		// not empty; isShadowed and the true flag are passed to the parser unchanged.
		return !languageFeatureParser.getVariableWritesFromTokens(tokens, fieldName, true, isShadowed).isEmpty();
	}

}
