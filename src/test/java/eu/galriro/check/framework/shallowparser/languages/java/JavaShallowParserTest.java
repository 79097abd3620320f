package eu.galriro.check.framework.shallowparser.languages.java;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserTestBase;

import org.junit.jupiter.api.Test;

/** Tests the {@link JavaShallowParser}. */
class JavaShallowParserTest extends ShallowParserTestBase {

	/**
	 * Parses a file with package, imports, an annotated class with a field, a constructor, a
	 * method with if/else and a lambda, and an enum. Annotations are siblings before the
	 * annotated entity, the lambda is a child of its statement, and the else is a sibling of the
	 * if.
	 */
	@Test
	void parsesFileIntoEntities() {
		String code = """
				package com.example;

				import java.util.List;
				import static java.util.Objects.requireNonNull;

				/** A greeter. */
				@Deprecated
				public class Greeter {

					private final List<String> names;

					public Greeter(List<String> names) {
						this.names = requireNonNull(names);
					}

					@Override
					public String toString() {
						if (names.isEmpty()) {
							return "nobody";
						} else {
							names.forEach(name -> System.out.println(name));
						}
						return "done";
					}

					enum Mood {
						HAPPY, SAD
					}
				}
				""";
		assertTopLevelParsedTo(code, """
				META: package: com.example (lines 1-1)
				META: import: java.util.List (lines 3-3)
				META: static import: java.util.Objects.requireNonNull (lines 4-4)
				META: annotation: Deprecated (lines 7-7)
				TYPE: class: Greeter (lines 8-29)
				  ATTRIBUTE: attribute: names (lines 10-10)
				  METHOD: constructor: Greeter (lines 12-14)
				    STATEMENT: simple statement: this (lines 13-13)
				  META: annotation: Override (lines 16-16)
				  METHOD: method: toString (lines 17-24)
				    STATEMENT: if: null (lines 18-20)
				      STATEMENT: simple statement: return (lines 19-19)
				    STATEMENT: else: null (lines 20-22)
				      STATEMENT: simple statement: names (lines 21-21)
				        METHOD: lambda expression: null (lines 21-21)
				          STATEMENT: simple statement: System (lines 21-21)
				    STATEMENT: simple statement: return (lines 23-23)
				  TYPE: enum: Mood (lines 26-28)
				    ATTRIBUTE: enum literal: HAPPY (lines 27-27)
				    ATTRIBUTE: enum literal: SAD (lines 27-27)
				""");
	}

	/** {@inheritDoc} */
	@Override
	protected ELanguage getLanguage() {
		return ELanguage.JAVA;
	}
}
