package eu.galriro.check.cpp;

import static org.assertj.core.api.Assertions.assertThat;

import eu.galriro.check.cpp.misra.CppExternDeclarationsExtractorPhase;
import eu.galriro.check.cpp.misra.switches.CppNoreturnMethodExtractorPhase;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.TokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;

/** Tests which declarations the global phases of the C and C++ checks extract from a file. */
class CppPhasesTest {

	/**
	 * Extern declarations are found in and outside <code>extern "C"</code> blocks, one per declarator; the block
	 * itself is none.
	 */
	@Test
	void extractsExternDeclarations() throws Exception {
		TokenElementContext file = new TokenElementContext("a.cpp", ELanguage.CPP, """
				extern "C" {
				extern int inBlock;
				}
				extern void function(int value, int other);
				extern int first, *second;
				int defined = 1;
				static int internal;
				""");
		assertThat(new CppExternDeclarationsExtractorPhase().extract(file)).extracting(IExtractedValue::getValue)
				.containsExactly("inBlock", "function", "first",
				"second");
	}

	/** A declaration with a linkage specification but no block is an extern declaration. */
	@Test
	void extractsExternDeclarationWithLinkageSpecification() throws Exception {
		TokenElementContext file = new TokenElementContext("a.cpp", ELanguage.CPP, "extern \"C\" int linked;\n");
		assertThat(new CppExternDeclarationsExtractorPhase().extract(file)).extracting(IExtractedValue::getValue)
				.containsExactly("linked");
	}

	/** Each way of declaring a function not to return is recognized; other functions are not. */
	@Test
	void extractsNoreturnFunctions() throws Exception {
		TokenElementContext cpp = new TokenElementContext("a.cpp", ELanguage.CPP, """
				[[noreturn]] void standard(void);
				void gnu(void) __attribute__((noreturn));
				void returns(void);
				""");
		TokenElementContext c = new TokenElementContext("b.c", ELanguage.C, """
				_Noreturn void c11(int code)
				{
					exit(code);
				}
				""");
		CppNoreturnMethodExtractorPhase phase = new CppNoreturnMethodExtractorPhase();
		assertThat(phase.extract(cpp)).extracting(IExtractedValue::getValue).containsExactly("standard", "gnu");
		assertThat(phase.extract(c)).extracting(IExtractedValue::getValue).containsExactly("c11");
	}
}
