/*
 * Checks C# specific language utilities on parsed snippets: import names, event handler detection,
 * partial classes, base type lists, and variable names in for-like headers and declarations. Each
 * test method feeds several inputs to a private helper that parses or tokenizes them, calls one
 * utility on the C# instance and compares the result.
 */
package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** Test for {@link CsLanguageUtils}. */
public class CsLanguageUtilsTest extends LanguageUtilsTestBase<CsLanguageUtils> {

	/** Creates this test for C#. */
	public CsLanguageUtilsTest() {
		super(LanguageUtils.CS);
	}

	/** Test. */
	public void testGetImportName() throws Exception {
		assertGetImportName("using System;", "System");
		assertGetImportName("using System.Threading;", "System.Threading");
		// An aliasing using directive is expected to give null instead of a name.
		assertGetImportName("using System = S;", null);
	}

	/** Assert. */
	private void assertGetImportName(String input, String expected)
			throws Exception {
		ShallowEntity entity = parseTopLevel(input);

		String name = utils.getImportName(entity);

		assertEquals(expected, name);
	}

	/** Test. */
	public void testIsEventHandler() throws Exception {
		assertIsEventHandler("void foo() {}", false);
		// A handler needs a void return and an object plus EventArgs parameter pair;
		// SpecialEventArgs also qualifies, so the second type is not matched by its exact name.
		assertIsEventHandler("int foo(object o, EventArgs e) {}", false);
		assertIsEventHandler("void foo(object o, EventArgs e) {}", true);
		assertIsEventHandler("void foo(object o, SpecialEventArgs e) {}", true);
	}

	/** Assert. */
	private void assertIsEventHandler(String input, boolean expected)
			throws Exception {
		ShallowEntity entity = parseFragment(input);

		boolean actual = utils.isEventHandler(entity);

		assertEquals(expected, actual);
	}

	/** Test. */
	public void testIsPartial() throws Exception {
		assertIsPartial("public class Foo {}", false);
		assertIsPartial("public partial class Foo {}", true);
	}

	/** Assert. */
	private void assertIsPartial(String input, boolean expected)
			throws Exception {
		ShallowEntity entity = parseFragment(input);

		boolean actual = utils.isPartial(entity);

		assertEquals(expected, actual);
	}

	/** Test. */
	public void testGetParentNames() throws Exception {
		assertGetParentNames("class Foo {}");
		assertGetParentNames("class Foo : A {}", "A");
		assertGetParentNames("class Foo : A, B {}", "A", "B");
		// Commas inside type arguments do not split a parent, so A<C<E,F>,D> stays one name with
		// its arguments.
		assertGetParentNames("class Foo : A<C<E,F>,D>, B {}", "A<C<E,F>,D>", "B");
	}

	/** Assert. */
	private void assertGetParentNames(String input, String... expected)
			throws Exception {
		ShallowEntity entity = parseTopLevel(input);

		List<String> names = utils.getParentNames(entity);

		assertEquals(expected, names);
	}

	/** Test. */
	public void testGetVariableNamesFromForLikeTokens() {
		// An empty expected string means no names: a bare expression in using, or an assignment
		// without a type in a for header, declares nothing.
		assertGetVariableNamesFromForLikeTokens("using(t)", ETokenType.RPAREN,
				"");
		assertGetVariableNamesFromForLikeTokens("using(int x = 2)",
				ETokenType.RPAREN, "x");
		assertGetVariableNamesFromForLikeTokens("for(x = 2; x < 5; x++)",
				ETokenType.SEMICOLON, "");
		assertGetVariableNamesFromForLikeTokens("for(int x = 2, y; x < 5; x++)",
				ETokenType.SEMICOLON, "x y");
	}

	/** Assert. */
	private void assertGetVariableNamesFromForLikeTokens(String input,
			ETokenType endToken, String expected) {
		List<IToken> tokens = tokenize(input);

		List<IToken> names = utils
				.getVariableNamesFromForLikeTokens(tokens, endToken);

		assertTokens(expected, names);
	}

	/** Test. */
	public void testGetVariableDeclarationNamesFromTokens() {
		assertGetVariableDeclarationNamesFromTokens("int x = 2, y;", "x y");
		// Modifiers such as const, volatile, public and readonly are skipped, and only the
		// declarator names are returned.
		assertGetVariableDeclarationNamesFromTokens("const volatile int x = 2, y;", "x y");
		assertGetVariableDeclarationNamesFromTokens("public readonly int x;", "x");
	}

	/** Assert. */
	private void assertGetVariableDeclarationNamesFromTokens(String input,
			String expected) {
		List<IToken> tokens = tokenize(input);

		List<IToken> names = utils
				.getVariableDeclarationNamesFromTokens(tokens);

		assertTokens(expected, names);
	}
}
