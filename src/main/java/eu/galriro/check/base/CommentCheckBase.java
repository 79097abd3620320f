package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

/** Base class of checks that process the comments of a file one by one. */
public abstract class CommentCheckBase extends CheckImplementationBase {

	/** Processes one comment, which spans the given lines (1-based, inclusive). */
	protected abstract void processComment(IToken token, int startLine, int endLine) throws CheckException;

	/** Processes the comment tokens of the check's code view in file order. */
	@Override
	public void execute() throws CheckException {
		for (IToken token : context.getTokens(getCodeViewOption())) {
			if (token.getType().getTokenClass() == ETokenClass.COMMENT) {
				int lineBreaks = (int) token.getText().chars().filter(character -> character == '\n').count();
				processComment(token, token.getLineNumber(), token.getLineNumber() + lineBreaks);
			}
		}
	}
}
