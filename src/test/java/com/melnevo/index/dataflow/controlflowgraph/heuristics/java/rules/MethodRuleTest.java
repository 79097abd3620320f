package com.melnevo.index.dataflow.controlflowgraph.heuristics.java.rules;

import static org.assertj.core.api.Assertions.assertThat;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Tests the parameter extraction of the Java method rule. */
class MethodRuleTest {

	/** Annotation argument lists, nested ones included, are skipped; a method without parameters has none. */
	@Test
	void extractsParameterListBehindAnnotations() throws Exception {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(
				ShallowParserFactory.createParser(ELanguage.JAVA).parseTopLevel(ScannerUtils.getTokens(
						"class C { @a.A(x = @B(f(1))) @Deprecated void m(@Nonnull int a, String b) { } void n() { } }",
						ELanguage.JAVA)),
				EShallowEntityType.METHOD);
		assertThat(parameters(methods.get(0))).isEqualTo("@ Nonnull int a , String b");
		assertThat(parameters(methods.get(1))).isEmpty();
	}

	/** Returns the texts of the method's parameter tokens, joined by spaces. */
	private static String parameters(ShallowEntity method) {
		return new MethodRule().extractParameterListTokens(method).stream().map(IToken::getText)
				.collect(Collectors.joining(" "));
	}
}
