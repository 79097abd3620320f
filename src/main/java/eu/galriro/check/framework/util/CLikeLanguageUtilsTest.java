/*
 * Exercises the C-like language utilities through the Java instance, turning snippets into tokens
 * or shallow entities with the base class helpers and checking what each utility extracts. Each
 * test method pairs with a private assert helper that parses the input, makes one call on utils
 * and compares the result, so a new case is one more assert line. Token results are compared
 * against space-separated text through assertTokens.
 */
package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.collections.Pair;

/** Tests for the utils of C-like languages. */
public class CLikeLanguageUtilsTest extends LanguageUtilsTestBase<JavaLanguageUtils> {

	/** Creates this test for Java. */
	public CLikeLanguageUtilsTest() {
		// The Java instance supplies the C-like behaviour under test, matching the
		// JavaLanguageUtils type argument.
		super(LanguageUtils.JAVA);
	}

	/** Test. */
	public void testIsVariableDeclaration() {
		// A type before the name marks a declaration, while a plain assignment to an existing name
		// does not.
		assertIsVariableDeclaration("int x = 5;", true);
		assertIsVariableDeclaration("x = 5;", false);
	}

	/** Assert. */
	private void assertIsVariableDeclaration(String input, boolean expected) {
		List<IToken> tokens = tokenize(input);

		boolean actual = utils.isVariableDeclaration(tokens);

		assertEquals(expected, actual);
	}

	/** Test. */
	public void testMatchesFullQualifiedTypeName() {
		// A fully qualified name matches whatever is imported, while a simple name matches only
		// when its namespace is among the imported ones, so String resolves through java.lang but
		// JFrame does not.
		List<String> importedNamespaces = Arrays.asList("java.lang",
				"java.util");

		// Should match
		assertTrue(utils.matchesFullQualifiedTypeName("java.lang.String",
				importedNamespaces, "java.lang.String"));

		// Should match as java.lang is imported
		assertTrue(utils.matchesFullQualifiedTypeName("String",
				importedNamespaces, "java.lang.String"));

		// Should match
		assertTrue(utils.matchesFullQualifiedTypeName("javax.swing.JFrame",
				importedNamespaces, "javax.swing.JFrame"));

		// Should not match as JFrame is not directly imported
		assertFalse(utils.matchesFullQualifiedTypeName("JFrame",
				importedNamespaces, "javax.swing.JFrame"));
	}

	/** Test. */
	public void testExtractConditionTokens() throws Exception {
		assertExtractConditionTokens(";if(x == 0 && y > 3) { foo();  }",
				"x == 0 && y > 3");
		// For a for loop only the middle clause counts as the condition; the initializer and the
		// update are left out.
		assertExtractConditionTokens(
				";for(int x = 0; x == 0 && y > 3; x++) { foo(); }",
				"x == 0 && y > 3");
		// In a do-while the condition follows the body and is still expected in full.
		assertExtractConditionTokens(";do { foo(); } while (x == 0 && y > 3);",
				"x == 0 && y > 3");
	}

	/** Assert. */
	private void assertExtractConditionTokens(String input, String expected)
			throws Exception {
		// Each input starts with a semicolon, and index 1 picks the entity after it.
		ShallowEntity entity = parseFragmentAtIndex(input, 1);

		List<IToken> tokens = utils.extractConditionTokens(entity);

		assertTokens(expected, tokens);
	}

	/** Test. */
	public void testIsStatic() throws Exception {
		assertIsStatic("private static int x = 5;", true);
		assertIsStatic("private int x = 5;", false);
	}

	/** Assert. */
	private void assertIsStatic(String input, boolean expected)
			throws Exception {
		ShallowEntity entity = parseFragment(input);

		assertEquals(expected, utils.isStatic(entity));
	}

	/** Test. */
	public void testHasOnlyStaticMembers() throws Exception {
		// A class with no members is expected to report false, so the check needs at least one
		// member, and a single non-static field also makes it false.
		assertHasOnlyStaticMembers("class Test {}", false);
		assertHasOnlyStaticMembers("class Test { static void foo(){} }", true);
		assertHasOnlyStaticMembers("class Test { static void foo(){} int bar;}", false);
	}

	/** Assert. */
	private void assertHasOnlyStaticMembers(String input, boolean expected) throws Exception {
		ShallowEntity entity = parseFragment(input);

		boolean actual = utils.hasOnlyStaticMembers(entity);

		assertEquals(expected, actual);
	}

	/** Test. */
	public void testGetGenericNames() throws Exception {
		// No type parameters give an empty list; several are split at the commas and kept in
		// declaration order.
		assertGetGenericNames("class Test {}");
		assertGetGenericNames("class Test<A> {}", "A");
		assertGetGenericNames("class Test<A,B,C> {}", "A", "B", "C");
	}

	/** Assert. */
	private void assertGetGenericNames(String input, String... expected)
			throws Exception {
		ShallowEntity entity = parseFragment(input);

		List<String> names = utils.getGenericNames(entity);

		assertEquals(expected, names);
	}

	/** Test. */
	public void testHasVoidReturnType() throws Exception {
		assertHasVoidReturnType("void foo() {}", true);
		assertHasVoidReturnType("int bar() {}", false);
		// A generic return type counts as non-void.
		assertHasVoidReturnType("List<Integer> foobar() {}", false);
	}

	/** Assert. */
	private void assertHasVoidReturnType(String input, boolean expected)
			throws Exception {
		ShallowEntity entity = parseFragment(input);

		boolean actual = utils.hasVoidReturnType(entity);

		assertEquals(expected, actual);
	}

	/** Test. */
	public void testGetParameterTokens() throws Exception {
		assertGetParameterTokens("void foo() {}");
		assertGetParameterTokens("void bar(int x) {}", "int x");
		// A qualified parameter type stays in one token list together with its name.
		assertGetParameterTokens("void foobar(int x, java.util.String y) {}",
				"int x", "java.util.String y");
	}

	/** Assert. */
	private void assertGetParameterTokens(String input, String... expected)
			throws Exception {
		ShallowEntity entity = parseFragment(input);

		List<List<IToken>> parameterTokens = utils
				.getParameterTokens(entity);

		// Sizes are compared first so that the loop below never reads past the end of the actual
		// list.
		assertEquals(
				"Expected parameter token lists to have equal sizes.",
				expected.length, parameterTokens.size());
		for (int i = 0; i < expected.length; i++) {
			assertTokens(expected[i], parameterTokens.get(i));
		}
	}

	/** Test. */
	public void testGetVariableNamesFromTokens() {
		// The initializer with its anonymous class body after y must neither add names nor break
		// the split, and the type Foo is not a name, giving x y z.
		List<IToken> tokens = tokenize("Foo x, y = new Foo() {}, z;");

		List<IToken> names = utils
				.getVariableNamesFromTokens(tokens);

		assertTokens("x y z", names);
	}

	/** Test. */
	public void testGetModifiersAndTypeFromTokens() {
		assertGetModifiersAndTypeFromTokens("int x = 5;", "int");
		// Modifiers come back in source order as the first part of the pair and the type as the
		// second.
		assertGetModifiersAndTypeFromTokens("final static String x;", "String",
				"final", "static");
		// Type arguments are dropped, so nested generics reduce to the outer type, while a
		// qualified type keeps its dotted form.
		assertGetModifiersAndTypeFromTokens("List<List<String>> x;", "List");
		assertGetModifiersAndTypeFromTokens(
				"final java.util.List<List<String>> x = null;",
				"java.util.List", "final");
	}

	/** Assert. */
	private void assertGetModifiersAndTypeFromTokens(String input,
			String typeName, String... modifiers) {
		List<IToken> tokens = tokenize(input);

		Pair<List<String>, String> modifiersAndType = utils
				.getModifiersAndTypeFromTokens(tokens);

		assertEquals(typeName, modifiersAndType.getSecond());
		assertEquals(modifiers, modifiersAndType.getFirst());
	}

	/** Test. */
	public void testGetTypeNameStartIndex() {
		assertGetTypeNameStartIndex("String", 0, 0);
		assertGetTypeNameStartIndex("java.util.List", 0, 0);
	}

	/** Assert. */
	private void assertGetTypeNameStartIndex(String input, int lastIndex,
			int expectedIndex) {
		List<IToken> tokens = tokenize(input);

		int actualIndex = utils.getTypeNameStartIndex(tokens,
				lastIndex);

		assertEquals(actualIndex, expectedIndex);
	}

	/** Test. */
	public void testGetVariableNameFromCatchTokens() {
		assertGetVariableNameFromCatchTokens("catch(Exception x)", "x");
		// A final modifier before the type does not change which token is the name.
		assertGetVariableNameFromCatchTokens("catch(final Exception x)", "x");
	}

	/** Assert. */
	private void assertGetVariableNameFromCatchTokens(String input,
			String expected) {
		List<IToken> tokens = tokenize(input);

		IToken name = utils
				.getVariableNameFromCatchTokens(tokens);

		assertEquals(expected, name.getText());
	}

	/** Test. */
	public void testGetTypeNameFromCatchTokens() {
		// A catch without a variable name still yields its type, and a qualified type is returned
		// with its dots.
		assertGetTypeNameFromCatchTokens("catch(Exception)", "Exception");
		assertGetTypeNameFromCatchTokens("catch(Exception x)", "Exception");
		assertGetTypeNameFromCatchTokens("catch(final Exception x)", "Exception");
		assertGetTypeNameFromCatchTokens("catch(final java.lang.Exception x)",
				"java.lang.Exception");
	}

	/** Assert. */
	private void assertGetTypeNameFromCatchTokens(String input, String expected) {
		List<IToken> tokens = tokenize(input);

		String name = utils
				.getTypeNameFromCatchTokens(tokens);

		assertEquals(expected, name);
	}

	/** Test. */
	public void testGetVariableTokensFromForLikeTokens() {
		// The end token type sets where the declaration stops: the semicolon for a for header, the
		// closing parenthesis for a try resource; the keyword, the opening parenthesis and the end
		// token are not included.
		assertGetVariableTokensFromForLikeTokens("for (int x = 5; x < 10; x++)",
				ETokenType.SEMICOLON, "int x = 5");
		assertGetVariableTokensFromForLikeTokens("try (int x = 5)",
				ETokenType.RPAREN, "int x = 5");
	}

	/** Assert. */
	private void assertGetVariableTokensFromForLikeTokens(String input,
			ETokenType endToken, String expected) {
		List<IToken> tokens = tokenize(input);

		List<IToken> variableTokens = utils
				.getVariableTokensFromForLikeTokens(tokens, endToken);

		assertTokens(expected, variableTokens);
	}
}
