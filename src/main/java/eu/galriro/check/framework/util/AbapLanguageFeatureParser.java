package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link ILanguageFeatureParser} for ABAP: finds method declarations and reads the types of
 * parameters and data declarations (<code>TYPE</code>/<code>LIKE</code> clauses). ABAP has no
 * imports. Keywords are compared by their text, case-insensitively.
 */
public class AbapLanguageFeatureParser implements ILanguageFeatureParser {

	/** Keywords that start a group of parameters in a FORM, FUNCTION or METHODS head. */
	private static final Set<String> PARAMETER_SECTION_KEYWORDS = CollectionUtils.asHashSet("using", "changing",
			"tables", "importing", "exporting", "returning");

	/** Keywords after which no further parameters follow. */
	private static final Set<String> PARAMETER_END_KEYWORDS = CollectionUtils.asHashSet("raising", "exceptions",
			"abstract", "final", "redefinition", "for");

	/** Keywords that are skipped together with the value that follows them. */
	private static final Set<String> KEYWORDS_WITH_VALUE = CollectionUtils.asHashSet("default", "preferred");

	/** Words of a type clause that precede the type's name. */
	private static final Set<String> TYPE_CLAUSE_WORDS = CollectionUtils.asHashSet("type", "like", "ref", "to",
			"standard", "sorted", "hashed", "any", "index", "table", "of", "range", "line");

	/** Wrappers of a parameter name, as in <code>VALUE(x)</code>. */
	private static final Set<String> NAME_WRAPPERS = CollectionUtils.asHashSet("value", "reference");

	/** {@inheritDoc} */
	@Override
	public ELanguage getLanguage() {
		return ELanguage.ABAP;
	}

	/** {@inheritDoc} ABAP has no imports. */
	@Override
	public boolean isImport(ShallowEntity entity) {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String getImportName(ShallowEntity entity) {
		return CCSMAssert.fail("ABAP has no imports");
	}

	/**
	 * Returns the tokens of the declaration (<code>METHODS …</code>) of the implemented method in the
	 * definition of the same class, or null if there is none among the root entities.
	 */
	public List<IToken> getDeclarationForMethod(List<ShallowEntity> rootEntities, ShallowEntity methodEntity) {
		String className = getEnclosingTypeName(methodEntity);
		for (ShallowEntity declaration : ShallowEntityTraversalUtils.listEntitiesOfType(rootEntities,
				EShallowEntityType.METHOD)) {
			if ("method declaration".equals(declaration.getSubtype())
					&& methodEntity.getName().equalsIgnoreCase(declaration.getName())
					&& (className == null || className.equalsIgnoreCase(getEnclosingTypeName(declaration)))) {
				return declaration.ownStartTokens();
			}
		}
		return null;
	}

	/** Returns the name of the type that encloses the entity, or null. */
	private static String getEnclosingTypeName(ShallowEntity entity) {
		return ShallowEntityTraversalUtils.findParentEntity(entity, parent -> parent.getType() == EShallowEntityType.TYPE)
				.map(ShallowEntity::getName).orElse(null);
	}

	/**
	 * Returns the parameters declared in the tokens of a FORM, FUNCTION or METHODS head (without its
	 * keyword and name), with their types (null for untyped parameters).
	 */
	public List<TypedVariable> getTypeInfoForMethodParameters(ShallowEntity entity, List<IToken> tokens,
			ILogger logger) {
		List<TypedVariable> parameters = new ArrayList<>();
		int i = 0;
		while (i < tokens.size()) {
			String text = tokens.get(i).getText().toLowerCase();
			if (PARAMETER_END_KEYWORDS.contains(text) || ".".equals(text)) {
				break;
			}
			// "!" escapes a name that could be read as a keyword
			if (PARAMETER_SECTION_KEYWORDS.contains(text) || "optional".equals(text) || "!".equals(text)) {
				i++;
				continue;
			}
			if (KEYWORDS_WITH_VALUE.contains(text)) {
				// "preferred parameter x" and "default x"
				i += "preferred".equals(text) ? 3 : 2;
				continue;
			}
			String name = tokens.get(i).getText();
			if (NAME_WRAPPERS.contains(text) && i + 3 < tokens.size() && "(".equals(tokens.get(i + 1).getText())) {
				name = tokens.get(i + 2).getText();
				i += 3;
			}
			i++;
			String typeName = null;
			if (i < tokens.size() && isTypeClauseStart(tokens.get(i))) {
				Pair<String, Integer> type = getNextTypeName(tokens, i, logger);
				typeName = type.getFirst();
				i = type.getSecond();
			}
			parameters.add(new TypedVariable(StringUtils.stripPrefix(name, "!").toLowerCase(), typeName,
					CollectionUtils.emptyList(), entity));
		}
		return parameters;
	}

	/** Returns whether the token starts a type clause. */
	private static boolean isTypeClauseStart(IToken token) {
		return "type".equalsIgnoreCase(token.getText()) || "like".equalsIgnoreCase(token.getText());
	}

	/**
	 * Reads the type clause (<code>TYPE [REF TO | … TABLE OF] name</code> or <code>LIKE …</code>) that
	 * starts at the given index. Returns the type's name (null if there is no type clause) and the
	 * index after it.
	 */
	public Pair<String, Integer> getNextTypeName(List<IToken> tokens, int startIndex, ILogger logger) {
		if (startIndex >= tokens.size() || !isTypeClauseStart(tokens.get(startIndex))) {
			logger.debug("No type clause at index " + startIndex + " of " + tokens.size() + " tokens");
			return new Pair<>(null, startIndex);
		}
		int i = startIndex;
		while (i < tokens.size() && TYPE_CLAUSE_WORDS.contains(tokens.get(i).getText().toLowerCase())) {
			i++;
		}
		String lastWord = tokens.get(i - 1).getText().toLowerCase();
		if (i > startIndex + 1 && !"to".equals(lastWord) && !"of".equals(lastWord)) {
			// a generic type such as any or standard table consists only of clause words
			StringBuilder genericType = new StringBuilder(tokens.get(startIndex + 1).getText());
			for (int j = startIndex + 2; j < i; j++) {
				genericType.append(' ').append(tokens.get(j).getText());
			}
			return new Pair<>(genericType.toString(), i);
		}
		if (i >= tokens.size() || ".".equals(tokens.get(i).getText())) {
			logger.debug("Type clause without a type name at index " + startIndex);
			return new Pair<>(null, i);
		}
		// a qualified name such as zcl_a=>ty_b is joined from the adjacent tokens
		StringBuilder typeName = new StringBuilder(tokens.get(i).getText());
		while (i + 1 < tokens.size() && tokens.get(i + 1).getOffset() == tokens.get(i).getEndOffset() + 1
				&& !Set.of(".", ",", ")").contains(tokens.get(i + 1).getText())) {
			typeName.append(tokens.get(++i).getText());
		}
		return new Pair<>(typeName.toString(), i + 1);
	}
}
