package eu.galriro.check.framework.preprocessor;

import static org.assertj.core.api.Assertions.assertThat;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.TokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Tests the preprocessed code views of C-family files (both C preprocessor families, joined through
 * {@link PreprocessorFactory}) and the C, C++ and Objective-C shallow parsers as the analyzer joins them.
 */
class CFamilyPreprocessingAndParsingTest {

	/** A header with an include guard and a function-like macro. */
	private static final String HEADER = """
			#ifndef UTIL_H
			#define UTIL_H
			#define SQUARE(x) ((x) * (x))
			int helper(void);
			#endif
			""";

	/** A C file using the header, an object-like macro, #ifdef and an arithmetic #if/#elif. */
	private static final String MAIN = """
			#include "inc/util.h"
			#include "inc/util.h"
			#define SIZE 4
			#define SELF SELF + 1
			#ifdef DEBUG
			int debugOnly;
			#endif
			#if SIZE > 10
			int big;
			#elif SIZE * 2 == 8 && defined(SQUARE)
			int area = SQUARE(SIZE);
			#else
			int other;
			#endif
			int self = SELF;
			""";

	/**
	 * Preprocessed tokens of a C file: both macro kinds are expanded, the inactive branches dropped and the header's
	 * tokens (once, the guard holds) come in at the include; a self-referencing macro stops after one expansion.
	 */
	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void preprocessesCFile(boolean useNewPreprocessor) {
		System.setProperty(EFeatureToggle.USE_NEW_PREPROCESSOR.getId(), String.valueOf(useNewPreprocessor));
		try {
			TokenElementContext main = new TokenElementContext("src/main.c", ELanguage.C, MAIN);
			TokenElementContext header = new TokenElementContext("src/inc/util.h", ELanguage.C, HEADER);
			main.setIncludableFiles(List.of(main, header));
			List<IToken> tokens = main.getTokens(ECodeViewOption.FILTERED_PREPROCESSED);
			assertThat(text(tokens)).isEqualTo(
					"int helper ( void ) ; int area = ( ( 4 ) * ( 4 ) ) ; int self = SELF + 1 ;");
			assertThat(tokens.get(0).getLineNumber()).isEqualTo(1);
			assertThat(TokenUtils.isMacroGenerated(tokens.get(0))).isTrue();
			assertThat(TokenUtils.isMacroGenerated(tokens.get(6))).isFalse();
		} finally {
			System.clearProperty(EFeatureToggle.USE_NEW_PREPROCESSOR.getId());
		}
	}

	/**
	 * Variadic macros (with the GNU comma, and with an empty first variadic argument), stringification of quotes, of an
	 * expanded argument and of a parameter named like a directive, recursion that stops, two macros naming each other,
	 * #undef, an #if nested in a dropped region and #if conditions: a guard with a comment, a hex literal, a literal
	 * beyond int and C's integer division.
	 */
	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void expandsMacroCornerCases(boolean useNewPreprocessor) {
		System.setProperty(EFeatureToggle.USE_NEW_PREPROCESSOR.getId(), String.valueOf(useNewPreprocessor));
		try {
			TokenElementContext context = new TokenElementContext("a.c", ELanguage.C, """
					#define LOG(fmt, ...) printf(fmt, ## __VA_ARGS__)
					#define STR(x) #x
					#define XSTR(x) STR(x)
					#define V 3
					#define F(x) F(x + 1)
					#define S(iface) #iface
					#define G(x, ...) g(x, __VA_ARGS__)
					#define A B
					#define B A
					#define C A B
					LOG("a"); LOG("b", 1); STR(say "hi"); XSTR(V); F(2); S(eth0); G(a, , b); C;
					#undef V
					#ifdef V
					#if 1
					int nested;
					#endif
					#else
					int end;
					#endif
					#ifndef GUARD /* guard */
					int a;
					#endif
					#if 0xA
					int b;
					#endif
					#if 99999999999
					int c;
					#endif
					#if 7 / 2 == 3
					int d;
					#endif
					""");
			assertThat(text(context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED))).isEqualTo(
					"printf ( \"a\" ) ; printf ( \"b\" , 1 ) ; \"say \\\"hi\\\"\" ; \"3\" ; F ( 2 + 1 ) ; \"eth0\" ; "
							+ "g ( a , , b ) ; A B ; int end ; int a ; int b ; int c ; int d ;");
		} finally {
			System.clearProperty(EFeatureToggle.USE_NEW_PREPROCESSOR.getId());
		}
	}

	/** Without the header among the analyzed files, the include is dropped and the rest still preprocessed. */
	@Test
	void dropsUnresolvedInclude() {
		TokenElementContext main = new TokenElementContext("main.c", ELanguage.C,
				"#include \"missing.h\"\n#define N 2\nint n = N;");
		assertThat(text(main.getTokens(ECodeViewOption.UNFILTERED_PREPROCESSED))).isEqualTo("int n = 2 ;");
	}

	/** IEC 61131-3: the conditional pragmas keep the taken branch only. */
	@Test
	void preprocessesStructuredText() {
		TokenElementContext context = new TokenElementContext("a.st", ELanguage.IEC61131, """
				{define SIM}
				{IF defined(SIM) AND NOT defined(REAL)} x := 1; (* sim *)
				{ELSE} x := 2;
				{END_IF}
				""");
		assertThat(text(context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED))).isEqualTo("x := 1 ;");
	}

	/** C: functions, declarations, function pointers, types, typedefs, attributes and statements. */
	@Test
	void parsesCFile() throws CheckException {
		assertEntities("a.c", ELanguage.C, """
				#pragma once
				struct point { int x; };
				typedef int (*callback)(int);
				static const char *names[] = { "a" }, *other;
				int (*handler)(void);
				int count(int n);
				int main(void) {
					switch (count(1)) {
					case 1: puts("one"); break;
					default: ;
					}
					if (1) { } else if (2) return 1; else { }
					{ int new = 0; }
					;
				}
				""", """
				META: pragma directive: #pragma once (lines 1-1)
				TYPE: struct: point (lines 2-2)
				  ATTRIBUTE: attribute: x (lines 2-2)
				TYPE: typedef: callback (lines 3-3)
				ATTRIBUTE: attribute: names (lines 4-4)
				METHOD: function pointer declaration: handler (lines 5-5)
				METHOD: function declaration: count (lines 6-6)
				METHOD: function: main (lines 7-15)
				  STATEMENT: switch: null (lines 8-11)
				    STATEMENT: case: 1 (lines 9-9)
				    STATEMENT: simple statement: puts (lines 9-9)
				    STATEMENT: simple statement: break (lines 9-9)
				    STATEMENT: default: null (lines 10-10)
				    STATEMENT: empty statement: null (lines 10-10)
				  STATEMENT: if: null (lines 12-12)
				  STATEMENT: else if: null (lines 12-12)
				    STATEMENT: simple statement: return (lines 12-12)
				  STATEMENT: else: null (lines 12-12)
				  STATEMENT: anonymous block: null (lines 13-13)
				    STATEMENT: simple statement: int (lines 13-13)
				  STATEMENT: empty statement: null (lines 14-14)
				""");
	}

	/** C++: namespaces, templates before their class, access specifiers, members and qualified definitions. */
	@Test
	void parsesCppFile() throws CheckException {
		assertEntities("a.cpp", ELanguage.CPP, """
				namespace ns {
				template <typename T, typename U = std::vector<int>>
				class Box : public Base<T> {
				public:
					explicit Box(T value) : value_(value), other_{1} {}
					virtual ~Box() = default;
					T get() const override { return value_; }
					bool operator==(const Box &o) const;
				private:
					T value_;
					enum class Kind : int { A, B = 2 };
				};
				}
				ns::Box<int>::Box(int v) : value_(v) {}
				""", """
				TYPE: namespace: ns (lines 1-13)
				  META: template: null (lines 2-2)
				  TYPE: class: Box (lines 3-12)
				    META: public: null (lines 4-4)
				    METHOD: constructor: Box (lines 5-5)
				    METHOD: destructor declaration: ~Box (lines 6-6)
				    METHOD: function: get (lines 7-7)
				      STATEMENT: simple statement: return (lines 7-7)
				    METHOD: function declaration: operator== (lines 8-8)
				    META: private: null (lines 9-9)
				    ATTRIBUTE: attribute: value_ (lines 10-10)
				    TYPE: enum: Kind (lines 11-11)
				      ATTRIBUTE: enum literal: A (lines 11-11)
				      ATTRIBUTE: enum literal: B (lines 11-11)
				METHOD: constructor: ns::Box<int>::Box (lines 14-14)
				""");
	}

	/** A class body whose first member starts with a type name holds members, not enum literals. */
	@Test
	void parsesClassStartingWithTypeName() throws CheckException {
		assertEntities("a.cpp", ELanguage.CPP, "class A { Foo bar; };\n", """
				TYPE: class: A (lines 1-1)
				  ATTRIBUTE: attribute: bar (lines 1-1)
				""");
	}

	/** Objective-C: interface and implementation with properties and methods, functions and blocks. */
	@Test
	void parsesObjectiveCFile() throws CheckException {
		assertEntities("a.m", ELanguage.OBJECTIVE_C, """
				@class Foo;
				@interface Person : NSObject <NSCopying>
				@property (nonatomic, copy) NSString *name;
				- (void)greet:(NSString *)other;
				@end
				@implementation Person
				- (void)greet:(NSString *)other {
					@autoreleasepool { NSLog(@"Hi %@", other); }
				}
				@end
				int main(int argc, char **argv) { return 0; }
				""", """
				META: forward declaration: Foo (lines 1-1)
				TYPE: @interface: Person (lines 2-5)
				  ATTRIBUTE: property: name (lines 3-3)
				  METHOD: function declaration: greet (lines 4-4)
				TYPE: @implementation: Person (lines 6-10)
				  METHOD: function: greet (lines 7-9)
				    STATEMENT: autoreleasepool: null (lines 8-8)
				      STATEMENT: simple statement: NSLog (lines 8-8)
				METHOD: function: main (lines 11-11)
				  STATEMENT: simple statement: return (lines 11-11)
				""");
	}

	/** Asserts that the code parses (in the analyzer's preprocessed view) into the expected entity tree. */
	private static void assertEntities(String path, ELanguage language, String code, String expected)
			throws CheckException {
		List<ShallowEntity> entities = new TokenElementContext(path, language, code)
				.getAbstractSyntaxTree(ECodeViewOption.FILTERED);
		assertThat(entities.stream().map(ShallowEntity::toString).collect(Collectors.joining()).replace("\n\n", "\n"))
				.isEqualTo(expected);
	}

	/** Returns the texts of the tokens, separated by spaces. */
	private static String text(List<IToken> tokens) {
		return tokens.stream().map(IToken::getText).collect(Collectors.joining(" "));
	}
}
