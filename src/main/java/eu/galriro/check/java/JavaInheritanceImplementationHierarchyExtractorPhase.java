package eu.galriro.check.java;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class JavaInheritanceImplementationHierarchyExtractorPhase
		implements
		IGlobalExtractionPhase<JavaInheritanceImplementationHierarchyExtractorPhase.ClassHierarchyValue, JavaInheritanceImplementationHierarchyExtractorPhase.ClassHierarchyInfo> {

	@Override
	public List<ClassHierarchyValue> extract(ITokenElementContext fileContext) throws CheckException {
		// Only top-level types are collected, because nested types are not visited. Types whose
		// subtype is not "class" or "interface" (such as enums) produce no values.
		List<ShallowEntity> typeEntities = ShallowEntityTraversalUtils
				.listEntitiesOfTypeNonRecursive(
						fileContext.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED).getChildren(),
						EShallowEntityType.TYPE)
				.stream()
				.filter(entity -> "class".equals(entity.getSubtype()) || "interface".equals(entity.getSubtype()))
				.toList();

		return createSubclassToSuperclassRelation(
				fileContext.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED),
				typeEntities,
				fileContext.getUniformPath());
	}

	/**
	 * Creates a list of class hierarchies where each entry contains a superclass
	 * name, a subclass name as well as a shallow entity of the subclass (see
	 * {@link ClassHierarchyValue} for more details)
	 */
	private List<ClassHierarchyValue> createSubclassToSuperclassRelation(ShallowEntity rootEntity, List<ShallowEntity> typeEntities, String uniformPath) throws CheckException {
		List<ClassHierarchyValue> hierarchyMapping = new ArrayList<>();
		// Without a package declaration the prefix is empty, so the stored subclass name is just
		// the class name from getFullClassName.
		String packageName = LanguageFeatureParser.JAVA.getPackageName(rootEntity.getChildren()).orElse("");

		for (ShallowEntity type : typeEntities) {
			String simpleTypeName = packageName + LanguageFeatureParser.JAVA.getFullClassName(type);
			List<String> superTypes = resolveTypes(rootEntity, getSuperTypes(type));
			for (String superType : superTypes) {
				// One value is emitted per supertype. A type without extends or implements
				// contributes nothing.
				hierarchyMapping.add(createValue(uniformPath, superType, new ClassHierarchyInfo(simpleTypeName, type)));
			}
		}
		return hierarchyMapping;
	}

	/**
	 * Gets a list of names of classes that this typeEntity implements or extends.
	 * Works for interfaces and classes. Names are unresolved. Can also determine
	 * names for multiple implemented interfaces.
	 */
	private static List<String> getSuperTypes(ShallowEntity typeEntity) {
		List<IToken> tokens = typeEntity.ownStartTokens();
		List<String> superTypes = new ArrayList<>();
		// The LT/GT brackets make the search skip an "extends" inside type parameters. For "class
		// A<T extends B> extends C", the result is C, not B.
		int extendsPosition = TokenStreamUtils.findFirstTopLevel(
				tokens, ETokenType.EXTENDS, Collections.singletonList(ETokenType.LT), Collections.singletonList(ETokenType.GT));
		if (extendsPosition != -1) {
			// The name stops at the first token that breaks the identifier/dot alternation. Type
			// arguments are therefore dropped: "extends java.util.AbstractList<String>" yields
			// "java.util.AbstractList".
			int extendsEnd = endOfIdentifierDotSequence(tokens, extendsPosition);
			// If the name runs to the end of the start tokens, -1 comes back and that supertype is
			// skipped.
			if (extendsEnd != -1) {
				superTypes.add(TokenStreamTextUtils
						.concatTokenTexts(tokens.subList(extendsPosition + 1, extendsEnd)));
			}
		}
		int implementsPosition = TokenStreamUtils.findFirstTopLevel(
				tokens, ETokenType.IMPLEMENTS, Collections.singletonList(ETokenType.LT), Collections.singletonList(ETokenType.GT));

		if (implementsPosition != -1) {
			int superInterfaceEnd = endOfIdentifierDotSequence(tokens, implementsPosition);
			if (superInterfaceEnd != -1) {
				superTypes.add(TokenStreamTextUtils
						.concatTokenTexts(tokens.subList(implementsPosition + 1, superInterfaceEnd)));
			}

			// capture more interfaces, separated by commas, which gives us all
			// interfaces the current class implements
			List<Integer> interfaceSeparators = TokenStreamUtils
					.getTopLevelCommaIndices(tokens, implementsPosition, tokens.size() - 1, Collections.singletonList(ETokenType.LT), Collections.singletonList(ETokenType.GT));
			for (int interfaceSeparator : interfaceSeparators) {
				superInterfaceEnd = endOfIdentifierDotSequence(tokens, interfaceSeparator);
				if (superInterfaceEnd != -1) {
					superTypes.add(TokenStreamTextUtils
							.concatTokenTexts(tokens.subList(interfaceSeparator + 1, superInterfaceEnd)));
				}
			}

		}

		return superTypes;
	}

	private static List<String> resolveTypes(ShallowEntity rootEntity, List<String> types) throws CheckException {
		// Resolution uses the imports and package of the whole file, so names are resolved the
		// same way for every type in it.
		JavaImportSensitiveTypeResolver typeResolver = new JavaImportSensitiveTypeResolver(rootEntity);
		return types.stream().map(typeResolver::getFullyQualifiedTypeName).toList();
	}

	/**
	 * Starting after index startIndex, expects a sequence of the form
	 * <i>identifier1.identifier2.identifier3...</i> and returns the index of the
	 * first token that breaks this alternation of identifiers and dots.
	 * <p>
	 *
	 * If the sequence reaches the end of tokens, -1 is returned.
	 */
	private static int endOfIdentifierDotSequence(List<IToken> tokens, int startIndex) {
		boolean expectIdentifier = true;

		// Scanning starts at startIndex + 1, because startIndex points at the keyword or comma
		// before the name.
		for (int i = startIndex + 1; i < tokens.size(); i++) {
			// The && checks bind tighter than ||, so this returns when an identifier was expected
			// but something else came, or a dot was expected but something else came.
			if (expectIdentifier && tokens.get(i).getType() != ETokenType.IDENTIFIER
					|| !expectIdentifier && tokens.get(i).getType() != ETokenType.DOT) {
				return i;
			}

			expectIdentifier = !expectIdentifier;
		}

		// the sequence reaches the end of the token list
		return -1;
	}

	@Override
	public ClassHierarchyValue createValue(String uniformPath, String superClassName, ClassHierarchyInfo subClassInformation) {
		// The supertype name is the value, and the subclass travels as additional information.
		return new ClassHierarchyValue(uniformPath, superClassName, subClassInformation);
	}

	@Override
	public boolean needsAccessByValue() {
		return true;
	}

	@Override
	public EnumSet<ELanguage> getLanguages() {
		return EnumSet.of(ELanguage.JAVA);
	}

	@Override
	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		return EnumSet.of(ECheckParameter.ABSTRACT_SYNTAX_TREE);
	}

	/**
	 * Stores the information which classes (identified by uniformPath and fully qualified class name)
	 * implement the class in {@link #getValue()}.
	 * This can be a class that gets implemented or extended or an interface that gets implemented or
	 * extended.
	 *
	 * @param uniformPath         path to the file in which subClass was found
	 * @param superClassName      fully qualified name of the class this classHierarchyValue
	 *                            implements or extends and is stored in the
	 *                            getValue method, if it exists
	 * @param classHierarchyInfo   information about the shallow entity and
	 *                            the fully qualified name of the class in this classHierarchyValue
	 */
	public record ClassHierarchyValue(String uniformPath, String superClassName, ClassHierarchyInfo classHierarchyInfo)
			implements IExtractedValue<ClassHierarchyInfo> {
		@Override
		public String getUniformPath() {
			return uniformPath;
		}

		@Override
		public String getValue() {
			return superClassName;
		}

		@Override
		public ClassHierarchyInfo getAdditionalInformation() {
			return classHierarchyInfo;
		}
	}

	/**
	 * Stores some additional information about a subclass.
	 *
	 * @param subclass            fully qualified name of the class which implements
	 *                            or extends some other class or interface
	 * @param subclassRootEntity  the shallow entity of the subclass type
	 */
	public record ClassHierarchyInfo(String subclass, ShallowEntity subclassRootEntity) implements Serializable {}
}
