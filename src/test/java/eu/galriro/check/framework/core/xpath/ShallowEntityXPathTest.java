package eu.galriro.check.framework.core.xpath;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests the {@link ShallowEntityXPath} on a parsed Java file, with expressions like those the checks use. Results
 * are written as <code>subtype:name</code>.
 */
class ShallowEntityXPathTest {

	/** A Java file with imports, fields, methods and a nested class. */
	private static final String CODE = """
			package demo;
			import java.util.List;
			import static java.util.Objects.requireNonNull;
			public class Outer {
				private static final int MAX = 3;
				private int count;
				private final String label = new String("x");
				public Outer() {
					count = 0;
				}
				private void helper(final int step) {
					if (step > MAX) {
						count += step;
					}
				}
				private final void print() {
					System.out.println(label);
				}
				static class Inner {
					public void run() {
						new Outer().print();
					}
				}
			}
			""";

	/** The document root of {@link #CODE}, as the check context builds it. */
	private DocumentRootShallowEntity root;

	/** Parses {@link #CODE} and puts its top-level entities under a document root. */
	@BeforeEach
	void parse() throws Exception {
		root = new DocumentRootShallowEntity("Outer.java");
		root.setChildren(ShallowParserFactory.createParser(ELanguage.JAVA)
				.parseTopLevel(ScannerUtils.getTokens(CODE, ELanguage.JAVA)));
	}

	/**
	 * Absolute paths: <code>/</code> selects top-level entities only, <code>//</code> entities at any depth, a
	 * following <code>/</code> step the children of the selected ones; a union is merged into document order
	 * without duplicates, also with a space after <code>//</code> (as in a Python check).
	 */
	@Test
	void selectsAbsolutePathsAndUnions() throws CheckException {
		assertThat(select("/META[subtype('import')]", root)).containsExactly("import:java.util.List");
		assertThat(select("//TYPE", root)).containsExactly("class:Outer", "class:Inner");
		assertThat(select("/TYPE/METHOD", root)).containsExactly("constructor:Outer", "method:helper", "method:print");
		assertThat(select("//TYPE/METHOD[subtype('method') or subtype('static method')]", root))
				.containsExactly("method:helper", "method:print", "method:run");
		assertThat(select("//TYPE//STATEMENT[subtype('if')]", root)).containsExactly("if:null");
		assertThat(select("/TYPE/*[subtype('attribute')]", root)).containsExactly("attribute:MAX", "attribute:count",
				"attribute:label");
		assertThat(select("//METHOD | // TYPE | //METHOD[subtype('constructor')]", root)).containsExactly(
				"class:Outer", "constructor:Outer", "method:helper", "method:print", "class:Inner", "method:run");
	}

	/**
	 * Relative paths start at the context entity: a plain step selects its children, <code>descendant::</code>
	 * its descendants but never the context entity itself, while an absolute path still starts at the root.
	 */
	@Test
	void selectsRelativeToContextEntity() throws CheckException {
		ShallowEntity outer = root.getChildren().getLast();
		ShallowEntity inner = outer.getChildren().getLast();
		assertThat(select("METHOD", outer)).containsExactly("constructor:Outer", "method:helper", "method:print");
		assertThat(select("child::METHOD", inner)).containsExactly("method:run");
		assertThat(select("descendant::TYPE", inner)).isEmpty();
		assertThat(select("descendant::METHOD[not(subtype('constructor') or subtype('static initializer'))] "
				+ "| descendant::STATEMENT", outer)).containsExactly("simple statement:count", "method:helper", "if:null",
						"simple statement:count", "method:print", "simple statement:System", "method:run",
						"simple statement:new");
		assertThat(select("/TYPE", inner)).containsExactly("class:Outer");
	}

	/**
	 * The predicate functions and operators: <code>and</code> binds tighter than <code>or</code>, parentheses and
	 * chained predicates group; modifiers are read from the header only (not a parameter's <code>final</code>
	 * nor the <code>new</code> after <code>=</code>) and ignore case; <code>name-matches</code> matches the whole
	 * name ignoring case and skips entities without a name; a <code>|</code> inside a string is no union;
	 * <code>tokens</code> looks at all included tokens.
	 */
	@Test
	void evaluatesPredicateFunctions() throws CheckException {
		assertThat(select("//ATTRIBUTE[subtype('attribute') and modifiers('private') "
				+ "and not(anymodifier('static', 'final'))]", root)).containsExactly("attribute:count");
		assertThat(select("//ATTRIBUTE[anymodifier('new')]", root)).isEmpty();
		assertThat(select("//METHOD[not(subtype('constructor')) and modifiers('private')]", root))
				.containsExactly("method:helper", "method:print");
		assertThat(select("//METHOD[modifiers('PRIVATE', 'final')]", root)).containsExactly("method:print");
		assertThat(select("//METHOD[subtype('constructor') or modifiers('final') and modifiers('public')]", root))
				.containsExactly("constructor:Outer");
		assertThat(select("//METHOD[(subtype('constructor') or modifiers('final')) and modifiers('private')]", root))
				.containsExactly("method:print");
		assertThat(select("//METHOD[modifiers('private')][not(modifiers('final'))]", root))
				.containsExactly("method:helper");
		assertThat(select("//METHOD[name-matches('HELP') or name-matches(\"pr.*|RUN\")]", root))
				.containsExactly("method:print", "method:run");
		assertThat(select("//STATEMENT[name-matches('null') or subtype('if') and name-matches('.*')]", root))
				.isEmpty();
		assertThat(select("//STATEMENT[tokens('PRINTLN', 'label')]", root)).containsExactly("simple statement:System");
		assertThat(select("/TYPE[tokens('run', 'MAX')]", root)).containsExactly("class:Outer");
		assertThat(select("//METHOD[tokens('run', 'MAX')]", root)).isEmpty();
	}

	/** Invalid expressions fail with a {@link CheckException} naming the expression. */
	@Test
	void rejectsInvalidExpressions() {
		for (String xpath : List.of("//CLASS", "//METHOD[unknown('x')]", "//METHOD[subtype(method)]",
				"//METHOD[subtype('method')", "//METHOD]", "//METHOD |", "parent::TYPE")) {
			assertThatThrownBy(() -> ShallowEntityXPath.select(xpath, root, root)).isInstanceOf(CheckException.class)
					.hasMessageStartingWith("Invalid XPath expression \"" + xpath + "\"");
		}
	}

	/** Returns the entities that the expression selects from the context entity as <code>subtype:name</code>. */
	private List<String> select(String xpath, ShallowEntity contextEntity) throws CheckException {
		return ShallowEntityXPath.select(xpath, contextEntity, root).stream()
				.map(entity -> entity.getSubtype() + ":" + entity.getName()).toList();
	}
}
