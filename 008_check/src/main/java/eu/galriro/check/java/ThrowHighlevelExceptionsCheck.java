/*
 * Reports methods that declare Throwable, Error or RuntimeException after the throws keyword. Each
 * method entity selected by the base class reaches processEntity. That method looks for the throws
 * keyword in the method's own header tokens and compares the name right after it with the
 * forbidden set.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** {@SolmeRio.Doc} */
@ACheck(name = "Don't throw Throwable, Error or RuntimeException", description = "The exceptions java.lang.Throwable, java.lang.Error, java.lang.RuntimeException may not be thrown by methods. "
		+ "Appropriate Subclasses should be used instead.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.RED, languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ThrowHighlevelExceptionsCheck extends EntityCheckBase {

	/** Exceptions that must not be thrown */
	private static final Set<String> FORBIDDEN_EXCEPTIONS = CollectionUtils
			.asHashSet("Throwable", "Error", "RuntimeException");

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//METHOD";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// A negative position means the header has no throws keyword, so the bounds test below
		// skips the method.
		int throwsPosition = TokenStreamUtils
				.find(tokens, ETokenType.THROWS);

		if (throwsPosition >= 0 && throwsPosition < tokens.size()) {
			// Only the single token after throws is compared. For "void f() throws Error,
			// IOException" it is "Error" and a finding is raised. For "throws IOException, Error"
			// it is "IOException" and nothing is reported.
			String exception = tokens.get(throwsPosition + 1).getText();
			if (FORBIDDEN_EXCEPTIONS.contains(exception)) {
				createFinding("Method " + entity.getName()
						+ " must not throw exceptions of type '" + exception
						+ "'.", tokens.get(throwsPosition), tokens
						.get(throwsPosition + 1));
			}
		}
	}

}
