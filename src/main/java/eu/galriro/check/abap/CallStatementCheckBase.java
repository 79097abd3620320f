package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Base class of checks on ABAP <code>CALL</code> statements. Subclasses choose the statements by the type of their
 * second token (e.g. {@link ETokenType#FUNCTION} for <code>CALL FUNCTION</code>) and process each chosen statement.
 */
public abstract class CallStatementCheckBase extends EntityCheckBase {

	/** The CALL statement being processed. */
	private ShallowEntity callStatement;

	/** The tokens of the CALL statement being processed, starting with CALL. */
	private UnmodifiableList<IToken> callStatementTokens;

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[subtype('call')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		if (tokens.size() < 2 || !isTargetedCallStatement(tokens.get(1).getType())) {
			return;
		}
		callStatement = entity;
		callStatementTokens = tokens;
		processCallStatement();
	}

	/** Returns the CALL statement being processed. */
	protected ShallowEntity getCallStatement() {
		return callStatement;
	}

	/** Returns the tokens of the CALL statement being processed, starting with CALL. */
	protected UnmodifiableList<IToken> getCallStatmentTokens() {
		return callStatementTokens;
	}

	/** Returns whether a CALL statement whose second token has the given type is processed. */
	protected abstract boolean isTargetedCallStatement(ETokenType typeOfsecondToken);

	/** Processes the current CALL statement ({@link #getCallStatement()}). */
	protected abstract void processCallStatement() throws CheckException;
}
