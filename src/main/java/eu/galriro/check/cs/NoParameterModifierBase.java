package eu.galriro.check.cs;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Locale;

/**
 * Base class of checks that report parameters declared with a modifier (such as <code>out</code>)
 * that should be avoided. The parameters are those in the first parenthesized list of each method's
 * start tokens; each modifier token there gets a finding.
 */
public abstract class NoParameterModifierBase extends CheckImplementationBase {

	/** The token type of the modifier. */
	private final ETokenType modifier;

	/** The modifier as written, for the finding message. */
	private final String modifierText;

	/** Constructor for a modifier written like its token type's name in lower case. */
	protected NoParameterModifierBase(ETokenType modifier) {
		this(modifier, modifier.name().toLowerCase(Locale.ROOT));
	}

	/** Constructor. */
	protected NoParameterModifierBase(ETokenType modifier, String modifierText) {
		this.modifier = modifier;
		this.modifierText = modifierText;
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		for (ShallowEntity method : ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD)) {
			for (IToken token : TokenStreamUtils.tokensBetweenWithNesting(method.ownStartTokens(), 0, ETokenType.LPAREN,
					ETokenType.RPAREN)) {
				if (token.getType() == modifier) {
					createFinding("Avoid using `" + modifierText + "` on parameters", token);
				}
			}
		}
	}
}
