package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.OptionalInt;
import java.util.TreeSet;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Check(id = "cqse-consistent-storage-class-modifier", languages = { ELanguage.CPP,
		ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.OBJECTIVE_C,
		ELanguage.OBJECTIVE_CPP }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ConsistentStorageClassModifierCheck extends CheckImplementationBase {

	/**
	 * All non-overloadable declarations discovered, grouped by their name.
	 * Collected during {@link #execute()}. Only entries in which external and
	 * internal linkage is mixed actually map to finding locations.
	 */
	private final Map<String, List<Declaration>> declarationsByName = new LinkedHashMap<>();

	/** Attribute text that marks a declaration as overloadable. */
	private static final String OVERLOADABLE_ATTRIBUTE = "overloadable";

	/** {@inheritDoc} */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// The map is a field filled by execute(), so it is reset here; otherwise declarations from
		// an earlier run would be mixed into this run's conflicts.
		declarationsByName.clear();

		// Offsets are collected once over the whole token stream and then looked up per entity by
		// range, so no entity has to rescan its own tokens.
		NavigableSet<Integer> overloadableDeclarationOffsets = findOverloadableDeclarationOffsets();

		List<ShallowEntity> topLevelEntities = context.getAbstractSyntaxTree(getCodeViewOption());
		for (ShallowEntity topLevelEntity : topLevelEntities) {
			// Only top-level entities are visited, so declarations nested in other entities are
			// never compared.
			if (topLevelEntity.getType() != EShallowEntityType.ATTRIBUTE
					&& topLevelEntity.getType() != EShallowEntityType.METHOD) {
				continue;
			}
			if (isOverloadable(topLevelEntity, overloadableDeclarationOffsets)) {
				// Overloadable attribute: skipped entirely
				continue;
			}

			processEntity(topLevelEntity);
		}

		reportConflictingLinkage();
	}

	/**
	 * Dispatches a shallow entity to the appropriate processing, based on
	 * whether it is a declaration or a function definition. Other entities are
	 * ignored.
	 */
	private void processEntity(ShallowEntity entity) throws CheckException {
		boolean isDeclaration = entity.getType() == EShallowEntityType.ATTRIBUTE
				|| entity.getType() == EShallowEntityType.METHOD && entity.getSubtype().equals("function declaration");
		if (isDeclaration) {
			processSimpleDeclaration(entity);
		} else if (entity.getSubtype().equals("function")) {
			processFunctionDefinition(entity);
		}
	}

	/**
	 * Checks linkage consistency of a function definition. Its entity's subtype
	 * is {@code function}.
	 */
	private void processFunctionDefinition(ShallowEntity entity) throws CheckException {
		checkConsistentLinkage(entity.getName(), specifyInternalLinkage(entity.ownStartTokens()), entity,
				declaredParameterCount(entity));
	}

	/**
	 * Determines offsets of all declarations that are overloadable.
	 * <p>
	 * The tokens of each attribute are scanned: a declaration is considered
	 * overloadable if the attribute's parentheses contain the keyword
	 * {@code overloadable}. The returned set contains the offsets of the first
	 * token following such an attribute.
	 */
	private NavigableSet<Integer> findOverloadableDeclarationOffsets() throws CheckException {
		NavigableSet<Integer> offsets = new TreeSet<>();

		// This must use the same code view as the syntax tree in execute(), otherwise the recorded
		// offsets would not line up with the entities' token offsets.
		List<IToken> tokens = context.getTokens(getCodeViewOption());
		boolean insideAttribute = false;
		// Variables below are only valid while insideAttribute is true
		boolean clauseHasOverloadable = false;
		int openParentheses = 0;

		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			// An attribute token opens a clause, and the clause ends when its parentheses are
			// balanced again. For `__attribute__((overloadable)) int f(int);` the depth goes 1, 2,
			// 1, 0, and the offset of `int` is recorded.
			if (token.getType() == ETokenType.ATTRIBUTE) {
				insideAttribute = true;
				clauseHasOverloadable = false;
				openParentheses = 0;
			} else if (insideAttribute) {
				if (token.getType() == ETokenType.LPAREN) {
					openParentheses++;
				} else if (token.getType() == ETokenType.RPAREN) {
					openParentheses--;
					// `<= 0` also ends the clause on an unmatched closing parenthesis, so the
					// depth never goes negative.
					if (openParentheses <= 0) {
						insideAttribute = false;
						// An overloadable attribute at the very end of the stream has no following
						// token, so nothing is recorded.
						if (clauseHasOverloadable && i + 1 < tokens.size()) {
							offsets.add(tokens.get(i + 1).getOffset());
						}
					}
				} else if (OVERLOADABLE_ATTRIBUTE.equals(token.getText())) {
					clauseHasOverloadable = true;
				}
			}
		}

		return offsets;
	}

	/** Returns whether the given entity is overloadable. */
	private static boolean isOverloadable(ShallowEntity entity, NavigableSet<Integer> overloadableDeclarationOffsets) {
		List<IToken> startTokens = entity.ownStartTokens();
		if (startTokens.isEmpty()) {
			return false;
		}

		int signatureStart = startTokens.get(0).getOffset();
		int signatureEnd = startTokens.get(startTokens.size() - 1).getEndOffset();

		// The entity is overloadable if the smallest recorded offset at or after its first token
		// lies within its signature. For a signature spanning 40..60, a recorded 40 matches and a
		// recorded 61 does not.
		Integer firstOffsetInSignature = overloadableDeclarationOffsets.ceiling(signatureStart);
		return firstOffsetInSignature != null && firstOffsetInSignature <= signatureEnd;
	}

	/**
	 * Returns whether internal linkage is specified for this particular
	 * declaration, based on the declaration specifiers.
	 */
	private static boolean specifyInternalLinkage(List<IToken> tokens) {
		// A declaration without storage-class specifier has external linkage,
		// so it suffices to check for the "static" keyword to determine
		// internal linkage.
		return TokenStreamUtils.contains(tokens, ETokenType.STATIC);
	}

	/**
	 * Checks linkage consistency of a top-level simple declaration. Its entity
	 * type is an {@code attribute} or a {@code method declaration}.
	 * <p>
	 * An entity can in fact contain several declarations, for example
	 * {@code int a, b, c[4];}. In such a case the token sequence is split by
	 * top-level comma; the declaration specifiers are taken from the first
	 * declarator and the linkage is then registered for every declarator.
	 */
	private void processSimpleDeclaration(ShallowEntity entity) throws CheckException {

		// Commas inside (), {} or <> do not split, so `int a = f(1, 2), b;` yields two
		// declarators, not three.
		List<List<IToken>> initializerDeclaratorList = TokenStreamUtils.splitWithNesting(entity.ownStartTokens(),
				ETokenType.COMMA, Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACE, ETokenType.LT),
				Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACE, ETokenType.GT));

		// The first chunk holds the specifiers, so a `static` there gives internal linkage to
		// every declarator in the entity.
		List<IToken> declaratorSpecifierSequence = initializerDeclaratorList.get(0);
		boolean internalLinkage = specifyInternalLinkage(declaratorSpecifierSequence);

		checkConsistentLinkage(entity.getName(), internalLinkage, entity, declaredParameterCount(entity));

		for (List<IToken> declaratorTokens : initializerDeclaratorList.subList(1, initializerDeclaratorList.size())) {
			// The name of each further declarator is its first identifier, e.g. `b` in `*b[4]`; a
			// chunk without an identifier is skipped.
			int index = TokenStreamUtils.firstTokenMatching(declaratorTokens, ETokenType.IDENTIFIER);
			if (index != -1) {
				String name = declaratorTokens.get(index).getText();
				// Further declarators get no parameter count, which merges every same-named
				// declaration into one group in splitByDeclaredParameterCount().
				checkConsistentLinkage(name, internalLinkage, entity, OptionalInt.empty());
			}
		}
	}

	/** Registers a single declaration for later linkage consistency check. */
	private void checkConsistentLinkage(String name, boolean internalLinkage, ShallowEntity entity,
			OptionalInt declaredParameterCount) {
		// LinkedHashMap keeps first-seen order, so findings are produced in the source order of
		// each name's first declaration.
		declarationsByName.computeIfAbsent(name, key -> new ArrayList<>())
				.add(new Declaration(entity, internalLinkage, declaredParameterCount));
	}

	/**
	 * The number of parameters based on the declaration, or
	 * {@link OptionalInt#empty()} if the entity is no method or its parameter
	 * list is empty.
	 */
	private OptionalInt declaredParameterCount(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.METHOD) {
			return OptionalInt.empty();
		}

		List<List<IToken>> parameters = featureParser().getSplitParameterTokens(entity);
		// In C, `f()` leaves the parameter count unspecified, so it is treated as unknown rather
		// than zero.
		if (parameters.isEmpty()) {
			return OptionalInt.empty();
		}

		// `f(void)` counts as 0, which keeps it apart from `f(int)` (count 1).
		if (parameters.size() == 1 && parameters.get(0).size() == 1
				&& parameters.get(0).get(0).getType() == ETokenType.VOID) {
			// Explicit (void) parameter list
			return OptionalInt.of(0);
		}

		return OptionalInt.of(parameters.size());
	}

	/**
	 * Returns the suitable language feature parser for the analyzed source
	 * code, similar to
	 * {@link FunctionsInPrototypeFormCheck#featureParser(ELanguage)}.
	 */
	private CLikeLanguageFeatureParserBase featureParser() {
		switch (context.getLanguage()) {
		case OBJECTIVE_C:
			return LanguageFeatureParser.OBJECTIVE_C;
		case OBJECTIVE_CPP:
			return LanguageFeatureParser.OBJECTIVE_CPP;
		case CPP:
		case CPP_MS_CLI:
			return LanguageFeatureParser.CPP;
		case C:
		default:
			return LanguageFeatureParser.C;
		}
	}

	/**
	 * Creates a finding for each declaration with conflicting linkage, linking
	 * them as siblings.
	 */
	private void reportConflictingLinkage() {

		for (Map.Entry<String, List<Declaration>> declarations : declarationsByName.entrySet()) {

			for (List<Declaration> declaredParameterCountSet : splitByDeclaredParameterCount(declarations.getValue())) {
				if (!hasConflictingLinkage(declaredParameterCountSet)) {
					continue;
				}

				createConflictingLinkageFindings(declarations.getKey(),
						CollectionUtils.map(declaredParameterCountSet, Declaration::entity));
			}
		}
	}

	/**
	 * Groups the declarations by their declared parameter count, as
	 * declarations with differing counts are overloads rather than
	 * redeclarations. If the count of any declaration cannot be determined, all
	 * declarations form a single group.
	 */
	private static Collection<List<Declaration>> splitByDeclaredParameterCount(List<Declaration> declarations) {
		// One declaration with an unknown count could match any overload, so all declarations are
		// compared as a single group.
		if (declarations.stream().anyMatch(declaration -> declaration.declaredParameterCount().isEmpty())) {
			return List.of(declarations);
		}

		Map<Integer, List<Declaration>> byParameterCount = new LinkedHashMap<>();
		for (Declaration declaration : declarations) {
			byParameterCount.computeIfAbsent(declaration.declaredParameterCount().getAsInt(), key -> new ArrayList<>())
					.add(declaration);
		}

		return byParameterCount.values();
	}

	/**
	 * Returns whether any linkage conflict is present between the declarations.
	 */
	private static boolean hasConflictingLinkage(List<Declaration> declarations) {
		// Requires a non-empty list. Every group built here and in splitByDeclaredParameterCount()
		// holds at least one entry.
		boolean firstLinkage = declarations.get(0).internalLinkage();
		return declarations.stream().anyMatch(declaration -> declaration.internalLinkage() != firstLinkage);
	}

	/**
	 * Creates findings for the declarations with conflicting linkage and links
	 * them as siblings.
	 */
	private void createConflictingLinkageFindings(String name, List<ShallowEntity> conflictingEntities) {

		List<TextRegionLocation> signatureLocations = new ArrayList<>();
		for (ShallowEntity entity : conflictingEntities) {
			// Entities whose tokens yield no location are dropped, so there can be fewer findings
			// than conflicting entities.
			buildLocation().forTokens(signatureTokens(entity))
					.ifPresent(signatureLocations::add);
		}

		createFindingsAndLinkAsSiblings("`" + name + "` has conflicting linkage declarations", signatureLocations,
				null);
	}

	/**
	 * Returns the start tokens of the entity. For function definitions,
	 * trailing braces are removed, so that only the signature remains.
	 */
	private static List<IToken> signatureTokens(ShallowEntity entity) {
		List<IToken> tokens = new ArrayList<>(entity.ownStartTokens());

		boolean isFunctionDefinition = entity.getType() == EShallowEntityType.METHOD
				&& "function".equals(entity.getSubtype());
		if (!isFunctionDefinition) {
			return tokens;
		}

		// A definition's start tokens end with its opening brace, or with `{}` for an empty body.
		// The loop strips all trailing braces so that only the signature is marked.
		while (!tokens.isEmpty()) {
			ETokenType lastType = tokens.get(tokens.size() - 1).getType();
			if (lastType == ETokenType.LBRACE || lastType == ETokenType.RBRACE) {
				tokens.remove(tokens.size() - 1);
			} else {
				break;
			}
		}
		return tokens;
	}

	/** A variable or function declaration discovered during analysis */
	private static record Declaration(
			ShallowEntity entity,
			boolean internalLinkage,
			OptionalInt declaredParameterCount) {
	}
}
