package eu.galriro.check.framework.util;

import static org.assertj.core.api.Assertions.assertThat;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.lib.commons.logging.Log4jLogger;

/** Tests the token rules of the language feature parsers. */
class FeatureParserTest {

	/** The Java feature parser. */
	private static final JavaLanguageFeatureParser JAVA = LanguageFeatureParser.JAVA;

	/** Returns the Java tokens of the code. */
	private static List<IToken> tokens(String code) {
		return ScannerUtils.getTokens(code, ELanguage.JAVA);
	}

	/** Returns the first entity of the Java code fragment. */
	private static ShallowEntity parse(String code) throws Exception {
		return ShallowParserFactory.createParser(ELanguage.JAVA).parseFragment(tokens(code)).getFirst();
	}

	/** Declarations split at top-level commas only, also after nested generics closed by one >> token. */
	@Test
	void declarationsSplitAtTopLevelCommas() {
		assertThat(JAVA.getVariableNamesFromTokens(tokens("Map<String, List<String>> m = f(a, b), n;")))
				.extracting(IToken::getText).containsExactly("m", "n");
	}

	/** Writes are assignments, increments and this-qualified assignments; reads and calls are not. */
	@Test
	void variableWrites() {
		List<IToken> tokens = tokens("this.x = 1; y = x + 1; x++; x(); --x;");
		assertThat(JAVA.getVariableWritesFromTokens(tokens, "x", true, false)).containsExactly(2, 12, 20);
		assertThat(JAVA.getVariableWritesFromTokens(tokens, "x", true, true)).containsExactly(2);
	}

	/** Return types drop modifiers and a leading generic parameter list; constructors have none. */
	@Test
	void returnTypesAndThrownTypes() throws Exception {
		ShallowEntity method = parse("public static <T> List<T> get() throws IOException, java.lang.Exception {}");
		assertThat(JAVA.getReturnType(method)).isEqualTo("List<T>");
		assertThat(JavaLanguageFeatureParser.getThrownTypes(method)).containsExactly("IOException",
				"java.lang.Exception");
		assertThat(JavaLanguageFeatureParser.isGenericExceptionClass("java.lang.Exception")).isTrue();
		assertThat(JavaLanguageFeatureParser.isGenericExceptionClass("IOException")).isFalse();
		assertThat(JAVA.getReturnType(parse("class A { A(int x) {} }").getChildren().getFirst())).isNull();
	}

	/**
	 * ABAP parameters: sections, VALUE(…) and escaped names, untyped parameters, TYPE REF TO clauses and types of
	 * clause words only.
	 */
	@Test
	void abapParameterTypes() {
		List<IToken> tokens = ScannerUtils.getTokens("importing value(iv_a) type i it_t type standard table "
				+ "!iv_b type ref to zcl_x optional changing ct_c raising zcx_e.", ELanguage.JAVA);
		List<TypedVariable> parameters = LanguageFeatureParser.ABAP.getTypeInfoForMethodParameters(null, tokens,
				new Log4jLogger(FeatureParserTest.class));
		assertThat(parameters).extracting(TypedVariable::getVariableName).containsExactly("iv_a", "it_t", "iv_b",
				"ct_c");
		assertThat(parameters).extracting(TypedVariable::getTypeName).containsExactly("i", "standard table", "zcl_x",
				null);
	}

	/** A C++ address-of may end the code; an <code>&amp;</code> after <code>]</code> is a bitwise AND. */
	@Test
	void cppAddressOfUsage() {
		assertThat(CppLanguageFeatureParser.containsAddressOfUsage(ScannerUtils.getTokens("p = &x", ELanguage.CPP)))
				.isTrue();
		assertThat(CppLanguageFeatureParser.containsAddressOfUsage(ScannerUtils.getTokens("y = a[1] & b;",
				ELanguage.CPP))).isFalse();
	}
}
