package eu.galriro.check.java;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/** Utilities for different sources of arguments for JUnit parameterized tests. */
final class JUnitArgumentSourceUtils {

	/**
	 * Annotations may be written simple or fully qualified, so both spellings are matched.
	 */
	private static final Set<String> METHOD_SOURCE_ANNOTATIONS = simpleAndFullyQualifiedName(
			"org.junit.jupiter.params.provider.MethodSource");
	private static final Set<String> FIELD_SOURCE_ANNOTATIONS = simpleAndFullyQualifiedName(
			"org.junit.jupiter.params.provider.FieldSource");
	private static final Set<String> PARAMETERIZED_TEST_ANNOTATIONS = simpleAndFullyQualifiedName(
			"org.junit.jupiter.params.ParameterizedTest");

	/** Prevents instantiation of this utility class. */
	private JUnitArgumentSourceUtils() {
		// Throwing here also stops instantiation through reflection.
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns a set containing both the fully qualified and the unqualified name of the given annotation. */
	private static Set<String> simpleAndFullyQualifiedName(String fullyQualifiedAnnotationClass) {
		return Set.of(fullyQualifiedAnnotationClass, StringUtils.getLastPart(fullyQualifiedAnnotationClass, '.'));
	}

	/**
	 * Returns the names specified explicitly in the {@code @FieldSource} annotations of the given entity.
	 *
	 * <p>
	 * Empty names and elements that are not string literals are skipped. Any prefix up to the last {@code #} is
	 * removed from a name.
	 */
	static List<String> getExplicitFieldSourceReferences(ShallowEntity annotatedEntity) {
		List<String> names = new ArrayList<>();

		for (ShallowEntity annotation : getArgumentSourceAnnotations(annotatedEntity, FIELD_SOURCE_ANNOTATIONS)) {
			for (@Nullable
			String name : getNames(annotation)) {
				if (!StringUtils.isEmpty(name)) {
					// Only the part after the last "#" is kept, e.g. "com.x.Data#VALUES" gives
					// "VALUES".
					names.add(StringUtils.getLastPart(name, '#'));
				}
			}
		}

		return names;
	}

	/**
	 * Returns whether the given method is annotated with a parameterized test method annotation and uses a
	 * {@code @MethodSource} annotation that either does not specify any name or uses the default naming scheme.
	 */
	static boolean usesMethodSourceNamingConvention(ShallowEntity method) {
		return usesNamingConvention(method, METHOD_SOURCE_ANNOTATIONS);
	}

	/**
	 * Returns whether the given method is annotated with a parameterized test method annotation and uses a
	 * {@code @FieldSource} annotation that either does not specify any name or uses the default naming scheme.
	 */
	static boolean usesFieldSourceNamingConvention(ShallowEntity method) {
		return usesNamingConvention(method, FIELD_SOURCE_ANNOTATIONS);
	}

	/** @see #usesMethodSourceNamingConvention(ShallowEntity) */
	private static boolean usesNamingConvention(ShallowEntity method, Set<String> argumentSourceAnnotations) {
		// Without @ParameterizedTest, in either spelling, no naming convention applies.
		if (!LanguageFeatureParser.JAVA.hasAnnotation(method, PARAMETERIZED_TEST_ANNOTATIONS)) {
			return false;
		}
		// A source annotation qualifies when it lists no names or an empty one, e.g. @MethodSource
		// or @MethodSource(""). A non-literal element yields null, which does not count as empty
		// here.
		return getArgumentSourceAnnotations(method, argumentSourceAnnotations).stream()
				.map(JUnitArgumentSourceUtils::getNames)
				.anyMatch(names -> names.isEmpty() || names.stream().anyMatch(name -> "".equals(name)));
	}

	/** Returns the entities of the given argument source annotations for the given annotated entity. */
	private static List<ShallowEntity> getArgumentSourceAnnotations(ShallowEntity annotatedEntity,
			Set<String> argumentSourceAnnotations) {
		return LanguageFeatureParser.JAVA.getAnnotations(annotatedEntity)
				.stream()
				.filter(annotation -> LanguageFeatureParser.JAVA.isSpecificAnnotation(annotation,
						argumentSourceAnnotations))
				.toList();
	}

	/**
	 * Returns the names specified in the given argument source annotation. Elements that are not string literals are
	 * added as {@code null}.
	 */
	private static List<@Nullable String> getNames(ShallowEntity annotation) {
		List<IToken> valueTokens = LanguageFeatureParser.JAVA.getAnnotationParameterTokens(annotation);
		// skip the key if the annotation parameter list uses key-value syntax
		if (TokenStreamUtils.startsWith(valueTokens, ETokenType.IDENTIFIER, ETokenType.EQ)) {
			// This drops the key and "=", so value = {"a", "b"} leaves {"a", "b"}.
			valueTokens = valueTokens.subList(2, valueTokens.size());
		}
		// handle list of values
		if (TokenStreamUtils.startsWith(valueTokens, ETokenType.LBRACE)) {
			// Only the tokens inside the braces are kept; a single literal passes through
			// unchanged.
			valueTokens = TokenStreamUtils.tokensBetween(valueTokens, ETokenType.LBRACE, ETokenType.RBRACE);
		}

		if (valueTokens.isEmpty()) {
			// No parameters or an empty {} gives no names, which usesNamingConvention treats as
			// the default naming scheme.
			return List.of();
		}

		List<@Nullable String> names = new ArrayList<>();

		// Splitting ignores commas inside nested braces. Empty parts, such as one left by a
		// trailing comma, are skipped.
		for (List<IToken> nameTokens : TokenStreamUtils.splitWithNesting(valueTokens, ETokenType.COMMA, ETokenType.LBRACE, ETokenType.RBRACE)) {
			if (nameTokens.isEmpty()) {
				continue;
			}
			if (TokenStreamUtils.hasTypes(nameTokens, ETokenType.STRING_LITERAL)) {
				names.add(StringUtils.removeDoubleQuotes(nameTokens.getFirst().getText()).strip());
			} else {
				// Null holds the place of the non-literal element, so it stays distinct from an
				// empty name.
				names.add(null);
			}
		}

		return names;
	}

}
