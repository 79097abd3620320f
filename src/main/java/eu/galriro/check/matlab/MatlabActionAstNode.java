package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A node of the tree that {@link MatlabActionParser} builds from MATLAB action code: its type, the tokens it covers
 * (in source order; a copy of the list given) and its children. Nodes are equal only to themselves.
 */
public class MatlabActionAstNode {

	/** The type. */
	private final EMatlabActionEntityType type;

	/** The tokens covered. */
	private final List<IToken> tokens;

	/** The children. */
	private final List<MatlabActionAstNode> children = new ArrayList<>();

	/** Constructor for a node without children. */
	public MatlabActionAstNode(EMatlabActionEntityType type, List<IToken> tokens) {
		this.type = type;
		this.tokens = new ArrayList<>(tokens);
	}

	/** Constructor for a node with the given tokens and children. */
	public MatlabActionAstNode(EMatlabActionEntityType type, List<IToken> tokens, List<MatlabActionAstNode> children) {
		this(type, tokens);
		this.children.addAll(children);
	}

	/** Constructor for a node with the given children and tokens. */
	public MatlabActionAstNode(EMatlabActionEntityType type, Collection<MatlabActionAstNode> children,
			List<IToken> tokens) {
		this(type, tokens);
		this.children.addAll(children);
	}

	/** Returns the type. */
	public EMatlabActionEntityType getType() {
		return type;
	}

	/** Returns the tokens covered, in source order. */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns the children. */
	public List<MatlabActionAstNode> getChildren() {
		return children;
	}

	/** Appends a child. */
	public void addChild(MatlabActionAstNode child) {
		children.add(child);
	}

	/** Appends the given children. */
	public void addChildren(List<MatlabActionAstNode> newChildren) {
		children.addAll(newChildren);
	}

	/** Appends a token. */
	public void addToken(IToken token) {
		tokens.add(token);
	}
}
