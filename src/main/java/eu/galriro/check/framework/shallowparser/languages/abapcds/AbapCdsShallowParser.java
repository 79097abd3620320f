package eu.galriro.check.framework.shallowparser.languages.abapcds;

import static eu.galriro.check.framework.scanner.ETokenType.ANNOTATE;
import static eu.galriro.check.framework.scanner.ETokenType.AT_OPERATOR;
import static eu.galriro.check.framework.scanner.ETokenType.COLON;
import static eu.galriro.check.framework.scanner.ETokenType.DEFINE;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.MINUS;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACK;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.META;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.METHOD;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.TOP_LEVEL;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Shallow parser for ABAP CDS sources. A top-level annotation is a META entity, of subtype
 * <code>Annotation with value</code> (e.g. <code>@AccessControl.authorizationCheck: #CHECK</code>) or
 * <code>Annotation</code>, named by its lower-case name (<code>accesscontrol.authorizationcheck</code>). A
 * definition (<code>define ...</code>) is a METHOD entity from <code>define</code> to the end of the file, named
 * by the defined name, of subtype <code>View Definition</code>, <code>View Entity Definition</code>,
 * <code>Access Control Definition</code> (a role), <code>Service Definition</code> or <code>Definition</code>;
 * a metadata extension (<code>annotate ...</code>) is a METHOD of subtype <code>Metadata Extension</code>.
 */
public class AbapCdsShallowParser extends ShallowParserBase<EGenericParserStates> {

	/** The words between <code>define</code> or <code>annotate</code> and the defined name (lower case). */
	private static final Set<String> DEFINITION_WORDS = Set.of("define", "annotate", "root", "view", "entity", "role",
			"accesspolicy", "service", "table", "function", "abstract", "custom", "transient", "hierarchy",
			"external");

	/** Matches a word (identifier or keyword). */
	private static final ITokenMatcher WORD = token -> token.getType().isIdentifier() || token.getType().isKeyword();

	/** The matched tokens' texts concatenated, in lower case. */
	private static final INameResolver LOWER_CASE_NAME = (tokens, startIndex,
			endIndex) -> TokenStreamTextUtils.concatTokenTexts(tokens.subList(startIndex, endIndex)).toLowerCase(Locale.ROOT);

	/** The defined name: the first word after the definition words. */
	private static final INameResolver DEFINED_NAME = (tokens, startIndex, endIndex) -> {
		int index = skipDefinitionWords(tokens, startIndex, endIndex);
		if (index >= endIndex) {
			return null;
		}
		return tokens.get(index).getText();
	};

	/** The subtype of a definition, by its definition words. */
	private static final INameResolver DEFINITION_SUBTYPE = (tokens, startIndex, endIndex) -> {
		List<String> words = tokens.subList(startIndex, skipDefinitionWords(tokens, startIndex, endIndex)).stream()
				.map(token -> token.getText().toLowerCase(Locale.ROOT)).toList();
		if (words.contains("annotate")) {
			return "Metadata Extension";
		}
		if (words.contains("view")) {
			return words.contains("entity") ? "View Entity Definition" : "View Definition";
		}
		if (words.contains("role")) {
			return "Access Control Definition";
		}
		if (words.contains("service")) {
			return "Service Definition";
		}
		return "Definition";
	};

	/** Constructor. */
	public AbapCdsShallowParser() {
		super(EGenericParserStates.class, TOP_LEVEL);
		RecognizerBase<EGenericParserStates> namePart = createRecognizer(start -> start.sequence(DOT, WORD));
		RecognizerBase<EGenericParserStates> value = inState(TOP_LEVEL).sequence(AT_OPERATOR).markStart().sequence(WORD)
				.repeatedSubRecognizer(namePart).createNode(META, "Annotation with value", LOWER_CASE_NAME)
				.sequence(COLON);
		value.sequenceBefore(LBRACE).skipNested(LBRACE, RBRACE);
		value.sequenceBefore(LBRACK).skipNested(LBRACK, RBRACK);
		value.optional(MINUS).sequence((ITokenMatcher) token -> true);
		inState(TOP_LEVEL).sequence(AT_OPERATOR).markStart().sequence(WORD).repeatedSubRecognizer(namePart)
				.createNode(META, "Annotation", LOWER_CASE_NAME);
		inState(TOP_LEVEL).sequence(EnumSet.of(DEFINE, ANNOTATE)).skipWith((tokens, index) -> tokens.size())
				.createNode(METHOD, DEFINITION_SUBTYPE, DEFINED_NAME);
		// tokens outside annotations and definitions (e.g. an extension) form no entity
		inState(TOP_LEVEL).skipWith((tokens, index) -> index + 1);
	}

	/** Returns the index of the first token from the start on that is no definition word. */
	private static int skipDefinitionWords(List<IToken> tokens, int startIndex, int endIndex) {
		int index = startIndex;
		while (index < endIndex && DEFINITION_WORDS.contains(tokens.get(index).getText().toLowerCase(Locale.ROOT))) {
			index++;
		}
		return index;
	}
}
