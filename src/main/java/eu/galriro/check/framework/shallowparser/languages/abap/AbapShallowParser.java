package eu.galriro.check.framework.shallowparser.languages.abap;

import static eu.galriro.check.framework.scanner.ETokenType.AT;
import static eu.galriro.check.framework.scanner.ETokenType.CASE;
import static eu.galriro.check.framework.scanner.ETokenType.CATCH;
import static eu.galriro.check.framework.scanner.ETokenType.CLASS;
import static eu.galriro.check.framework.scanner.ETokenType.CLASS_DATA;
import static eu.galriro.check.framework.scanner.ETokenType.CLASS_METHODS;
import static eu.galriro.check.framework.scanner.ETokenType.CLEANUP;
import static eu.galriro.check.framework.scanner.ETokenType.CONSTANTS;
import static eu.galriro.check.framework.scanner.ETokenType.DATA;
import static eu.galriro.check.framework.scanner.ETokenType.DEFINITION;
import static eu.galriro.check.framework.scanner.ETokenType.DO;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.ELSE;
import static eu.galriro.check.framework.scanner.ETokenType.ELSEIF;
import static eu.galriro.check.framework.scanner.ETokenType.ENDAT;
import static eu.galriro.check.framework.scanner.ETokenType.ENDCASE;
import static eu.galriro.check.framework.scanner.ETokenType.ENDCLASS;
import static eu.galriro.check.framework.scanner.ETokenType.ENDDO;
import static eu.galriro.check.framework.scanner.ETokenType.ENDEXEC;
import static eu.galriro.check.framework.scanner.ETokenType.ENDFORM;
import static eu.galriro.check.framework.scanner.ETokenType.ENDFUNCTION;
import static eu.galriro.check.framework.scanner.ETokenType.ENDIF;
import static eu.galriro.check.framework.scanner.ETokenType.ENDINTERFACE;
import static eu.galriro.check.framework.scanner.ETokenType.ENDLOOP;
import static eu.galriro.check.framework.scanner.ETokenType.ENDMETHOD;
import static eu.galriro.check.framework.scanner.ETokenType.ENDMODULE;
import static eu.galriro.check.framework.scanner.ETokenType.ENDSELECT;
import static eu.galriro.check.framework.scanner.ETokenType.ENDTRY;
import static eu.galriro.check.framework.scanner.ETokenType.ENDWHILE;
import static eu.galriro.check.framework.scanner.ETokenType.EXEC;
import static eu.galriro.check.framework.scanner.ETokenType.FIELD_GROUPS;
import static eu.galriro.check.framework.scanner.ETokenType.FIELD_SYMBOLS;
import static eu.galriro.check.framework.scanner.ETokenType.FORM;
import static eu.galriro.check.framework.scanner.ETokenType.FUNCTION;
import static eu.galriro.check.framework.scanner.ETokenType.IF;
import static eu.galriro.check.framework.scanner.ETokenType.IMPLEMENTATION;
import static eu.galriro.check.framework.scanner.ETokenType.INTERFACE;
import static eu.galriro.check.framework.scanner.ETokenType.LOOP;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.METHOD;
import static eu.galriro.check.framework.scanner.ETokenType.METHODS;
import static eu.galriro.check.framework.scanner.ETokenType.MODULE;
import static eu.galriro.check.framework.scanner.ETokenType.PARAMETERS;
import static eu.galriro.check.framework.scanner.ETokenType.PRIVATE;
import static eu.galriro.check.framework.scanner.ETokenType.PROTECTED;
import static eu.galriro.check.framework.scanner.ETokenType.PUBLIC;
import static eu.galriro.check.framework.scanner.ETokenType.RANGES;
import static eu.galriro.check.framework.scanner.ETokenType.SECTION;
import static eu.galriro.check.framework.scanner.ETokenType.SELECT;
import static eu.galriro.check.framework.scanner.ETokenType.SELECT_OPTIONS;
import static eu.galriro.check.framework.scanner.ETokenType.SINGLE;
import static eu.galriro.check.framework.scanner.ETokenType.STATICS;
import static eu.galriro.check.framework.scanner.ETokenType.TABLE;
import static eu.galriro.check.framework.scanner.ETokenType.TABLES;
import static eu.galriro.check.framework.scanner.ETokenType.TRY;
import static eu.galriro.check.framework.scanner.ETokenType.TYPES;
import static eu.galriro.check.framework.scanner.ETokenType.WHEN;
import static eu.galriro.check.framework.scanner.ETokenType.WHILE;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.ATTRIBUTE;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.META;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.STATEMENT;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.TYPE;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.secondMatchedTokenText;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.abap.AbapShallowParser.EAbapParserStates;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Shallow parser for ABAP. Each statement (up to its <code>.</code>) is an entity whose subtype is its first keyword
 * in lower case (e.g. <code>data</code>, <code>editor-call</code>, <code>native SQL</code> for
 * <code>EXEC SQL ... ENDEXEC</code>), or <code>simple statement</code> for assignments and method calls. IF (with
 * ELSEIF and ELSE), CASE (with WHEN), TRY (with CATCH and CLEANUP), LOOP, DO, WHILE, AT and SELECT loops are
 * STATEMENT blocks with their statements as children. FORM, FUNCTION, MODULE and METHOD implementations are METHOD
 * entities, METHODS declarations METHOD entities of subtype <code>method declaration</code>; class definitions and
 * implementations and interfaces are TYPE entities. Declarations at the top level and in classes are ATTRIBUTEs.
 */
public class AbapShallowParser extends ShallowParserBase<EAbapParserStates> {

	/** The keywords that end or continue a block and so start no statement of their own. */
	private static final Set<ETokenType> BLOCK_KEYWORDS = EnumSet.of(ELSEIF, ELSE, ENDIF, ENDLOOP, ENDDO, ENDWHILE,
			ENDCASE, WHEN, ENDTRY, CATCH, CLEANUP, ENDSELECT, ENDAT, ENDMETHOD, ENDFORM, ENDFUNCTION, ENDMODULE,
			ENDCLASS, ENDINTERFACE, ENDEXEC);

	/** The keywords starting a declaration. */
	private static final Set<ETokenType> DECLARATIONS = EnumSet.of(DATA, CLASS_DATA, CONSTANTS, TYPES, STATICS,
			FIELD_SYMBOLS, PARAMETERS, SELECT_OPTIONS, RANGES, FIELD_GROUPS, TABLES);

	/** Matches a token that may start a statement. */
	private static final ITokenMatcher STATEMENT_START = token -> !BLOCK_KEYWORDS.contains(token.getType());

	/** Matches a word (identifier or keyword). */
	private static final ITokenMatcher WORD = token -> token.getType().isIdentifier() || token.getType().isKeyword();

	/**
	 * The subtype of a statement: <code>native SQL</code> for EXEC, <code>simple statement</code> if it starts
	 * with no word or with a name followed by an operator or parenthesis, else its first word in lower case.
	 */
	private static final INameResolver STATEMENT_SUBTYPE = (tokens, startIndex, endIndex) -> {
		IToken first = tokens.get(startIndex);
		if (first.getType() == EXEC) {
			return "native SQL";
		}
		boolean nameWithOperator = first.getType().isIdentifier() && startIndex + 1 < tokens.size()
				&& (tokens.get(startIndex + 1).getType().isOperator() || tokens.get(startIndex + 1).getType() == LPAREN);
		if (!WORD.matches(first) || nameWithOperator) {
			return "simple statement";
		}
		return first.getText().toLowerCase(Locale.ROOT);
	};

	/** The first word of the matched tokens in lower case. */
	private static final INameResolver LOWER_CASE_FIRST_WORD = (tokens, startIndex, endIndex) -> tokens.get(startIndex)
			.getText().toLowerCase(Locale.ROOT);

	/** The first identifier after the first matched token (the declared name), or null. */
	private static final INameResolver DECLARED_NAME = (tokens, startIndex, endIndex) -> {
		int index = TokenStreamUtils.firstTokenOfType(tokens, startIndex + 1, endIndex, ETokenType.IDENTIFIER);
		if (index < 0) {
			return null;
		}
		return tokens.get(index).getText();
	};

	/** The states of the ABAP parser, from the outermost to the innermost. */
	public enum EAbapParserStates {

		/** The top level of a file. */
		TOP_LEVEL,

		/** Within a class definition or implementation or an interface. */
		IN_TYPE,

		/** Within a processing block (method, form, function) or a control block. */
		IN_METHOD,

		/** Within a CASE block, where WHEN blocks follow. */
		IN_CASE
	}

	/** Constructor. */
	public AbapShallowParser() {
		super(EAbapParserStates.class, EAbapParserStates.TOP_LEVEL);
		createTypeRules();
		createProcessingBlockRules();
		createControlBlockRules();
		inState(EAbapParserStates.TOP_LEVEL, EAbapParserStates.IN_TYPE).sequence(DECLARATIONS).skipAfter(DOT)
				.createNode(ATTRIBUTE, LOWER_CASE_FIRST_WORD, DECLARED_NAME);
		inState(EAbapParserStates.TOP_LEVEL, EAbapParserStates.IN_TYPE, EAbapParserStates.IN_METHOD)
				.sequence(EXEC).skipAfter(ENDEXEC).optional(DOT).createNode(STATEMENT, STATEMENT_SUBTYPE);
		inState(EAbapParserStates.TOP_LEVEL, EAbapParserStates.IN_TYPE, EAbapParserStates.IN_METHOD)
				.sequence(STATEMENT_START).skipAfter(DOT).createNode(STATEMENT, STATEMENT_SUBTYPE);
		// a statement that ends no block, or misses its dot at the end of the file
		inState(EAbapParserStates.TOP_LEVEL).skipWith(AbapShallowParser::endOfStatement).createNode(STATEMENT,
				STATEMENT_SUBTYPE);
	}

	/** Creates the rules for classes, interfaces, their sections and method declarations. */
	private void createTypeRules() {
		inState(EAbapParserStates.TOP_LEVEL).sequence(CLASS, WORD, DEFINITION)
				.skipWith((tokens, index) -> skipHeaderWithBody(tokens, index)).createNode(TYPE, "class definition",
						secondMatchedTokenText())
				.parseUntil(EAbapParserStates.IN_TYPE).sequence(ENDCLASS).optional(DOT);
		inState(EAbapParserStates.TOP_LEVEL).sequence(CLASS, WORD, IMPLEMENTATION, DOT)
				.createNode(TYPE, "class implementation", secondMatchedTokenText()).parseUntil(EAbapParserStates.IN_TYPE)
				.sequence(ENDCLASS).optional(DOT);
		inState(EAbapParserStates.TOP_LEVEL).sequence(INTERFACE, WORD)
				.skipWith((tokens, index) -> skipHeaderWithBody(tokens, index))
				.createNode(TYPE, "interface", secondMatchedTokenText()).parseUntil(EAbapParserStates.IN_TYPE)
				.sequence(ENDINTERFACE).optional(DOT);
		inState(EAbapParserStates.IN_TYPE).sequence(EnumSet.of(PUBLIC, PROTECTED, PRIVATE), SECTION, DOT)
				.createNode(META, "section", LOWER_CASE_FIRST_WORD);
		inState(EAbapParserStates.IN_TYPE).sequence(EnumSet.of(METHODS, CLASS_METHODS)).skipAfter(DOT)
				.createNode(EShallowEntityType.METHOD, "method declaration", DECLARED_NAME);
	}

	/**
	 * Skips the rest of a class definition or interface header up to its dot, unless it is DEFERRED or LOAD (then
	 * there is no body); returns -1 then.
	 */
	private static int skipHeaderWithBody(List<IToken> tokens, int index) {
		int end = endOfStatement(tokens, index);
		for (IToken token : tokens.subList(index, end)) {
			if (token.getText().equalsIgnoreCase("deferred") || token.getText().equalsIgnoreCase("load")) {
				return -1;
			}
		}
		return end;
	}

	/** Returns the index after the dot ending the statement at the index, or the number of tokens. */
	private static int endOfStatement(List<IToken> tokens, int index) {
		int dot = TokenStreamUtils.firstTokenOfType(tokens, index, DOT);
		if (dot < 0) {
			return tokens.size();
		}
		return dot + 1;
	}

	/** Creates the rules for forms, functions, modules and method implementations. */
	private void createProcessingBlockRules() {
		createProcessingBlockRule(EAbapParserStates.TOP_LEVEL, FORM, ENDFORM, "form");
		createProcessingBlockRule(EAbapParserStates.TOP_LEVEL, FUNCTION, ENDFUNCTION, "function");
		createProcessingBlockRule(EAbapParserStates.TOP_LEVEL, MODULE, ENDMODULE, "module");
		createProcessingBlockRule(EAbapParserStates.IN_TYPE, METHOD, ENDMETHOD, "method implementation");
	}

	/** Creates the rule for a processing block from start keyword to end keyword, named by its second token. */
	private void createProcessingBlockRule(EAbapParserStates state, ETokenType start, ETokenType end, String subtype) {
		inState(state).sequence(start, WORD).createNode(EShallowEntityType.METHOD, subtype, secondMatchedTokenText())
				.skipAfter(DOT).parseUntil(EAbapParserStates.IN_METHOD).sequence(end).optional(DOT);
	}

	/** Creates the rules for the control blocks (IF, CASE, TRY and the loops). */
	private void createControlBlockRules() {
		RecognizerBase<EAbapParserStates> elseBranch = createRecognizer(start -> start);
		continueOrEndBlock(elseBranch.sequence(ELSEIF).createNode(STATEMENT, "elseif").skipAfter(DOT)
				.parseUntil(EAbapParserStates.IN_METHOD), EnumSet.of(ELSEIF, ELSE), ENDIF, elseBranch);
		elseBranch.sequence(ELSE).createNode(STATEMENT, "else").optional(DOT).parseUntil(EAbapParserStates.IN_METHOD)
				.sequence(ENDIF).optional(DOT);
		continueOrEndBlock(inState(EAbapParserStates.TOP_LEVEL, EAbapParserStates.IN_METHOD).sequence(IF)
				.createNode(STATEMENT, "if").skipAfter(DOT).parseUntil(EAbapParserStates.IN_METHOD),
				EnumSet.of(ELSEIF, ELSE), ENDIF, elseBranch);

		RecognizerBase<EAbapParserStates> catchBranch = createRecognizer(start -> start);
		continueOrEndBlock(catchBranch.sequence(EnumSet.of(CATCH, CLEANUP)).createNode(STATEMENT, LOWER_CASE_FIRST_WORD)
				.skipAfter(DOT).parseUntil(EAbapParserStates.IN_METHOD), EnumSet.of(CATCH, CLEANUP), ENDTRY,
				catchBranch);
		continueOrEndBlock(inState(EAbapParserStates.TOP_LEVEL, EAbapParserStates.IN_METHOD).sequence(TRY)
				.createNode(STATEMENT, "try").optional(DOT).parseUntil(EAbapParserStates.IN_METHOD),
				EnumSet.of(CATCH, CLEANUP), ENDTRY, catchBranch);

		inState(EAbapParserStates.TOP_LEVEL, EAbapParserStates.IN_METHOD).sequence(CASE).createNode(STATEMENT, "case")
				.skipAfter(DOT).parseUntil(EAbapParserStates.IN_CASE).sequence(ENDCASE).optional(DOT);
		inState(EAbapParserStates.IN_CASE).sequence(WHEN).createNode(STATEMENT, "when").skipAfter(DOT)
				.parseUntil(EAbapParserStates.IN_METHOD);

		createLoopRule(LOOP, ENDLOOP, EAbapParserStates.TOP_LEVEL, EAbapParserStates.IN_METHOD);
		createLoopRule(DO, ENDDO, EAbapParserStates.TOP_LEVEL, EAbapParserStates.IN_METHOD);
		createLoopRule(WHILE, ENDWHILE, EAbapParserStates.TOP_LEVEL, EAbapParserStates.IN_METHOD);
		createLoopRule(AT, ENDAT, EAbapParserStates.IN_METHOD);
		inState(EAbapParserStates.TOP_LEVEL, EAbapParserStates.IN_METHOD).sequenceBefore(SELECT)
				.skipWith(AbapShallowParser::skipSelectLoopHeader).createNode(STATEMENT, "select")
				.parseUntil(EAbapParserStates.IN_METHOD).sequence(ENDSELECT).optional(DOT);
	}

	/**
	 * Continues a block whose body was parsed: it ends with the end keyword, or before one of the continuation
	 * keywords, which the branch recognizer then parses as the next sibling.
	 */
	private static void continueOrEndBlock(RecognizerBase<EAbapParserStates> afterBody, Set<ETokenType> continuations,
			ETokenType end, RecognizerBase<EAbapParserStates> branch) {
		afterBody.sequence(end).optional(DOT);
		afterBody.sequenceBefore(continuations).endNode().subRecognizer(branch);
	}

	/** Creates the rule for a loop from start keyword to end keyword in the given states. */
	private void createLoopRule(ETokenType start, ETokenType end, EAbapParserStates... states) {
		inState(states).sequence(start).createNode(STATEMENT, LOWER_CASE_FIRST_WORD)
				.skipAfter(DOT).parseUntil(EAbapParserStates.IN_METHOD).sequence(end).optional(DOT);
	}

	/**
	 * Skips the header of a SELECT that is a loop (one that reads neither a SINGLE row nor into a TABLE) and returns
	 * the index after its dot; -1 for other SELECTs.
	 */
	private static int skipSelectLoopHeader(List<IToken> tokens, int index) {
		int end = endOfStatement(tokens, index);
		if (TokenStreamUtils.containsAny(tokens, index, end, SINGLE, TABLE)) {
			return -1;
		}
		return end;
	}
}
