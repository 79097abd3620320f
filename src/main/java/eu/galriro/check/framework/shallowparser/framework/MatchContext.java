package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * The immutable state of one attempt to match a rule: the position reached, the marked start, and
 * the node the rule has created, with its header and body bounds. Each recognizer passes a new
 * context to its successors, so trying another alternative needs no undo besides removing the
 * entities the failed alternative appended.
 *
 * @param parser
 *            the parser whose rules are applied
 * @param tokens
 *            all tokens of the file
 * @param offset
 *            the index of the next token to match
 * @param ruleStart
 *            the index where the rule started, which becomes the start of created nodes
 * @param markStart
 *            the index from which name resolvers count the matched tokens
 * @param node
 *            the node created by the rule and not yet ended, or null
 * @param headerEnd
 *            the index where the node's first body starts, or -1
 * @param bodyEnd
 *            the index where the node's last body ends, or -1
 * @param parent
 *            the entity that receives the rule's nodes as children, null at top level
 * @param siblings
 *            the list that receives the rule's nodes
 */
/* package */ record MatchContext(ShallowParserBase<?> parser, List<IToken> tokens, int offset, int ruleStart,
		int markStart, ShallowEntity node, int headerEnd, int bodyEnd, ShallowEntity parent,
		List<ShallowEntity> siblings) {

	/** Creates the context for a rule starting at the given index. */
	static MatchContext startRule(ShallowParserBase<?> parser, List<IToken> tokens, int offset, ShallowEntity parent,
			List<ShallowEntity> siblings) {
		return new MatchContext(parser, tokens, offset, offset, offset, null, -1, -1, parent, siblings);
	}

	/** Returns a context for a nested rule (a sub recognizer) starting at the current position. */
	MatchContext startSubRule() {
		if (node == null) {
			return startRule(parser, tokens, offset, parent, siblings);
		}
		return startRule(parser, tokens, offset, node, node.getMutableChildren());
	}

	/** Returns this context moved to the given index. */
	MatchContext withOffset(int newOffset) {
		return new MatchContext(parser, tokens, newOffset, ruleStart, markStart, node, headerEnd, bodyEnd, parent,
				siblings);
	}

	/** Returns this context with the start marked at the current position. */
	MatchContext withMarkedStart() {
		return new MatchContext(parser, tokens, offset, ruleStart, offset, node, headerEnd, bodyEnd, parent,
				siblings);
	}

	/** Returns this context with the given open node. */
	MatchContext withNode(ShallowEntity newNode) {
		return new MatchContext(parser, tokens, offset, ruleStart, markStart, newNode, -1, -1, parent, siblings);
	}

	/** Returns this context after a body of the open node was parsed up to the given index. */
	MatchContext withBody(int newOffset) {
		int newHeaderEnd = headerEnd;
		if (newHeaderEnd == -1) {
			newHeaderEnd = offset;
		}
		return new MatchContext(parser, tokens, newOffset, ruleStart, markStart, node, newHeaderEnd, newOffset,
				parent, siblings);
	}

	/** Returns whether all tokens have been consumed. */
	boolean atEnd() {
		return offset >= tokens.size();
	}

	/** Returns the current token; must not be called {@link #atEnd()}. */
	IToken currentToken() {
		return tokens.get(offset);
	}
}
