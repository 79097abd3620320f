package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import java_cup.runtime.DefaultSymbolFactory;
import java_cup.runtime.Symbol;

/**
 * Parses MATLAB action code (tokens of the MATLAB scanner) into a tree of {@link MatlabActionAstNode}s with
 * {@link MatlabActionParserGenerated}. The tokens become the grammar's terminals (see {@link SymbolConstants}),
 * mostly of the same name: <code>~</code> is NOT, <code>!=</code> is BANGEQ, a top-level comma separates statements
 * like a semicolon, line breaks within brackets are dropped, <code>end</code> within brackets is a name,
 * <code>[]</code> is EMPTY, a type name followed by a name is TYPE, and a comment counts only where a statement
 * starts. Separators before the first statement are dropped, and a missing separator at the end is added.
 */
public class MatlabActionParser {

	/** The type names that make a declaration when followed by a name. */
	private static final Set<String> TYPE_NAMES = Set.of("int8", "int16", "int32", "int64", "uint8", "uint16",
			"uint32", "uint64", "single", "double", "boolean");

	/** The terminals, in the order of their ids. */
	private static final List<String> TERMINAL_NAMES = List.of(SymbolConstants.terminalNames);

	/** The tokens to parse. */
	private final List<IToken> tokens;

	/** The terminals made from the tokens so far. */
	private final List<Symbol> symbols = new ArrayList<>();

	/** Constructor. */
	public MatlabActionParser(List<IToken> tokens) {
		this.tokens = tokens;
	}

	/** Parses the tokens and returns the root node. */
	public MatlabActionAstNode parse() throws MatlabActionParserException {
		createSymbols();
		Iterator<Symbol> iterator = symbols.iterator();
		MatlabActionParserGenerated parser = new MatlabActionParserGenerated(
				() -> iterator.hasNext() ? iterator.next() : new Symbol(SymbolConstants.EOF), new DefaultSymbolFactory());
		try {
			return (MatlabActionAstNode) parser.parse().value;
		} catch (MatlabActionParserException e) {
			throw e;
		} catch (Exception e) {
			throw new MatlabActionParserException("Cannot parse MATLAB action code: " + e.getMessage());
		}
	}

	/** Makes the terminals from the tokens. */
	private void createSymbols() throws MatlabActionParserException {
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			ETokenType type = token.getType();
			String terminal = type.name();
			switch (type) {
			case LPAREN, LBRACE -> depth++;
			case RPAREN, RBRACE, RBRACK -> depth--;
			case LBRACK -> {
				if (i + 1 < tokens.size() && tokens.get(i + 1).getType() == ETokenType.RBRACK) {
					add("EMPTY", token.newToken(type, token.getOffset(), token.getLineNumber(), "[]", token.getOriginId()));
					i++;
					continue;
				}
				depth++;
			}
			case COMP -> terminal = "NOT";
			case NOTEQ -> terminal = token.getText().equals("!=") ? "BANGEQ" : terminal;
			case COMMA -> terminal = depth == 0 ? "SEMICOLON" : terminal;
			case END -> terminal = depth > 0 ? "IDENTIFIER" : terminal;
			case IDENTIFIER -> terminal = TYPE_NAMES.contains(token.getText()) && i + 1 < tokens.size()
					&& tokens.get(i + 1).getType() == ETokenType.IDENTIFIER ? "TYPE" : terminal;
			default -> {
				// the terminal of the same name
			}
			}
			boolean atStatementStart = symbols.isEmpty() || isSeparator(symbols.getLast());
			if (type == ETokenType.COMMENT && (depth > 0 || !atStatementStart) || type == ETokenType.EOL && depth > 0
					|| symbols.isEmpty() && (type == ETokenType.EOL || terminal.equals("SEMICOLON"))) {
				continue;
			}
			if (type == ETokenType.EOL && !symbols.isEmpty() && symbols.getLast().sym == SymbolConstants.COMMENT) {
				add(terminal, token);
				// the comment's line is a statement of its own, so a separator may not follow
				while (i + 1 < tokens.size() && isSeparator(tokens.get(i + 1).getType())) {
					i++;
				}
				continue;
			}
			if (!TERMINAL_NAMES.contains(terminal)) {
				throw new MatlabActionParserException("Unsupported token in MATLAB action code: " + token,
						token.getLineNumber(), token.getOffset());
			}
			add(terminal, token);
		}
		if (!symbols.isEmpty() && !isSeparator(symbols.getLast())) {
			IToken last = tokens.getLast();
			add("EOL", last.newToken(ETokenType.EOL, last.getEndOffset() + 1, last.getLineNumber(), "",
					last.getOriginId()));
		}
	}

	/** Returns whether the symbol is a separator of statements. */
	private static boolean isSeparator(Symbol symbol) {
		return symbol.sym == SymbolConstants.EOL || symbol.sym == SymbolConstants.SEMICOLON;
	}

	/** Returns whether the token type separates statements (outside of brackets). */
	private static boolean isSeparator(ETokenType type) {
		return type == ETokenType.EOL || type == ETokenType.SEMICOLON || type == ETokenType.COMMA;
	}

	/**
	 * Adds the given terminal for the token; its position is the token's line (0-based) and offset, as the parser
	 * reports them.
	 */
	private void add(String terminal, IToken token) {
		symbols.add(new Symbol(TERMINAL_NAMES.indexOf(terminal), token.getLineNumber() - 1, token.getOffset(), token));
	}
}
