package eu.galriro.check.abap;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Base class of checks on uses of ABAP system variables (<code>SY-...</code> or <code>SYST-...</code>). Each use
 * of a field named by {@link #getFieldsToCheck()} is passed to {@link #performSystemVariableCheck(IToken)}.
 */
public abstract class SystemVariablesCheckBase extends CheckImplementationBase {

	/** The subtypes of the statements that control the program flow by a condition. */
	private static final Set<String> CONTROL_STATEMENTS = Set.of("if", "elseif", "case", "while", "check");

	/** The statement each found use lies in. */
	private final Map<IToken, ShallowEntity> statementOfUse = new IdentityHashMap<>();

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		Set<String> variables = new HashSet<>();
		for (String field : getFieldsToCheck().split(",")) {
			if (!field.isBlank()) {
				variables.add("SY-" + field.trim().toUpperCase(Locale.ROOT));
				variables.add("SYST-" + field.trim().toUpperCase(Locale.ROOT));
			}
		}
		for (ShallowEntity entity : ShallowEntityTraversalUtils
				.listAllEntities(context.getAbstractSyntaxTree(getCodeViewOption()))) {
			for (IToken token : entity.ownStartTokens()) {
				if (token.getType().isIdentifier() && variables.contains(token.getText().toUpperCase(Locale.ROOT))) {
					statementOfUse.put(token, entity);
					performSystemVariableCheck(token);
				}
			}
		}
	}

	/** Returns whether the use of a system variable lies in the condition of a control statement (IF, WHILE, ...). */
	protected boolean isInControlStatement(IToken token) {
		ShallowEntity statement = statementOfUse.get(token);
		return statement != null && CONTROL_STATEMENTS.contains(statement.getSubtype());
	}

	/** Returns the comma-separated names of the fields of the SY structure to look for, e.g. "UNAME, SYSID". */
	protected abstract String getFieldsToCheck();

	/** Checks one use of a system variable. */
	protected abstract void performSystemVariableCheck(IToken token) throws CheckException;
}
