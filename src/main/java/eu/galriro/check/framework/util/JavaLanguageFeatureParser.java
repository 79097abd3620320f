package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.variable.CLikeVariableUseExtractor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * {@link ILanguageFeatureParser} for Java. Annotations are the META entities (subtype
 * <code>annotation</code>) that directly precede the annotated entity.
 */
public class JavaLanguageFeatureParser extends CLikeLanguageFeatureParserBase {

	/** Token types that may be the name of a variable or method. */
	public static final EnumSet<ETokenType> VALID_IDENTIFIERS = EnumSet.of(ETokenType.IDENTIFIER);

	/** Token types of the primitive types. */
	private static final EnumSet<ETokenType> PRIMITIVE_TYPE_TOKENS = EnumSet.of(ETokenType.BOOLEAN, ETokenType.BYTE,
			ETokenType.CHAR, ETokenType.SHORT, ETokenType.INT, ETokenType.LONG, ETokenType.FLOAT, ETokenType.DOUBLE,
			ETokenType.VOID);

	/** The exceptions that are too generic to be thrown. */
	private static final Set<String> GENERIC_EXCEPTION_NAMES = Set.of("Throwable", "Error", "Exception",
			"RuntimeException", "java.lang.Throwable", "java.lang.Error", "java.lang.Exception",
			"java.lang.RuntimeException");

	/** Names of the exception thrown on a null dereference. */
	private static final Set<String> NULL_POINTER_EXCEPTION_NAMES = Set.of("NullPointerException",
			"java.lang.NullPointerException");

	/** Constructor. */
	public JavaLanguageFeatureParser() {
		super(ELanguage.JAVA, VALID_IDENTIFIERS, PRIMITIVE_TYPE_TOKENS, EnumSet.of(ETokenType.IDENTIFIER),
				ETokenType.DOT, ".", new CLikeVariableUseExtractor(EnumSet.of(ETokenType.DOT), VALID_IDENTIFIERS));
	}

	/** {@inheritDoc} Static imports count too. */
	@Override
	public boolean isImport(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META
				&& ("import".equals(entity.getSubtype()) || "static import".equals(entity.getSubtype()));
	}

	/** {@inheritDoc} */
	@Override
	public String getImportName(ShallowEntity entity) {
		CCSMAssert.isTrue(isImport(entity), "entity must be an import");
		return entity.getName();
	}

	/** Returns the annotations of the entity, in source order. */
	public List<ShallowEntity> getAnnotations(ShallowEntity entity) {
		List<ShallowEntity> annotations = new ArrayList<>();
		ShallowEntity previous = ShallowEntityTraversalUtils.getPreviousEntity(entity);
		while (previous != null && previous.getType() == EShallowEntityType.META
				&& "annotation".equals(previous.getSubtype())) {
			annotations.add(previous);
			previous = ShallowEntityTraversalUtils.getPreviousEntity(previous);
		}
		Collections.reverse(annotations);
		return annotations;
	}

	/** Returns whether the annotation's name (as written) is one of the given names. */
	public boolean isSpecificAnnotation(ShallowEntity annotation, Set<String> annotationNames) {
		return annotationNames.contains(annotation.getName());
	}

	/** Returns whether the entity carries an annotation with one of the given names. */
	public boolean hasAnnotation(ShallowEntity entity, Set<String> annotationNames) {
		return getAnnotations(entity).stream().anyMatch(annotation -> isSpecificAnnotation(annotation, annotationNames));
	}

	/** Returns the tokens between the parentheses of the annotation (empty if it has none). */
	public List<IToken> getAnnotationParameterTokens(ShallowEntity annotation) {
		return TokenStreamUtils.tokensBetweenWithNesting(annotation.ownStartTokens(), ETokenType.LPAREN,
				ETokenType.RPAREN);
	}

	/**
	 * Returns the package declared among the top-level entities, followed by a dot (e.g.
	 * <code>com.foo.</code>), or nothing for the default package.
	 */
	public Optional<String> getPackageName(List<ShallowEntity> rootEntities) {
		return rootEntities.stream().filter(
				entity -> entity.getType() == EShallowEntityType.META && "package".equals(entity.getSubtype()))
				.findFirst().map(entity -> entity.getName() + ".");
	}

	/** Returns the name of the type prefixed with those of its enclosing types, e.g. <code>Outer.Inner</code>. */
	public String getFullClassName(ShallowEntity type) {
		StringBuilder name = new StringBuilder(type.getName());
		for (ShallowEntity parent = type.getParent(); parent != null; parent = parent.getParent()) {
			if (parent.getType() == EShallowEntityType.TYPE) {
				name.insert(0, parent.getName() + ".");
			}
		}
		return name.toString();
	}

	/** Returns whether the class name denotes the exception thrown on a null dereference. */
	public boolean isNullPointerExceptionClass(String className) {
		return NULL_POINTER_EXCEPTION_NAMES.contains(className);
	}

	/** Returns the types (as written) in the <code>throws</code> clause of the method. */
	public static List<String> getThrownTypes(ShallowEntity method) {
		List<IToken> tokens = method.ownStartTokens();
		int throwsIndex = TokenStreamUtils.find(tokens, ETokenType.THROWS);
		if (throwsIndex < 0) {
			return Collections.emptyList();
		}
		int endIndex = TokenStreamUtils.endIndexIfNotFound(
				TokenStreamUtils.firstTokenOfType(tokens, throwsIndex, ETokenType.LBRACE, ETokenType.SEMICOLON), tokens);
		List<String> thrownTypes = new ArrayList<>();
		for (List<IToken> typeTokens : TokenStreamUtils.split(tokens.subList(throwsIndex + 1, endIndex),
				ETokenType.COMMA)) {
			thrownTypes.add(TokenStreamTextUtils.concatTokenTexts(typeTokens));
		}
		return thrownTypes;
	}

	/** Returns whether the class name denotes an exception too generic to be thrown. */
	public static boolean isGenericExceptionClass(String className) {
		return GENERIC_EXCEPTION_NAMES.contains(className);
	}
}
