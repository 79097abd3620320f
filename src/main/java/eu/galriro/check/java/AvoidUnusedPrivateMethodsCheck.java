package eu.galriro.check.java;

import eu.galriro.check.clike.CLikeAvoidUnusedPrivateMethodsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * {@CQSECheck
 * 
 *   id: cqse-avoid-unused-private-methods
 *   description: Private methods not used or called inside the class are considered dead code and should be removed.
 *   category: UMC
 *   languages: [Java, Xtend]
 *   parameters:
 *     Abstract Syntax Tree:
 *       notes: As per definition these methods are not visible from outside of the class files so it is not necessary to consider its abstract-syntax-tree.
 *   findings:
 *     flaw:
 *       location: The method declaration.
 *       tool_message: a private method not used inside the source code.
 *       cause: The listed private method is not used or called inside the class.
 *     bestPractice:
 *       location: The method declaration.
 *       tool_message: a private method not used inside the source code.
 *       cause: The listed private method is not used or called inside the class.
 *   implementation:
 *     quality_benefit: Removing unused code lowers the barrier for new developers to understand your code.
 *     risk: Not reporting unused code can lead to bugs and security problems as unused code is not tested or inspected when being changed.
 * }
 */
@Check(id = "cqse-avoid-unused-private-methods", parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE,
		languages = { ELanguage.JAVA, ELanguage.XTEND })
public class AvoidUnusedPrivateMethodsCheck extends CLikeAvoidUnusedPrivateMethodsCheckBase {

	/** Special method names that are excluded from this check */
	private static final SetMap<String, Integer> EXCLUDED_METHODS = new SetMap<>();
	static {
		// Java serialization invokes these private hooks reflectively, so the source never calls
		// them. Each key pairs the name with the parameter count, so an overload such as
		// readObject with two parameters is still reported.
		EXCLUDED_METHODS.add("readObject", 1);
		EXCLUDED_METHODS.add("writeObject", 1);
		EXCLUDED_METHODS.add("readObjectNoData", 0);

		EXCLUDED_METHODS.add("writeReplace", 0);
		EXCLUDED_METHODS.add("readResolve", 0);
	}

	/** Full qualified classes every occurrence on them is legit, so they are excluded. */
	private static final Set<String> EXCLUDED_ANNOTATIONS_FULL_QUALIFIED_CLASSES = CollectionUtils.asHashSet(
			/* @PostConstruct/@PreDestroy are called automatically by Java runtime. */
			"javax.annotation.PostConstruct", "javax.annotation.PreDestroy",
			"jakarta.annotation.PostConstruct", "jakarta.annotation.PreDestroy",
			/* @Before, @BeforeClass, @After, @AfterClass called by JUnit runtime. */
			"org.junit.jupiter.api.BeforeEach", "org.junit.jupiter.api.BeforeAll",
			"org.junit.Before", "org.junit.BeforeClass",
			"org.junit.jupiter.params.provider.MethodSource",
			"org.junit.jupiter.api.AfterAll", "org.junit.jupiter.api.AfterEach",
			"org.junit.After", "org.junit.AfterClass",
			"org.junit.jupiter.params.BeforeParameterizedClassInvocation", "org.junit.jupiter.params.AfterParameterizedClassInvocation");
	
	// These are the simple names of the persistence lifecycle callback annotations. The static
	// block below prefixes each with both javax.persistence and jakarta.persistence.
	private static final Set<String> JAVA_PERSISTENCE_API_CLASSES = Set.of(
	        "PostLoad", "PostPersist", "PostRemove", "PostUpdate", "PrePersist", "PreRemove", "PreUpdate");

	static {
		/* @Post* and @Pre* called by an implementation of Java Persistence. */
		for (String clazz : JAVA_PERSISTENCE_API_CLASSES) {
			// Static initializers run in textual order. This block must stay after the set is
			// created and before the block that copies it into EXCLUDED_ANNOTATIONS, or the
			// persistence annotations would be missing there.
			EXCLUDED_ANNOTATIONS_FULL_QUALIFIED_CLASSES.add("javax.persistence." + clazz);
			EXCLUDED_ANNOTATIONS_FULL_QUALIFIED_CLASSES.add("jakarta.persistence." + clazz);
		}
	}
	
	/** Contains both the full qualified classes and the classes as short name. */
	private static final Set<String> EXCLUDED_ANNOTATIONS = new HashSet<>();
	static {
		for (String className : EXCLUDED_ANNOTATIONS_FULL_QUALIFIED_CLASSES) {
			// Both spellings are added because annotation names are matched verbatim as written in
			// code, e.g. "org.junit.Before" and "Before".
			EXCLUDED_ANNOTATIONS.add(className);
			EXCLUDED_ANNOTATIONS.add(StringUtils.getLastPart(className, '.'));
		}
	}

	private static final String CHECK_OPTION_NAME = "Java annotations for unused private methods";
	private static final String CHECK_OPTION_DESCRIPTION = "A list of annotations that prevents methods from being "
			+ "reported as unused. The annotation used in code needs to match verbatim, so specifying the class name will "
			+ "not prevent findings if the fully qualified class is used in code (and vice versa).";

	/** Names of annotations that exclude the annotated methods from this check */
	@CheckOption(name = CHECK_OPTION_NAME, description = CHECK_OPTION_DESCRIPTION)
	private Set<String> annotations = new HashSet<>(EXCLUDED_ANNOTATIONS);

	
	// A class run with @RunWith(JUnitParamsRunner.class) may list provider methods in @Parameters,
	// or rely on "parametersFor" followed by the test method name.
	private static final String JUNIT_PARAMS_RUNNER = "JUnitParamsRunner";
	private static final String RUN_WITH_ANNOTATION = "RunWith";
	private static final String JUNIT_PARAMS_RUNNER_REFERENCE = "parametersFor";
	private static final String PARAMETERS_ANNOTATION = "Parameters";

	public AvoidUnusedPrivateMethodsCheck() {
		super(LanguageFeatureParser.JAVA);
	}

	@Override
	protected List<MethodDescription> getMethodCalls() throws CheckException {
		List<MethodDescription> methodCalls = new ArrayList<>();
		for (ShallowEntity methodCallEntity : getUnfilteredStatementAndAttributeEntities()) {
			methodCalls.addAll(extractMethodCallsFromEntity(methodCallEntity, methodCallEntity.includedTokens()));
			// In Xtend every identifier of the statement is taken as a possible call with unknown
			// parameter count.
			methodCalls.addAll(extractXTendMethodCalls(methodCallEntity));
			methodCalls.addAll(extractMethodCallsFromMethodReferences(methodCallEntity));
		}
		// These sources scan the whole tree, so they run once rather than once per statement.
		methodCalls.addAll(extractJUnitParamsRunnerMethodReferences());
		methodCalls.addAll(extractImplicitMethodSourceReferences());
		methodCalls.addAll(extractStringLiteralsFromAnnotations());
		return methodCalls;
	}

	@Override
	protected List<MethodDescription> getMethodDefinitionsToCheck() throws CheckException {
		// Only private methods declared directly in a type are checked. Constructors and methods
		// whose parent is not a type are skipped.
		List<ShallowEntity> methodDefinitions = ShallowEntityTraversalUtils.selectEntities(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				nestedEntity -> nestedEntity.getType() == EShallowEntityType.METHOD
						&& nestedEntity.getParent() != null
						&& nestedEntity.getParent().getType() == EShallowEntityType.TYPE
						&& !nestedEntity.getSubtype().equals("constructor")
						&& TokenStreamUtils.contains(nestedEntity.ownStartTokens(), ETokenType.PRIVATE));
		// Annotation exclusions are applied to entities before extraction. The serialization hooks
		// are filtered afterwards because only the extracted descriptions carry the parameter
		// count.
		return CollectionUtils.filter(extractMethodDefinitions(CollectionUtils.filter(methodDefinitions, this::isMethodIncluded)),
				definition -> !EXCLUDED_METHODS.contains(definition.getName(), definition.getNumberOfParameters()));
	}

	// Returns false when any annotation name, as written, is in the configured set. A qualified
	// name in code does not match a simple name in the set.
	private boolean isMethodIncluded(ShallowEntity entity) {
		return LanguageFeatureParser.JAVA.getAnnotations(entity).stream()
				.map(ShallowEntity::getName)
				.noneMatch(annotations::contains);
	}

	private List<MethodDescription> extractMethodCallsFromMethodReferences(ShallowEntity entity) {
		List<MethodDescription> methodCalls = new ArrayList<>();

		List<IToken> tokens = entity.includedTokens();
		// Each hit is the index of "::" followed by an identifier. For this::helper the index
		// points at "::" and the name "helper" is one token later.
		List<Integer> methodReferenceIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
				ETokenType.DOUBLE_COLON, ETokenType.IDENTIFIER);
		for (int methodReferenceIndex : methodReferenceIndices) {
			String className = getClassName(entity, tokens, methodReferenceIndex);
			String methodName = tokens.get(methodReferenceIndex + 1).getText();

			// Parameter count is -1 because a method reference does not show its arity.
			methodCalls.add(new MethodDescription(methodName, className, -1,
					hasVariableLengthArgumentList(tokens, methodReferenceIndex), entity));
		}

		return methodCalls;
	}

	private static List<MethodDescription> extractXTendMethodCalls(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		// Only Xtend token streams are scanned; Java statements yield an empty list.
		if (TokenStreamUtils.getLanguage(tokens) != ELanguage.XTEND) {
			return Collections.emptyList();
		}

		List<MethodDescription> methodCalls = new ArrayList<>();
		String className = getClassName(entity, tokens, 0);

		List<IToken> identifierTokens = tokens.stream()
				.filter(token -> token.getType() == ETokenType.IDENTIFIER)
				.toList();
		for (IToken identifierToken : identifierTokens) {
			String methodName = identifierToken.getText();

			methodCalls.add(new MethodDescription(methodName, className, -1, false, entity));
		}

		return methodCalls;
	}

	private List<MethodDescription> extractJUnitParamsRunnerMethodReferences() throws CheckException {
		List<ShallowEntity> classEntities = ShallowEntityTraversalUtils.listEntitiesOfType(getAbstractSyntaxTree(), EShallowEntityType.TYPE);
		List<MethodDescription> methodReferences = new ArrayList<>();

		for (ShallowEntity classEntity : classEntities) {
			// Only classes whose @RunWith names JUnitParamsRunner use the parametersFor convention
			// and @Parameters method lists.
			if (!hasJUnitParamsRunnerAnnotation(classEntity)) {
				continue;
			}

			List<ShallowEntity> methodEntities = classEntity.getChildrenOfType(EShallowEntityType.METHOD);
			for (ShallowEntity methodEntity : methodEntities) {
				Optional<ShallowEntity> parametersAnnotation = LanguageFeatureParser.JAVA.getAnnotations(methodEntity).stream()
						.filter(entity -> PARAMETERS_ANNOTATION.equals(entity.getName()))
						.findFirst();
				if (parametersAnnotation.isEmpty()) {
					continue;
				}

				// References are resolved against the methods of the same class, so a name with no
				// matching method adds nothing.
				for (ShallowEntity methodReference : getJUnitParamsRunnerMethodReferences(
						parametersAnnotation.get(), methodEntity, methodEntities)) {
					String methodName = methodReference.getName();
					// Class name and parameter count come from the referenced method's own
					// declaration, so the description matches that definition exactly.
					String className = getClassName(methodEntity, methodReference.includedTokens(), 0);
					int numberOfParameters = getNumberOfParametersForMethodCall(methodReference.includedTokens(), 0);
					methodReferences.add(new MethodDescription(methodName, className, numberOfParameters,
							hasVariableLengthArgumentList(methodReference.includedTokens(), 0), methodEntity));
				}
			}
		}

		return methodReferences;
	}

	private static List<ShallowEntity> getJUnitParamsRunnerMethodReferences(ShallowEntity parametersAnnotation,
			ShallowEntity methodEntity, List<ShallowEntity> methodEntities) {
		List<IToken> annotationParameters = TokenStreamUtils.tokensBetweenWithNesting(parametersAnnotation.includedTokens(),
				0, ETokenType.LPAREN, ETokenType.RPAREN);

		// With no arguments, the provider is found by convention, ignoring case: test "sum"
		// matches "parametersForSum".
		if (annotationParameters.isEmpty()) {
			// @Parameters
			String referencedMethodName = JUNIT_PARAMS_RUNNER_REFERENCE + methodEntity.getName();
			return findMethod(methodEntities, referencedMethodName::equalsIgnoreCase)
					.stream().toList();
		} else if (annotationParameters.size() == 3) {
			// @Parameters({ "method1, method2" })
			String annotationValue = StringUtils.removeDoubleQuotes(annotationParameters.getLast().getText());
			List<ShallowEntity> methodReferences = new ArrayList<>();
			// Names are split on commas and stripped, so "a, b" yields "a" and "b", each matched
			// exactly.
			for (String referencedMethodName : annotationValue.split(",")) {
				findMethod(methodEntities, referencedMethodName.strip()::equals).ifPresent(methodReferences::add);
			}
			return methodReferences;
		} else {
			// Any other argument shape yields no references.
			return Collections.emptyList();
		}
	}

	// Only the first method with a matching name is returned, so of several overloads only that
	// one is referenced.
	private static Optional<ShallowEntity> findMethod(List<ShallowEntity> methodEntities, Predicate<String> nameMatcher) {
		return methodEntities.stream()
				.filter(entity -> nameMatcher.test(entity.getName()))
				.findFirst();
	}

	private static boolean hasJUnitParamsRunnerAnnotation(ShallowEntity entity) {
		Optional<ShallowEntity> runWithAnnotation = LanguageFeatureParser.JAVA.getAnnotations(entity).stream()
				.filter(annotation -> RUN_WITH_ANNOTATION.equals(annotation.getName()))
				.findFirst();
		if (runWithAnnotation.isEmpty()) {
			return false;
		}

		List<IToken> runWithAnnotationParameters = TokenStreamUtils.tokensBetweenWithNesting(runWithAnnotation.get().includedTokens(),
				0, ETokenType.LPAREN, ETokenType.RPAREN);
		// Any token equal to JUnitParamsRunner inside the parentheses counts, so both
		// JUnitParamsRunner.class and a package-qualified class literal match.
		return runWithAnnotationParameters.stream()
				.anyMatch(annotationParameter -> annotationParameter.getText().equals(JUNIT_PARAMS_RUNNER));
	}

	private List<MethodDescription> extractImplicitMethodSourceReferences() throws CheckException {
		List<MethodDescription> methodReferences = new ArrayList<>();

		for (ShallowEntity methodEntity : ShallowEntityTraversalUtils
				.listEntitiesOfType(getAbstractSyntaxTree(), EShallowEntityType.METHOD)) {
			// JUnit resolves a @MethodSource without a name to the factory method named like the
			// test. The test's own name is therefore recorded as a reference with any parameter
			// count.
			if (!JUnitArgumentSourceUtils.usesMethodSourceNamingConvention(methodEntity)) {
				continue;
			}

			String className = getClassName(methodEntity, methodEntity.ownStartTokens(), 0);
			methodReferences.add(new MethodDescription(methodEntity.getName(), className, -1, false, methodEntity));
		}

		return methodReferences;
	}

	private List<MethodDescription> extractStringLiteralsFromAnnotations() throws CheckException {
		List<ShallowEntity> annotations = ShallowEntityTraversalUtils
				.listEntitiesOfTypesWithSubtypes(getAbstractSyntaxTree(), EnumSet.of(EShallowEntityType.META),
						Set.of("annotation"));

		List<MethodDescription> result = new ArrayList<>();
		
		for (ShallowEntity annotation : annotations) {
			// Only string literals among the annotation's own start tokens are considered.
			for (IToken token : annotation.ownStartTokens()) {
				if (token.getType() == ETokenType.STRING_LITERAL) {
					// All double quotes are removed, e.g. "Foo#bar(int, String)" becomes
					// Foo#bar(int, String).
					String text = token.getText().replaceAll("\"", ""); //$NON-NLS-1$ //$NON-NLS-2$

					Optional.ofNullable(extractMethodeDescriptionFromStringLiterals(text, annotation))
							.ifPresent(result::add);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Extracts a MethodDescription from the given text.
	 * The class of the MethodDescription will always be the empty String, 
	 * because there is no information about the actual classes within the annotations.
	 */
	private static @Nullable MethodDescription extractMethodeDescriptionFromStringLiterals(String text, ShallowEntity annotation) {	
		// Text in parentheses is parsed for a parameter count; other text yields a reference with
		// unknown count.
		if(text.contains("(") && text.contains(")")) {
			return extractMethodeDescriptionWithParametersFromStringLiterals(text, annotation);
		}
		
		String methodeName;
		// Only the part after the first "#" is kept, e.g. pkg.Foo#bar gives bar.
		if(text.contains("#")) { 
			//case: some.package.SomeClass#someMethodName
			methodeName = text.substring(text.indexOf("#") + 1); //$NON-NLS-1$
		} else {
			//case: someMethodName
			methodeName = text;
		}
		
		//methodeName was most likly just a random text
		if(methodeName.contains(" ")) { //$NON-NLS-1$
			// Any text without a space becomes a reference, even if it names no method.
			return null;
		}
		return new MethodDescription(methodeName, "", -1, false, annotation); //$NON-NLS-1$
	}

	private static MethodDescription extractMethodeDescriptionWithParametersFromStringLiterals(String text,
			ShallowEntity annotation) {
		// For Foo#bar(int, String) the start is 4 and the end is 7, giving the name "bar".
		int idxMethodNameStart = text.contains("#") ? text.indexOf("#") + 1 : 0;		 //$NON-NLS-1$ //$NON-NLS-2$
		int idxMethodNameEnd = text.indexOf("(");										 //$NON-NLS-1$
		
		// Text with no name before "(", e.g. "(x)", or with "(" ahead of "#" yields null.
		if(idxMethodNameStart >= idxMethodNameEnd) {
			return null;
		}
		
		String methodeName = text.substring(idxMethodNameStart, idxMethodNameEnd);
		
		//methodeName was most likly just a random text
		if(methodeName.contains(" ")) { //$NON-NLS-1$
			return null;
		}
		
		// Continuing the example, the list runs from index 8 to the ")" at 19, giving "int,
		// String".
		int idxParameterStart = idxMethodNameEnd + 1;
		int idxParameterEnd = text.indexOf(")");										//$NON-NLS-1$
		if(idxParameterStart > idxParameterEnd) {
			return null;
		}
		
		int numberOfParameters;
		if(idxParameterEnd - idxParameterStart == 0) {
			//empty brackets => number of parameters is zero
			numberOfParameters = 0;
		} else {
			// The count is the number of commas plus one: "int, String" has one comma, so it has
			// two parameters.
			numberOfParameters = StringUtils.countCharacter(text.substring(idxParameterStart, idxParameterEnd), ',') + 1;
		}
		return new MethodDescription(methodeName, "", numberOfParameters, false, annotation); //$NON-NLS-1$
	}
}
