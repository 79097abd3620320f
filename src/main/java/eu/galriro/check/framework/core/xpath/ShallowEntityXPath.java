package eu.galriro.check.framework.core.xpath;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Evaluates XPath-like expressions over shallow entities, which checks use to select entities. Supported are
 * unions (<code>|</code>) of paths; absolute paths (<code>/TYPE</code>: top-level entities, <code>//TYPE</code>:
 * entities at any depth) and relative ones (<code>METHOD</code>: children of the context entity,
 * <code>descendant::METHOD</code>: its descendants); steps joined by <code>/</code> (children) or <code>//</code>
 * (descendants); entity types or <code>*</code> as node tests; and predicates combining with <code>and</code>,
 * <code>or</code>, <code>not(..)</code> and parentheses the functions
 * <ul>
 * <li><code>subtype('s')</code>: the subtype equals s,</li>
 * <li><code>modifiers('a', ..)</code> / <code>anymodifier('a', ..)</code>: all / any of the given keywords appear
 * in the entity's header before its first <code>(</code>, <code>{</code>, <code>=</code> or <code>;</code>
 * (compared ignoring case),</li>
 * <li><code>name-matches('regex')</code>: the name matches the regular expression (ignoring case),</li>
 * <li><code>tokens('t', ..)</code>: each given text is the text of one of the entity's tokens (ignoring case).</li>
 * </ul>
 * The selected entities are returned in document order, each once.
 */
public final class ShallowEntityXPath {

	/** The lexical units: strings, names (with dashes), <code>//</code>, <code>::</code> and single characters. */
	private static final Pattern LEXEME = Pattern.compile("\\s*('[^']*'|\"[^\"]*\"|[A-Za-z_][A-Za-z0-9_-]*|//|::|\\S)");

	/** Texts that end an entity's header for the modifier functions. */
	private static final Set<String> HEADER_ENDS = Set.of("(", "{", "=", ";");

	/** The lexemes of the expression. */
	private final List<String> lexemes = new ArrayList<>();

	/** The expression, for messages. */
	private final String expression;

	/** The index of the next lexeme. */
	private int position = 0;

	/** Splits the expression into lexemes. */
	private ShallowEntityXPath(String expression) throws CheckException {
		this.expression = expression;
		Matcher matcher = LEXEME.matcher(expression);
		int end = 0;
		while (matcher.find() && matcher.start() == end) {
			lexemes.add(matcher.group(1));
			end = matcher.end();
		}
		if (!expression.substring(end).isBlank()) {
			throw error("unexpected character at offset " + end);
		}
	}

	/**
	 * Returns the entities the expression selects. Relative paths start at the context entity, absolute ones at
	 * the document root.
	 */
	public static List<ShallowEntity> select(String xpath, ShallowEntity contextEntity, ShallowEntity documentRoot)
			throws CheckException {
		ShallowEntityXPath parser = new ShallowEntityXPath(xpath);
		Set<ShallowEntity> result = Collections.newSetFromMap(new IdentityHashMap<>());
		do {
			result.addAll(parser.parsePath(contextEntity, documentRoot));
		} while (parser.accept("|"));
		if (parser.position < parser.lexemes.size()) {
			throw parser.error("unexpected '" + parser.lexemes.get(parser.position) + "'");
		}
		return result.stream().sorted(Comparator.comparingInt(ShallowEntity::getStartOffset)
				.thenComparingInt(ShallowEntityXPath::getDepth)).toList();
	}

	/** Parses one path and returns the entities it selects. */
	private List<ShallowEntity> parsePath(ShallowEntity contextEntity, ShallowEntity documentRoot)
			throws CheckException {
		List<ShallowEntity> nodes = List.of(contextEntity);
		boolean descendants = false;
		if (accept("//")) {
			nodes = List.of(documentRoot);
			descendants = true;
		} else if (accept("/")) {
			nodes = List.of(documentRoot);
		}
		while (true) {
			nodes = parseStep(nodes, descendants);
			if (accept("//")) {
				descendants = true;
			} else if (accept("/")) {
				descendants = false;
			} else {
				return nodes;
			}
		}
	}

	/** Parses a step and returns the entities it selects from the given ones. */
	private List<ShallowEntity> parseStep(List<ShallowEntity> nodes, boolean descendants) throws CheckException {
		String name = next();
		if (accept("::")) {
			if (name.equals("descendant")) {
				descendants = true;
			} else if (!name.equals("child")) {
				throw error("unsupported axis " + name);
			}
			name = next();
		}
		Predicate<ShallowEntity> test = parseNodeTest(name);
		while (accept("[")) {
			test = test.and(parseOr());
			expect("]");
		}
		Set<ShallowEntity> selected = Collections.newSetFromMap(new IdentityHashMap<>());
		for (ShallowEntity node : nodes) {
			Stream<ShallowEntity> candidates = node.getChildren().stream();
			if (descendants) {
				candidates = candidates.flatMap(ShallowEntityXPath::withDescendants);
			}
			candidates.filter(test).forEach(selected::add);
		}
		return new ArrayList<>(selected);
	}

	/** Returns the test of an entity type name or <code>*</code>. */
	private Predicate<ShallowEntity> parseNodeTest(String name) throws CheckException {
		if (name.equals("*")) {
			return entity -> true;
		}
		try {
			EShallowEntityType type = EShallowEntityType.valueOf(name);
			return entity -> entity.getType() == type;
		} catch (IllegalArgumentException e) {
			throw error("unknown entity type " + name);
		}
	}

	/** Parses a disjunction. */
	private Predicate<ShallowEntity> parseOr() throws CheckException {
		Predicate<ShallowEntity> result = parseAnd();
		while (accept("or")) {
			result = result.or(parseAnd());
		}
		return result;
	}

	/** Parses a conjunction. */
	private Predicate<ShallowEntity> parseAnd() throws CheckException {
		Predicate<ShallowEntity> result = parseCondition();
		while (accept("and")) {
			result = result.and(parseCondition());
		}
		return result;
	}

	/** Parses a function call, a negation or a parenthesized condition. */
	private Predicate<ShallowEntity> parseCondition() throws CheckException {
		if (accept("(")) {
			Predicate<ShallowEntity> inner = parseOr();
			expect(")");
			return inner;
		}
		String function = next();
		expect("(");
		if (function.equals("not")) {
			Predicate<ShallowEntity> inner = parseOr();
			expect(")");
			return inner.negate();
		}
		List<String> arguments = new ArrayList<>();
		do {
			String argument = next();
			if (argument.length() < 2 || !(argument.startsWith("'") || argument.startsWith("\""))) {
				throw error("expected a string argument of " + function);
			}
			arguments.add(argument.substring(1, argument.length() - 1));
		} while (accept(","));
		expect(")");
		return createFunction(function, arguments);
	}

	/** Creates the test of the given function. */
	private Predicate<ShallowEntity> createFunction(String function, List<String> arguments) throws CheckException {
		switch (function) {
		case "subtype":
			return entity -> arguments.getFirst().equals(entity.getSubtype());
		case "modifiers":
			return entity -> getModifiers(entity).containsAll(lowerCase(arguments));
		case "anymodifier":
			return entity -> lowerCase(arguments).stream().anyMatch(getModifiers(entity)::contains);
		case "name-matches":
			Pattern pattern = Pattern.compile(arguments.getFirst(), Pattern.CASE_INSENSITIVE);
			return entity -> entity.getName() != null && pattern.matcher(entity.getName()).matches();
		case "tokens":
			return entity -> lowerCase(entity.includedTokens().stream().map(IToken::getText).toList())
					.containsAll(lowerCase(arguments));
		default:
			throw error("unknown function " + function);
		}
	}

	/** Returns the keywords (lower case) of the entity's header. */
	private static List<String> getModifiers(ShallowEntity entity) {
		return lowerCase(entity.ownStartTokens().stream().takeWhile(token -> !HEADER_ENDS.contains(token.getText()))
				.filter(token -> token.getType().isKeyword()).map(IToken::getText).toList());
	}

	/** Returns the texts in lower case. */
	private static List<String> lowerCase(List<String> texts) {
		return texts.stream().map(String::toLowerCase).toList();
	}

	/** Returns the entity followed by its descendants in document order. */
	private static Stream<ShallowEntity> withDescendants(ShallowEntity entity) {
		return Stream.concat(Stream.of(entity),
				entity.getChildren().stream().flatMap(ShallowEntityXPath::withDescendants));
	}

	/** Returns the number of ancestors of the entity. */
	private static int getDepth(ShallowEntity entity) {
		int depth = 0;
		for (ShallowEntity parent = entity.getParent(); parent != null; parent = parent.getParent()) {
			depth++;
		}
		return depth;
	}

	/** Consumes the next lexeme if it equals the given text. */
	private boolean accept(String text) {
		if (position < lexemes.size() && lexemes.get(position).equals(text)) {
			position++;
			return true;
		}
		return false;
	}

	/** Consumes the next lexeme, which must equal the given text. */
	private void expect(String text) throws CheckException {
		if (!accept(text)) {
			throw error("expected '" + text + "'");
		}
	}

	/** Consumes and returns the next lexeme. */
	private String next() throws CheckException {
		if (position >= lexemes.size()) {
			throw error("unexpected end");
		}
		return lexemes.get(position++);
	}

	/** Creates the exception for an invalid expression. */
	private CheckException error(String problem) {
		return new CheckException("Invalid XPath expression \"" + expression + "\": " + problem);
	}
}
