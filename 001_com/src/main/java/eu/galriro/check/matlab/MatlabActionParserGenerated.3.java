package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java_cup.runtime.lr_parser;

/**
 * Parser for a small MATLAB-like action language. The reduction code below builds a tree of
 * MatlabActionAstNode values, and each node keeps the flat list of tokens it covers.
 */
public class MatlabActionParserGenerated extends lr_parser {

	/**
	 * Holds the reduction actions. Each case handles one grammar rule: it reads the values of that
	 * rule's right-hand side from the parse stack and returns a Symbol for its left-hand side.
	 */
	class CUP$MatlabActionParserGenerated$actions {
		/**
		 * Used only to reach the symbol factory that wraps every reduction result.
		 */
		private final MatlabActionParserGenerated parser;

		/**
		 * Binds the actions to the parser whose symbol factory they use.
		 */
		CUP$MatlabActionParserGenerated$actions(
				MatlabActionParserGenerated parser) {
			this.parser = parser;
		}

		/**
		 * Runs the action for rule number actNum. The rule's right-hand side sits on top of the
		 * stack, and top is the index of its last symbol, so a rule with n symbols finds its first
		 * one at elementAt(top - n + 1). This method only reads the stack; it never pops it.
		 * Symbol values are cast without checks, so a scanner or rule that puts the wrong value
		 * type on the stack fails here with a ClassCastException.
		 */
		public final java_cup.runtime.Symbol CUP$MatlabActionParserGenerated$do_action_part00000000(int actNum,
				lr_parser lrParser, Stack stack,
				int top) throws Exception {
			// The case numbers must match the rule numbers in the parse tables. Renumbering a case
			// without changing the tables runs the wrong action on a reduction.
			switch (actNum) {
			// Statements is built from a StatementList. A list with one element is returned bare,
			// so the root may be any statement node and need not be STATEMENT_LIST.
			case 0:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right = ((java_cup.runtime.Symbol) stack.peek()).right;
				List<MatlabActionAstNode> sl = (List<MatlabActionAstNode>) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				// The tokens of all statements are collected in order, but they are only used when
				// a wrapper node is built below.
				List<IToken> token = new ArrayList<>();
				for (MatlabActionAstNode node : sl) {
					token.addAll(node.getTokens());
				}
				// The list is never empty here, because the only list-building rules start with
				// one element and then only append. So the else branch always wraps two or more
				// statements.
				if (sl.size() == 1) {
					RESULT = sl.get(0);
				} else {
					RESULT = new MatlabActionAstNode(
							EMatlabActionEntityType.STATEMENT_LIST, token, sl);
				}

				// In newSymbol the number is the nonterminal index from the parse tables, here the
				// one for Statements. The two Symbols give the span, from the first to the last
				// right-hand side symbol. A one-symbol rule passes the same Symbol twice.
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Statements", 0,
								((java_cup.runtime.Symbol) stack.peek()),
								((java_cup.runtime.Symbol) stack.peek()),
								RESULT);
				return result;
			}
			// Accept rule: the start symbol's value sits one below the top of the stack, and the
			// top symbol ends the input. The start value is passed through unchanged.
			case 1:
			{
				Object RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode start_val = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				RESULT = start_val;
				// The span runs from the start symbol to the final symbol, so the result covers
				// the whole input.
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("$START", 0,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 1)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				(lrParser).done_parsing();
				return result;
			}
			// Left-recursive list growth: StatementList followed by Statement. The list from the
			// left operand is extended in place and returned, not copied, so its identity carries
			// through the whole chain of reductions.
			case 2:
			{
				List<MatlabActionAstNode> RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				List<MatlabActionAstNode> sl = (List<MatlabActionAstNode>) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right1 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode s = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				// End-of-line comments are dropped from the list. This only affects statements
				// appended here; the first statement of a list comes through the single-element
				// rule and is kept whatever its type.
				if (!EMatlabActionEntityType.END_OF_LINE_COMMENT
						.equals(s.getType())) {
					sl.add(s);
				}
				RESULT = sl;
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("StatementList", 1,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 1)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Starts a StatementList with exactly one statement. The list is mutable because the
			// append rule adds to it later.
			case 3:
			{
				List<MatlabActionAstNode> RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode s = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<MatlabActionAstNode> list = new ArrayList<>();
				list.add(s);
				RESULT = list;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("StatementList", 1,
								((java_cup.runtime.Symbol) stack.peek()),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Statements ending in a separator. The STATEMENT node's tokens include the
			// separator's tokens, but its only child is the inner node. The separator node is
			// dropped from the tree, so a walker finds the separator only in the token list.
			case 4:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode decl = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right1 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode sep = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				// Token order is the inner node's tokens, then the separator's. For example, "int
				// a;" gives the tokens of the declaration followed by ";".
				List<IToken> token = new ArrayList<>();
				token.addAll(decl.getTokens());
				token.addAll(sep.getTokens());

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.STATEMENT, token);
				node.addChild(decl);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Statement", 2,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 1)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Same shape as the declaration form, wrapping an Assignment.
			case 5:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode ass = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right1 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode sep = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ass.getTokens());
				token.addAll(sep.getTokens());

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.STATEMENT, token);
				node.addChild(ass);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Statement", 2,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 1)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Same shape, wrapping a bare Expression.
			case 6:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode e = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right1 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode sep = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(e.getTokens());
				token.addAll(sep.getTokens());

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.STATEMENT, token);
				node.addChild(e);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Statement", 2,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 1)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Same shape, wrapping a ConditionalStatement.
			case 7:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode cs = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right1 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode sep = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(cs.getTokens());
				token.addAll(sep.getTokens());

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.STATEMENT, token);
				node.addChild(cs);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Statement", 2,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 1)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Same shape, wrapping a LoopStatement.
			case 8:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode ls = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right1 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode sep = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ls.getTokens());
				token.addAll(sep.getTokens());

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.STATEMENT, token);
				node.addChild(ls);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Statement", 2,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 1)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Same shape, wrapping a SwitchStatement.
			case 9:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode swst = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right1 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode sep = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(swst.getTokens());
				token.addAll(sep.getTokens());

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.STATEMENT, token);
				node.addChild(swst);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Statement", 2,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 1)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A comment statement. Both right-hand side values are read but neither goes into the
			// node.
			case 10:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object value = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right1 = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object value1 = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				// The comment node has no tokens and no children, so it adds nothing to any
				// parent's token list. Its type is what lets the append rule skip it.
				RESULT = new MatlabActionAstNode(EMatlabActionEntityType.END_OF_LINE_COMMENT, new ArrayList<>());

				// The Symbol span still covers both right-hand side symbols, even though the
				// node's own token list is empty.
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Statement", 2,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 1)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Two separators in a row collapse into one TERMINATOR whose tokens are both
			// separators' tokens, left first. Nested runs of separators flatten this way into a
			// single list.
			case 11:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode sep1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right1 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode sep2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				// Only the tokens are merged; no child nodes are kept from either separator.
				List<IToken> token = new ArrayList<>();
				token.addAll(sep1.getTokens());
				token.addAll(sep2.getTokens());

				RESULT = new MatlabActionAstNode(
						EMatlabActionEntityType.TERMINATOR, token);
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Separator", 3,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 1)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A single-token separator. The stack value must be an IToken, because the scanner's
			// Symbol value is cast directly.
			case 12:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object sem = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.add((IToken) sem);

				RESULT = new MatlabActionAstNode(EMatlabActionEntityType.TERMINATOR, token);
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Separator", 3,
								((java_cup.runtime.Symbol) stack.peek()),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Same as the single-token rule above, for the other terminator token. Both produce a
			// TERMINATOR with one token, so the node type does not show which token it was.
			case 13:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object eol = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.add((IToken) eol);

				RESULT = new MatlabActionAstNode(EMatlabActionEntityType.TERMINATOR, token);
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Separator", 3,
								((java_cup.runtime.Symbol) stack.peek()),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A typed declaration without initializer. The type token comes first in the token
			// list, followed by the variable's tokens.
			case 14:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object type = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right1 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode var = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.add((IToken) type);
				token.addAll(var.getTokens());

				// The typed-variable node takes over the children of the variable node, not the
				// variable node itself, so the variable node is not part of the tree.
				MatlabActionAstNode variableWithType = new MatlabActionAstNode(
						EMatlabActionEntityType.VARIABLE_WITH_TYPE, token);
				variableWithType.addChildren(var.getChildren());

				// DECLARATION is built from the same token list instance as the typed variable
				// above, and its single child is that typed variable.
				MatlabActionAstNode declaration = new MatlabActionAstNode(
						EMatlabActionEntityType.DECLARATION, token);
				declaration.addChild(variableWithType);
				RESULT = declaration;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Declaration", 5,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 1)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A plain assignment: the variable, the assignment token, then the expression. The
			// assignment token appears only in the token list; it has no node.
			case 15:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode var = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object eq = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode e = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(var.getTokens());
				token.add((IToken) eq);
				token.addAll(e.getTokens());

				// Children are always exactly [target, value], in that order.
				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.ASSIGNMENT, token);
				node.addChild(var);
				node.addChild(e);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Assignment", 4,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A typed assignment: a type token, the variable, the assignment token, then the
			// expression. It is reported as an ASSIGNMENT, not a DECLARATION.
			case 16:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).right;
				Object type = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 3)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode var = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object eq = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left3 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right3 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode e = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				// The typed variable is built from the type and variable tokens only; the
				// assignment token and the value are added to the same list afterwards.
				List<IToken> token = new ArrayList<>();
				token.add((IToken) type);
				token.addAll(var.getTokens());

				MatlabActionAstNode variableWithType = new MatlabActionAstNode(
						EMatlabActionEntityType.VARIABLE_WITH_TYPE, token);

				token.add((IToken) eq);
				token.addAll(e.getTokens());

				// Children are [typed variable, value], matching the two-child shape of the plain
				// assignment.
				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.ASSIGNMENT, token);
				node.addChild(variableWithType);
				node.addChild(e);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Assignment", 4,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 3)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Parentheses become a PARENTHESIS node around one child. The parenthesis tokens stay
			// in the token list, so a node's tokens still reproduce the source order.
			case 17:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				Object lp = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode e = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object rp = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.add((IToken) lp);
				token.addAll(e.getTokens());
				token.add((IToken) rp);

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.PARENTHESIS, token);
				node.addChild(e);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Expression", 6,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Cases 18 to 22 build identical BOOL_OPERATION nodes. Which operator was used is kept
			// only as a token. For "a op b" the operator sits at index size of a's tokens: with a
			// = [x] it is at index 1.
			case 18:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode bex1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object op = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode bex2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				// The tokens are left operand, operator, right operand, which keeps the source
				// order.
				List<IToken> token = new ArrayList<>();
				token.addAll(bex1.getTokens());
				token.add((IToken) op);
				token.addAll(bex2.getTokens());

				// Children are always [left, right], with no operator node between them.
				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.BOOL_OPERATION, token);
				node.addChild(bex1);
				node.addChild(bex2);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Expression", 6,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Same node shape as the previous rule, for another binary boolean operator.
			case 19:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode bex1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object op = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode bex2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(bex1.getTokens());
				token.add((IToken) op);
				token.addAll(bex2.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.BOOL_OPERATION, token);
				node.addChild(bex1);
				node.addChild(bex2);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Expression", 6,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Same node shape, for another binary boolean operator.
			case 20:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode bex1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object op = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode bex2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(bex1.getTokens());
				token.add((IToken) op);
				token.addAll(bex2.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.BOOL_OPERATION, token);
				node.addChild(bex1);
				node.addChild(bex2);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Expression", 6,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Same node shape, for another binary boolean operator.
			case 21:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode bex1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object op = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode bex2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(bex1.getTokens());
				token.add((IToken) op);
				token.addAll(bex2.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.BOOL_OPERATION, token);
				node.addChild(bex1);
				node.addChild(bex2);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Expression", 6,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Same node shape. The variable name is the only hint of which operator this rule
			// matches.
			case 22:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode bex1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object xor = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode bex2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(bex1.getTokens());
				token.add((IToken) xor);
				token.addAll(bex2.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.BOOL_OPERATION, token);
				node.addChild(bex1);
				node.addChild(bex2);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Expression", 6,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A prefix boolean operator is also typed BOOL_OPERATION. It can be told apart from
			// the binary forms only by having one child instead of two, with the operator as token
			// 0.
			case 23:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object not = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right1 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode bex = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.add((IToken) not);
				token.addAll(bex.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.BOOL_OPERATION, token);
				node.addChild(bex);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Expression", 6,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 1)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A comparison is passed through unchanged as an Expression, so an Expression value
			// may be a COMPARISON node.
			case 24:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode comp = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;
				RESULT = comp;
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Expression", 6,
								((java_cup.runtime.Symbol) stack.peek()),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Binary addition. Its children are [left, right] and the operator token sits between
			// their tokens.
			case 25:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode ex1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object plus = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode ex2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ex1.getTokens());
				token.add((IToken) plus);
				token.addAll(ex2.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.ADDITION, token);
				node.addChild(ex1);
				node.addChild(ex2);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Expression", 6,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Binary subtraction. It has the same two-child shape as addition but a distinct node
			// type.
			case 26:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode ex1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object minus = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode ex2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ex1.getTokens());
				token.add((IToken) minus);
				token.addAll(ex2.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.SUBTRACTION, token);
				node.addChild(ex1);
				node.addChild(ex2);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Expression", 6,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Prefix minus gives UNARY_OPERATION with one child. The minus token comes first in
			// the token list.
			case 27:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object minus = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right1 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode ex = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.add((IToken) minus);
				token.addAll(ex.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.UNARY_OPERATION, token);
				node.addChild(ex);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Expression", 6,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 1)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Cases 28 and 29 both give MULTIPLICATION, so the operator token is the only way to
			// tell the two multiplication forms apart.
			case 28:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode ex1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object mult = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode ex2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ex1.getTokens());
				token.add((IToken) mult);
				token.addAll(ex2.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.MULTIPLICATION, token);
				node.addChild(ex1);
				node.addChild(ex2);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Expression", 6,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Second multiplication form. It has the same node type and children as the previous
			// rule.
			case 29:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode ex1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object mult = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode ex2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ex1.getTokens());
				token.add((IToken) mult);
				token.addAll(ex2.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.MULTIPLICATION, token);
				node.addChild(ex1);
				node.addChild(ex2);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Expression", 6,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Cases 30 to 32 all give DIVISION. Only the token between the operands tells them
			// apart.
			case 30:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode ex1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object div = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode ex2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ex1.getTokens());
				token.add((IToken) div);
				token.addAll(ex2.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.DIVISION, token);
				node.addChild(ex1);
				node.addChild(ex2);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Expression", 6,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Second division form, with the same DIVISION shape.
			case 31:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode ex1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object div = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode ex2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ex1.getTokens());
				token.add((IToken) div);
				token.addAll(ex2.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.DIVISION, token);
				node.addChild(ex1);
				node.addChild(ex2);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Expression", 6,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Third division form, with the same DIVISION shape.
			case 32:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode ex1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object div = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode ex2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ex1.getTokens());
				token.add((IToken) div);
				token.addAll(ex2.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.DIVISION, token);
				node.addChild(ex1);
				node.addChild(ex2);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Expression", 6,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// The modulo operator gives MODULO with children [left, right].
			case 33:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode ex1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object mod = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode ex2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ex1.getTokens());
				token.add((IToken) mod);
				token.addAll(ex2.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.MODULO, token);
				node.addChild(ex1);
				node.addChild(ex2);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Expression", 6,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// The power operator gives POWER with children [base, exponent], in source order.
			case 34:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode ex1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object power = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode ex2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ex1.getTokens());
				token.add((IToken) power);
				token.addAll(ex2.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.POWER, token);
				node.addChild(ex1);
				node.addChild(ex2);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Expression", 6,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A Variable is passed through as an Expression. It may be a VARIABLE or a FUNCTION
			// node, because both reach the Variable nonterminal.
			case 35:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode var = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;
				RESULT = var;
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Expression", 6,
								((java_cup.runtime.Symbol) stack.peek()),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// An Array is passed through as an Expression. The node may be ARRAY,
			// MATRIX_MULTIPLICATION or TRANSPOSITION.
			case 36:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode arr = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;
				RESULT = arr;
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Expression", 6,
								((java_cup.runtime.Symbol) stack.peek()),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A Literal is passed through as an Expression without being wrapped.
			case 37:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode lit = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;
				RESULT = lit;
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Expression", 6,
								((java_cup.runtime.Symbol) stack.peek()),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Cases 38 to 44 all give COMPARISON nodes with children [left, right]. The relation,
			// for example equal or less than, is kept only as the middle token.
			case 38:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode ex1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object eq = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode ex2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ex1.getTokens());
				token.add((IToken) eq);
				token.addAll(ex2.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.COMPARISON, token);
				node.addChild(ex1);
				node.addChild(ex2);
				RESULT = node;

				// Comparison has its own nonterminal index, which differs from Expression's, even
				// though the resulting node is used as an expression.
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Comparison", 16,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A second equality-like comparison form. It has the same shape, and only the token
			// tells it apart.
			case 39:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode ex1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object eq = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode ex2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ex1.getTokens());
				token.add((IToken) eq);
				token.addAll(ex2.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.COMPARISON, token);
				node.addChild(ex1);
				node.addChild(ex2);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Comparison", 16,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A not-equal comparison, with the same COMPARISON shape.
			case 40:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode ex1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object noteq = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode ex2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ex1.getTokens());
				token.add((IToken) noteq);
				token.addAll(ex2.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.COMPARISON, token);
				node.addChild(ex1);
				node.addChild(ex2);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Comparison", 16,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A less-or-equal comparison, with the same COMPARISON shape.
			case 41:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode ex1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object lteq = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode ex2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ex1.getTokens());
				token.add((IToken) lteq);
				token.addAll(ex2.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.COMPARISON, token);
				node.addChild(ex1);
				node.addChild(ex2);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Comparison", 16,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A greater-or-equal comparison, with the same COMPARISON shape.
			case 42:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode ex1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object gteq = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode ex2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ex1.getTokens());
				token.add((IToken) gteq);
				token.addAll(ex2.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.COMPARISON, token);
				node.addChild(ex1);
				node.addChild(ex2);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Comparison", 16,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A greater-than comparison, with the same COMPARISON shape.
			case 43:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode ex1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object gt = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode ex2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ex1.getTokens());
				token.add((IToken) gt);
				token.addAll(ex2.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.COMPARISON, token);
				node.addChild(ex1);
				node.addChild(ex2);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Comparison", 16,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A less-than comparison, with the same COMPARISON shape.
			case 44:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode ex1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object lt = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode ex2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ex1.getTokens());
				token.add((IToken) lt);
				token.addAll(ex2.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.COMPARISON, token);
				node.addChild(ex1);
				node.addChild(ex2);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Comparison", 16,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Cases 45 to 50 each wrap one scanner token in a childless literal node. The node
			// type is the only place the literal kind is stored.
			case 45:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object l = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;
				// The value must be an IToken; the scanner's Symbol value is cast without a check.
				List<IToken> token = new ArrayList<>();
				token.add((IToken) l);
				RESULT = new MatlabActionAstNode(EMatlabActionEntityType.INTEGER_LITERAL, token);
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Literal", 20,
								((java_cup.runtime.Symbol) stack.peek()),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A boolean literal: one token, no children.
			case 46:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object l = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;
				List<IToken> token = new ArrayList<>();
				token.add((IToken) l);
				RESULT = new MatlabActionAstNode(EMatlabActionEntityType.BOOLEAN_LITERAL, token);
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Literal", 20,
								((java_cup.runtime.Symbol) stack.peek()),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A string literal: one token, no children.
			case 47:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object l = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;
				List<IToken> token = new ArrayList<>();
				token.add((IToken) l);
				RESULT = new MatlabActionAstNode(EMatlabActionEntityType.STRING_LITERAL, token);
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Literal", 20,
								((java_cup.runtime.Symbol) stack.peek()),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A floating-point literal: one token, no children.
			case 48:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object l = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;
				List<IToken> token = new ArrayList<>();
				token.add((IToken) l);
				RESULT = new MatlabActionAstNode(EMatlabActionEntityType.FLOATING_POINT_LITERAL, token);
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Literal", 20,
								((java_cup.runtime.Symbol) stack.peek()),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A time literal: one token, no children.
			case 49:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object l = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;
				List<IToken> token = new ArrayList<>();
				token.add((IToken) l);
				RESULT = new MatlabActionAstNode(EMatlabActionEntityType.TIME_LITERAL, token);
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Literal", 20,
								((java_cup.runtime.Symbol) stack.peek()),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// An empty literal keeps its token, so the node always has exactly one token even
			// though it stands for an empty value.
			case 50:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object empty = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;
				List<IToken> token = new ArrayList<>();
				token.add((IToken) empty);
				RESULT = new MatlabActionAstNode(EMatlabActionEntityType.EMPTY, token);
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Literal", 20,
								((java_cup.runtime.Symbol) stack.peek()),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A chained identifier becomes a fresh VARIABLE node that copies only the tokens. The
			// chained node is left out of the tree, and the new node has no children.
			case 51:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode id = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				// The copy keeps the dotted tokens, so "a.b" gives tokens [a, ., b] on a single
				// childless node.
				List<IToken> token = new ArrayList<>();
				token.addAll(id.getTokens());

				RESULT = new MatlabActionAstNode(
						EMatlabActionEntityType.VARIABLE, token);
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Variable", 17,
								((java_cup.runtime.Symbol) stack.peek()),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A function call also counts as a Variable, so code that reads a Variable value must
			// check for the FUNCTION type.
			case 52:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode f = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;
				RESULT = f;
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Variable", 17,
								((java_cup.runtime.Symbol) stack.peek()),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// The trailing token is appended in place to the existing identifier node, which is
			// then returned. No new node is created, so every holder of that node sees the extra
			// token.
			case 53:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode id = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right1 = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object xor = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;
				id.addToken((IToken) xor);
				RESULT = id;
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Variable", 17,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 1)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Dotted names are flattened: each step appends a dot and a name token to a new
			// VARIABLE node with no children. For "a.b.c", the first step gives [a, ., b] and the
			// second gives [a, ., b, ., c].
			case 54:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode cid = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object dot = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object id = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				// Only the tokens of the left part are copied; its node is not kept as a child.
				List<IToken> token = new ArrayList<>();
				token.addAll(cid.getTokens());
				token.add((IToken) dot);
				token.add((IToken) id);

				RESULT = new MatlabActionAstNode(
						EMatlabActionEntityType.VARIABLE, token);
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("ChainedIdentifier", 23,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// The base of a chained identifier is a single identifier token wrapped as a childless
			// VARIABLE.
			case 55:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object id = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.add((IToken) id);

				RESULT = new MatlabActionAstNode(
						EMatlabActionEntityType.VARIABLE, token);
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("ChainedIdentifier", 23,
								((java_cup.runtime.Symbol) stack.peek()),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A call on a chained name with arguments. The name is present only in the tokens; the
			// children are the argument expressions themselves.
			case 56:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).right;
				MatlabActionAstNode id = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 3)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				Object lp = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode args = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left3 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right3 = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object rp = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				// The tokens run name, "(", argument tokens, ")". For "f(x, 1)" that gives [f, (,
				// x, ,, 1, )].
				List<IToken> token = new ArrayList<>();
				token.addAll(id.getTokens());
				token.add((IToken) lp);
				token.addAll(args.getTokens());
				token.add((IToken) rp);

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.FUNCTION, token);
				// The ARGUMENTS wrapper is dropped; its children become the call's direct
				// children, one per argument, in order.
				node.addChildren(args.getChildren());
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Function", 19,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 3)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A call on a chained name with empty parentheses. The node has no children, so the
			// child count equals the argument count, here zero.
			case 57:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode id = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object lp = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object rp = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(id.getTokens());
				token.add((IToken) lp);
				token.add((IToken) rp);

				RESULT = new MatlabActionAstNode(
						EMatlabActionEntityType.FUNCTION, token);
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Function", 19,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A call on a plain identifier token with empty parentheses. The identifier is added
			// as a raw token, not through a VARIABLE node.
			case 58:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				Object id = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object lp = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object rp = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.add((IToken) id);
				token.add((IToken) lp);
				token.add((IToken) rp);

				RESULT = new MatlabActionAstNode(
						EMatlabActionEntityType.FUNCTION, token);
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Function", 19,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A call on a plain identifier token with arguments. As with the chained form, the
			// children are the argument expressions.
			case 59:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).right;
				Object id = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 3)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				Object lp = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode args = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left3 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right3 = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object rp = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.add((IToken) id);
				token.add((IToken) lp);
				token.addAll(args.getTokens());
				token.add((IToken) rp);

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.FUNCTION, token);
				node.addChildren(args.getChildren());
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Function", 19,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 3)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// The argument list is left-recursive and flattened: the children of both sides are
			// merged, so "a, b, c" yields one ARGUMENTS node with children [a, b, c], not a nested
			// pair.
			case 60:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode args1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object sep = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode args2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(args1.getTokens());
				token.add((IToken) sep);
				token.addAll(args2.getTokens());

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.ARGUMENTS, token);
				// The right side is an Arguments node whose children are expressions, so merging
				// its children keeps the list flat at any length.
				node.addChildren(args1.getChildren());
				node.addChildren(args2.getChildren());
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Arguments", 18,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A single argument gives an ARGUMENTS node holding that expression as its only child.
			case 61:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode expr = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(expr.getTokens());

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.ARGUMENTS, token);
				node.addChild(expr);
				RESULT = node;
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Arguments", 18,
								((java_cup.runtime.Symbol) stack.peek()),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A bracketed array. The brackets go into the tokens, and the element expressions
			// become direct children through the ArrayElements node.
			case 62:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				Object lbr = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode ae = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object rbr = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.add((IToken) lbr);
				token.addAll(ae.getTokens());
				token.add((IToken) rbr);

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.ARRAY, token);
				// The ArrayElements node is discarded. Only its children, which are the element
				// expressions, are kept.
				node.addChildren(ae.getChildren());
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Array", 21,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// The product of two arrays gives MATRIX_MULTIPLICATION with children [left, right].
			// Unlike the scalar form, this result belongs to the Array nonterminal.
			case 63:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode ar1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object mult = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode ar2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ar1.getTokens());
				token.add((IToken) mult);
				token.addAll(ar2.getTokens());

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.MATRIX_MULTIPLICATION, token);
				node.addChild(ar1);
				node.addChild(ar2);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Array", 21,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A trailing token applied to an array gives TRANSPOSITION with the array as its
			// single child; the token comes last in the token list.
			case 64:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode arr = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right1 = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object tr = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(arr.getTokens());
				token.add((IToken) tr);

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.TRANSPOSITION, token);
				node.addChild(arr);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("Array", 21,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 1)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Cases 65 to 67 append one expression to an element list. All three give the same
			// ARRAY node, so the token that joined the elements, or its absence in case 67,
			// survives only in the token list.
			case 65:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode ar1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object c = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode ex = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ar1.getTokens());
				token.add((IToken) c);
				token.addAll(ex.getTokens());

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.ARRAY, token);
				// Merging the left list's children keeps the elements flat: "[1 2 3]" ends with
				// children [1, 2, 3], not nested lists.
				node.addChildren(ar1.getChildren());
				node.addChild(ex);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("ArrayElements", 22,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Same as the previous rule with another joining token; the resulting node does not
			// show which one was used.
			case 66:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode ar1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object s = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode ex = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ar1.getTokens());
				token.add((IToken) s);
				token.addAll(ex.getTokens());

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.ARRAY, token);
				node.addChildren(ar1.getChildren());
				node.addChild(ex);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("ArrayElements", 22,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Elements written next to each other with no token between them; the tokens of both
			// sides are simply concatenated.
			case 67:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode ar1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right1 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode ex = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ar1.getTokens());
				token.addAll(ex.getTokens());

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.ARRAY, token);
				node.addChildren(ar1.getChildren());
				node.addChild(ex);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("ArrayElements", 22,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 1)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// The first element starts the list: an ARRAY node with one child.
			case 68:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode ex = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(ex.getTokens());

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.ARRAY, token);
				node.addChild(ex);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("ArrayElements", 22,
								((java_cup.runtime.Symbol) stack.peek()),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// An if with no elseif or else parts. The CONDITIONAL node's children always begin
			// with one IF node; later children are ELSEIF nodes in source order, then at most one
			// ELSE.
			case 69:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				Object i = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode cb = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object end = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.add((IToken) i);
				token.addAll(cb.getTokens());
				token.add((IToken) end);

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.CONDITIONAL, token);

				// The IF node copies the block's tokens and children, so the block node itself is
				// not in the tree. Its children are [condition] or [condition, statements], so a
				// child count of 2 means the branch has a body.
				MatlabActionAstNode ifNode = new MatlabActionAstNode(
						EMatlabActionEntityType.IF, cb.getTokens());
				ifNode.addChildren(cb.getChildren());
				node.addChild(ifNode);

				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("ConditionalStatement", 7,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// if ... else ... end: the children are [IF, ELSE].
			case 70:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).right;
				Object i = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 3)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode cb = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode ec = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left3 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right3 = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object end = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.add((IToken) i);
				token.addAll(cb.getTokens());
				token.addAll(ec.getTokens());
				token.add((IToken) end);

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.CONDITIONAL, token);

				MatlabActionAstNode ifNode = new MatlabActionAstNode(
						EMatlabActionEntityType.IF, cb.getTokens());
				ifNode.addChildren(cb.getChildren());
				node.addChild(ifNode);

				// The ELSE node is attached as it is, after the IF node.
				node.addChild(ec);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("ConditionalStatement", 7,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 3)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// if with elseif parts and no else: the children are [IF, ELSEIF, ...].
			case 71:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).right;
				Object i = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 3)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode cb = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				List<MatlabActionAstNode> eic =
						(List<MatlabActionAstNode>) ((java_cup.runtime.Symbol) stack
								.elementAt(top - 1)).value;
				int left3 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right3 = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object end = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.add((IToken) i);
				token.addAll(cb.getTokens());
				// The tokens of each elseif part are added in list order, which is source order
				// because the list is built left to right.
				eic.forEach(node -> token.addAll(node.getTokens()));
				token.add((IToken) end);

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.CONDITIONAL, token);

				MatlabActionAstNode ifNode = new MatlabActionAstNode(
						EMatlabActionEntityType.IF, cb.getTokens());
				ifNode.addChildren(cb.getChildren());
				node.addChild(ifNode);

				// Each ELSEIF node is attached in order after the IF node.
				eic.forEach(ifElseNode -> node.addChild(ifElseNode));
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("ConditionalStatement", 7,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 3)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// The full form: the children are [IF, ELSEIF..., ELSE], and the tokens follow the
			// same order before the closing token.
			case 72:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 4)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 4)).right;
				Object i = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 4)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).right;
				MatlabActionAstNode cb = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 3)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				List<MatlabActionAstNode> eic =
						(List<MatlabActionAstNode>) ((java_cup.runtime.Symbol) stack
								.elementAt(top - 2)).value;
				int left3 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right3 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode ec = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left4 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right4 = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object end = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.add((IToken) i);
				token.addAll(cb.getTokens());
				eic.forEach(node -> token.addAll(node.getTokens()));
				token.addAll(ec.getTokens());
				token.add((IToken) end);

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.CONDITIONAL, token);

				MatlabActionAstNode ifNode = new MatlabActionAstNode(
						EMatlabActionEntityType.IF, cb.getTokens());
				ifNode.addChildren(cb.getChildren());
				node.addChild(ifNode);

				// The ELSEIF nodes are added before the ELSE node so that the child order matches
				// the source.
				eic.forEach(ifElseNode -> node.addChild(ifElseNode));
				node.addChild(ec);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("ConditionalStatement", 7,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 4)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// An else keyword followed only by a separator gives an ELSE node with no children.
			case 73:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object e = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right1 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode sep = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.add((IToken) e);
				token.addAll(sep.getTokens());

				MatlabActionAstNode elseNode =
						new MatlabActionAstNode(EMatlabActionEntityType.ELSE, token);

				RESULT = elseNode;
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("ElseConditionals", 15,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 1)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// An else with a body gives an ELSE node with exactly one child, the statements node,
			// which may be a single statement or a STATEMENT_LIST.
			case 74:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				Object e = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode sep = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode stmts = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.add((IToken) e);
				token.addAll(sep.getTokens());
				token.addAll(stmts.getTokens());

				MatlabActionAstNode elseNode =
						new MatlabActionAstNode(EMatlabActionEntityType.ELSE, token);
				elseNode.addChild(stmts);
				RESULT = elseNode;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("ElseConditionals", 15,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Two elseif lists are joined by appending the right list to the left list in place.
			// The left list object is reused as the result.
			case 75:
			{
				List<MatlabActionAstNode> RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				List<MatlabActionAstNode> eic1 =
						(List<MatlabActionAstNode>) ((java_cup.runtime.Symbol) stack
								.elementAt(top - 1)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right1 = ((java_cup.runtime.Symbol) stack.peek()).right;
				List<MatlabActionAstNode> eic2 =
						(List<MatlabActionAstNode>) ((java_cup.runtime.Symbol) stack
								.peek()).value;

				// This mutates the left operand's list, which is safe only because that list is
				// not referenced anywhere else once reduced.
				eic1.addAll(eic2);
				RESULT = eic1;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("ElseIfConditionals", 14,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 1)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// One elseif part becomes a one-element mutable list, so that the join rule can extend
			// it.
			case 76:
			{
				List<MatlabActionAstNode> RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object ei = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right1 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode cb = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.add((IToken) ei);
				token.addAll(cb.getTokens());

				List<MatlabActionAstNode> nodes = new ArrayList<>();

				nodes.add(new MatlabActionAstNode(
						EMatlabActionEntityType.ELSEIF, token));
				// The ELSEIF node takes the block's children, [condition] or [condition,
				// statements], in the same layout as the IF node.
				nodes.get(0).addChildren(cb.getChildren());

				RESULT = nodes;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("ElseIfConditionals", 14,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 1)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A while loop. The WHILE node's children are the block's children directly:
			// [condition] or [condition, statements].
			case 77:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				Object wh = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode cb = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object end = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.add((IToken) wh);
				token.addAll(cb.getTokens());
				token.add((IToken) end);
				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.WHILE, token);
				new MatlabActionAstNode(EMatlabActionEntityType.STATEMENT_LIST,
						cb.getTokens());
				// Only the block's children are attached, so the loop's tokens and children line
				// up with the IF branch layout.
				node.addChildren(cb.getChildren());
				RESULT = node;
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("LoopStatement", 8,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A for loop always has a body here. Its children are exactly [ForCondition,
			// statements], and the separator is kept only in the tokens.
			case 78:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 4)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 4)).right;
				Object f = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 4)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).right;
				MatlabActionAstNode fc = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 3)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode sep = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left3 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right3 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode stmts = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left4 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right4 = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object end = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				// The tokens run: keyword, condition tokens, separator tokens, body tokens,
				// closing token.
				List<IToken> token = new ArrayList<>();
				token.add((IToken) f);
				token.addAll(fc.getTokens());
				token.addAll(sep.getTokens());
				token.addAll(stmts.getTokens());
				token.add((IToken) end);

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.FOR, token);
				node.addChild(fc);
				node.addChild(stmts);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("LoopStatement", 8,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 4)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// The FOR_CONDITION forms differ only in child count: [var, expr] here, [var, from,
			// to] for a single colon range, and [var, from, step, to] for two colons.
			case 79:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode var = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object eq = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode expr = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(var.getTokens());
				token.add((IToken) eq);
				token.addAll(expr.getTokens());

				MatlabActionAstNode node =
				        new MatlabActionAstNode(EMatlabActionEntityType.FOR_CONDITION, token);
				node.addChild(var);
				node.addChild(expr);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("ForCondition", 9,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A range with one colon. "i = 1:10" gives children [i, 1, 10]; the colon appears only
			// in the tokens.
			case 80:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 4)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 4)).right;
				MatlabActionAstNode var = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 4)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).right;
				Object eq = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 3)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode expr1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left3 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right3 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object col = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left4 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right4 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode expr2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(var.getTokens());
				token.add((IToken) eq);
				token.addAll(expr1.getTokens());
				token.add((IToken) col);
				token.addAll(expr2.getTokens());

				MatlabActionAstNode node =
				        new MatlabActionAstNode(EMatlabActionEntityType.FOR_CONDITION, token);
				node.addChild(var);
				node.addChild(expr1);
				node.addChild(expr2);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("ForCondition", 9,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 4)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A range with two colons. "i = 1:2:10" gives children [i, 1, 2, 10]. Following
			// MATLAB's start:step:end rule, the middle expression is the step.
			case 81:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 6)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 6)).right;
				MatlabActionAstNode var = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 6)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 5)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 5)).right;
				Object eq = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 5)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 4)).left;
				int right2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 4)).right;
				MatlabActionAstNode expr1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 4)).value;
				int left3 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).left;
				int right3 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).right;
				Object col1 = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 3)).value;
				int left4 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right4 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode expr2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left5 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right5 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object col2 = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left6 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right6 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode expr3 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(var.getTokens());
				token.add((IToken) eq);
				token.addAll(expr1.getTokens());
				token.add((IToken) col1);
				token.addAll(expr2.getTokens());
				token.add((IToken) col2);
				token.addAll(expr3.getTokens());

				// The order of the expressions is the source order; it is not rearranged into
				// start, end, step.
				MatlabActionAstNode node =
				        new MatlabActionAstNode(EMatlabActionEntityType.FOR_CONDITION, token);
				node.addChild(var);
				node.addChild(expr1);
				node.addChild(expr2);
				node.addChild(expr3);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("ForCondition", 9,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 6)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A ConditionalBlock is a condition plus separator with no body. The CONDITIONAL node
			// holds only the condition as a child.
			case 82:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode bex = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right1 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode sep = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(bex.getTokens());
				token.addAll(sep.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.CONDITIONAL, token);
				node.addChild(bex);
				RESULT = node;
				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("ConditionalBlock", 10,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 1)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A condition with a body gives children [condition, statements]. The conditional and
			// loop rules copy these two children into their own nodes.
			case 83:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode bex = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode sep = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode stmts = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(bex.getTokens());
				token.addAll(sep.getTokens());
				token.addAll(stmts.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.CONDITIONAL, token);

				node.addChild(bex);
				node.addChild(stmts);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("ConditionalBlock", 10,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A switch with cases and no otherwise part gives children [subject, CASE].
			case 84:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 4)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 4)).right;
				Object sw = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 4)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).right;
				MatlabActionAstNode var = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 3)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode sep = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left3 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right3 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode cs = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left4 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right4 = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object end = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.add((IToken) sw);
				token.addAll(var.getTokens());
				token.addAll(sep.getTokens());
				token.addAll(cs.getTokens());
				token.add((IToken) end);

				MatlabActionAstNode node = new MatlabActionAstNode(
						EMatlabActionEntityType.SWITCH, token);
				node.addChild(var);
				node.addChild(cs);
				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("SwitchStatement", 11,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 4)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A switch with cases and an otherwise part gives children [subject, CASE, OTHERWISE].
			case 85:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 5)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 5)).right;
				Object sw = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 5)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 4)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 4)).right;
				MatlabActionAstNode var = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 4)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).left;
				int right2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).right;
				MatlabActionAstNode sep = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 3)).value;
				int left3 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right3 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode cs = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left4 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right4 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode othw = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left5 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right5 = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object end = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> switchToken = new ArrayList<>();
				switchToken.add((IToken) sw);
				switchToken.addAll(var.getTokens());
				switchToken.addAll(sep.getTokens());
				switchToken.addAll(cs.getTokens());
				switchToken.addAll(othw.getTokens());
				switchToken.add((IToken) end);

				MatlabActionAstNode switchNode = new MatlabActionAstNode(
						EMatlabActionEntityType.SWITCH, switchToken);
				switchNode.addChild(var);
				switchNode.addChild(cs);
				switchNode.addChild(othw);

				RESULT = switchNode;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("SwitchStatement", 11,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 5)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A switch with only an otherwise part gives children [subject, OTHERWISE], so the
			// second child may be CASE or OTHERWISE and callers must check its type.
			case 86:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 4)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 4)).right;
				Object sw = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 4)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).right;
				MatlabActionAstNode var = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 3)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode sep = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left3 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right3 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode othw = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left4 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right4 = ((java_cup.runtime.Symbol) stack.peek()).right;
				Object end = (Object) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> switchToken = new ArrayList<>();
				switchToken.add((IToken) sw);
				switchToken.addAll(var.getTokens());
				switchToken.addAll(sep.getTokens());
				switchToken.addAll(othw.getTokens());
				switchToken.add((IToken) end);

				MatlabActionAstNode switchNode = new MatlabActionAstNode(
						EMatlabActionEntityType.SWITCH, switchToken);
				switchNode.addChild(var);
				switchNode.addChild(othw);

				RESULT = switchNode;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("SwitchStatement", 11,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 4)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// An otherwise with a body gives an OTHERWISE node with the statements as its single
			// child.
			case 87:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				Object othw = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode sep = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right2 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode stmts = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> otherwiseToken = new ArrayList<>();
				otherwiseToken.add((IToken) othw);
				otherwiseToken.addAll(sep.getTokens());
				otherwiseToken.addAll(stmts.getTokens());

				MatlabActionAstNode otherwiseNode = new MatlabActionAstNode(
						EMatlabActionEntityType.OTHERWISE, otherwiseToken);
				otherwiseNode.addChild(stmts);

				RESULT = otherwiseNode;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("OtherwiseStatements", 12,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 2)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// An otherwise with no body has no children; its tokens are the keyword and the
			// separator.
			case 88:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				Object othw = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right1 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode sep = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> otherwiseToken = new ArrayList<>();
				otherwiseToken.add((IToken) othw);
				otherwiseToken.addAll(sep.getTokens());

				MatlabActionAstNode otherwiseNode = new MatlabActionAstNode(
						EMatlabActionEntityType.OTHERWISE, otherwiseToken);

				RESULT = otherwiseNode;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("OtherwiseStatements", 12,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 1)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Case lists are flattened: the children of both sides are merged into one CASE node,
			// so they alternate between expression and statements. Two cases give [e1, s1, e2,
			// s2].
			case 89:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode cs1 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right1 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode cs2 = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.addAll(cs1.getTokens());
				token.addAll(cs2.getTokens());

				MatlabActionAstNode node =
						new MatlabActionAstNode(EMatlabActionEntityType.CASE, token);

				// The expression/statements pairing holds because the single-case rule always adds
				// exactly two children.
				node.addChildren(cs1.getChildren());
				node.addChildren(cs2.getChildren());

				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("CaseStatements", 13,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 1)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// A single case gives a CASE node with children [expression, statements]. The case
			// keyword and separator appear only in the tokens.
			case 90:
			{
				MatlabActionAstNode RESULT = null;
				int left = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).left;
				int right = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 3)).right;
				Object c = (Object) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 3)).value;
				int left1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).left;
				int right1 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 2)).right;
				MatlabActionAstNode expr = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 2)).value;
				int left2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).left;
				int right2 = ((java_cup.runtime.Symbol) stack.elementAt(
						top - 1)).right;
				MatlabActionAstNode sep = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.elementAt(top - 1)).value;
				int left3 = ((java_cup.runtime.Symbol) stack.peek()).left;
				int right3 = ((java_cup.runtime.Symbol) stack.peek()).right;
				MatlabActionAstNode stmts = (MatlabActionAstNode) ((java_cup.runtime.Symbol) stack
						.peek()).value;

				List<IToken> token = new ArrayList<>();
				token.add((IToken) c);
				token.addAll(expr.getTokens());
				token.addAll(sep.getTokens());
				token.addAll(stmts.getTokens());

				MatlabActionAstNode node =
				        new MatlabActionAstNode(EMatlabActionEntityType.CASE, token);
				node.addChild(expr);
				node.addChild(stmts);

				RESULT = node;

				java_cup.runtime.Symbol result = parser.getSymbolFactory()
						.newSymbol("CaseStatements", 13,
								((java_cup.runtime.Symbol) stack.elementAt(
										top - 3)),
								((java_cup.runtime.Symbol) stack.peek()), RESULT);
				return result;
			}
			// Reached only when an action number has no case, meaning the parse tables and this
			// switch disagree.
			default:
				throw new Exception(
						new StringBuilder("Invalid action number ")
								.append(actNum)
								.append("found in internal parse table")
								.toString());

			}
		}

		/**
		 * Entry point the parser calls on every reduction. All action numbers, 0 to 90, are
		 * handled by the one part method.
		 */
		public final java_cup.runtime.Symbol CUP$MatlabActionParserGenerated$do_action(int actNum,
				lr_parser lrParser, Stack stack,
				int top) throws Exception {
			return CUP$MatlabActionParserGenerated$do_action_part00000000(actNum,
					lrParser, stack,
					top);
		}
	}

}
