package com.melnevo.index.dataflow.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Base of the control-flow heuristics' rule for method entities; each language extracts the tokens of a method's
 * parameter list in its own way.
 */
public abstract class MethodRuleBase {

	/** Returns the tokens between the parentheses of the method's parameter list (empty if it has none). */
	protected abstract List<IToken> extractParameterListTokens(ShallowEntity methodEntity);
}
