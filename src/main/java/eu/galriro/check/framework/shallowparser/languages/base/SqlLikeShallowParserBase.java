package eu.galriro.check.framework.shallowparser.languages.base;

import static eu.galriro.check.framework.scanner.ETokenType.BEGIN;
import static eu.galriro.check.framework.scanner.ETokenType.CASE;
import static eu.galriro.check.framework.scanner.ETokenType.DELETE;
import static eu.galriro.check.framework.scanner.ETokenType.ELSE;
import static eu.galriro.check.framework.scanner.ETokenType.END;
import static eu.galriro.check.framework.scanner.ETokenType.IF;
import static eu.galriro.check.framework.scanner.ETokenType.INSERT;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.RETURN;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SELECT;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.scanner.ETokenType.UPDATE;
import static eu.galriro.check.framework.scanner.ETokenType.WHEN;
import static eu.galriro.check.framework.scanner.ETokenType.WITH;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.STATEMENT;
import static eu.galriro.check.framework.shallowparser.languages.base.ESqlParserStates.IN_BLOCK;
import static eu.galriro.check.framework.shallowparser.languages.base.ESqlParserStates.IN_BRANCH;
import static eu.galriro.check.framework.shallowparser.languages.base.ESqlParserStates.TOP_LEVEL;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Base class of the shallow parsers for the SQL-like languages (PL/SQL, ESQL, SQLScript). It
 * provides the statement rules they share, in {@link ESqlParserStates#IN_BLOCK} and at top
 * level: STATEMENT SQL (named after its lower-case first word, e.g. "select") up to its
 * semicolon, return, the blocks if (with elsif/elseif and else as children), case (with when and
 * else as children), loop, while and for (ending with END and the block's word), block (BEGIN
 * [ATOMIC] ... END) and simple statement. Words without a token type of their own are compared
 * by text, ignoring case.
 */
public abstract class SqlLikeShallowParserBase extends ShallowParserBase<ESqlParserStates> {

	/** Matches names: identifiers and keywords. */
	protected static final ITokenMatcher NAME = token -> token.getType().getTokenClass() == ETokenClass.IDENTIFIER
			|| token.getType().getTokenClass() == ETokenClass.KEYWORD;

	/** Resolves the lower-case text of the first matched token. */
	protected static final INameResolver LOWER_CASE_FIRST = (tokens, startIndex, endIndex) -> tokens.get(startIndex)
			.getText().toLowerCase(Locale.ROOT);

	/** Matches the first token of an SQL statement. */
	protected static final ITokenMatcher SQL_START = token -> EnumSet.of(SELECT, INSERT, UPDATE, DELETE, WITH)
			.contains(token.getType()) || Set.of("merge", "upsert").contains(token.getText().toLowerCase(Locale.ROOT));

	/** Constructor. */
	protected SqlLikeShallowParserBase() {
		super(ESqlParserStates.class, TOP_LEVEL);
	}

	/** Returns a matcher for tokens whose text is one of the given (lower-case) words, ignoring case. */
	protected static ITokenMatcher word(String... words) {
		Set<String> wordSet = Set.of(words);
		return token -> wordSet.contains(token.getText().toLowerCase(Locale.ROOT));
	}

	/**
	 * Creates the shared statement rules in the given states and {@link ESqlParserStates#IN_BRANCH}.
	 * Block bodies are parsed in {@link ESqlParserStates#IN_BLOCK}, the bodies of the branches
	 * (elsif/elseif, else, when) in {@link ESqlParserStates#IN_BRANCH}, so that a branch ends at the
	 * next one. The else-if word is "elsif" or "elseif". At top level, what no rule matches (e.g. a
	 * stray END) is a simple statement up to the next semicolon or the end of the file.
	 */
	protected void createStatementRules(String elseIfWord, ESqlParserStates... states) {
		ESqlParserStates[] statementStates = Arrays.copyOf(states, states.length + 1);
		statementStates[states.length] = IN_BRANCH;
		inState(statementStates).sequence(SQL_START).createNode(STATEMENT, "SQL", LOWER_CASE_FIRST)
				.skipAfterWithNesting(SEMICOLON, LPAREN, RPAREN).endNode();
		inState(statementStates).sequence(RETURN).createNode(STATEMENT, "return")
				.skipAfterWithNesting(SEMICOLON, LPAREN, RPAREN).endNode();
		finishBlock(inState(statementStates).sequence(IF).createNode(STATEMENT, "if")
				.skipAfterWithNesting(word("then"), LPAREN, RPAREN), IF);
		inState(IN_BLOCK).sequence(word(elseIfWord)).createNode(STATEMENT, elseIfWord)
				.skipAfterWithNesting(word("then"), LPAREN, RPAREN).parseUntil(IN_BRANCH).endNode();
		inState(IN_BLOCK).sequence(ELSE).createNode(STATEMENT, "else").parseUntil(IN_BRANCH).endNode();
		inState(IN_BLOCK).sequence(WHEN).createNode(STATEMENT, "when")
				.skipAfterWithNesting(word("then"), LPAREN, RPAREN).parseUntil(IN_BRANCH).endNode();
		finishBlock(inState(statementStates).sequence(CASE).createNode(STATEMENT, "case").skipBefore(WHEN), CASE);
		ITokenMatcher loopEnd = word("loop", "while", "for");
		finishBlock(inState(statementStates).sequence(word("loop")).createNode(STATEMENT, "loop"), loopEnd);
		finishBlock(inState(statementStates).sequence(word("while", "for")).createNode(STATEMENT, LOWER_CASE_FIRST)
				.skipAfterWithNesting(word("loop", "do"), LPAREN, RPAREN), loopEnd);
		finishBlock(inState(statementStates).sequence(BEGIN).optional(word("atomic")).createNode(STATEMENT, "block"),
				null);
		inState(IN_BLOCK).sequence(word("exception")).sequenceBefore(WHEN);
		inState(statementStates).sequence(SEMICOLON);
		inState(statementStates).sequence((ITokenMatcher) token -> token.getType() != END && token.getType() != ELSE
				&& token.getType() != WHEN && !token.getText().equalsIgnoreCase(elseIfWord))
				.createNode(STATEMENT, "simple statement", INameResolver.firstMatchedTokenText())
				.skipAfterWithNesting(SEMICOLON, LPAREN, RPAREN).endNode();
		RecognizerBase<ESqlParserStates> unknown = inState(TOP_LEVEL).createNode(STATEMENT, "simple statement",
				INameResolver.firstMatchedTokenText());
		unknown.skipAfter(SEMICOLON).endNode();
		unknown.skipWith((tokens, index) -> tokens.size()).endNode();
	}

	/**
	 * Completes a block rule: the body in {@link ESqlParserStates#IN_BLOCK}, then END, the
	 * given end word (if not null), an optional label and the semicolon.
	 */
	protected static void finishBlock(RecognizerBase<ESqlParserStates> header, Object endWord) {
		RecognizerBase<ESqlParserStates> end = header.parseUntil(IN_BLOCK).sequence(END);
		if (endWord != null) {
			end = end.sequence(endWord);
		}
		end.optional(NAME).optional(SEMICOLON).endNode();
	}
}
