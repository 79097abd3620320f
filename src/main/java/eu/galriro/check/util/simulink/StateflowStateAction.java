package eu.galriro.check.util.simulink;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * One action of a Stateflow state label: its declaration (the action types up to and including the colon, e.g.
 * <code>en, du:</code>; empty for actions before the first declaration) and the action code.
 */
public class StateflowStateAction {

	/** The declaration tokens. */
	private final List<IToken> declaration;

	/** The action code tokens. */
	private final List<IToken> actions;

	/** Constructor. */
	public StateflowStateAction(List<IToken> declaration, List<IToken> actions) {
		this.declaration = declaration;
		this.actions = actions;
	}

	/** Returns the declaration tokens. */
	public List<IToken> getDeclaration() {
		return declaration;
	}

	/** Returns the action code tokens. */
	public List<IToken> getActions() {
		return actions;
	}
}
