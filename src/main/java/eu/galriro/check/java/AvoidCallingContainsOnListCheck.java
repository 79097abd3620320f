/*
 * Flags contains() calls whose receiver is a list: either an identifier whose resolved type is one
 * of the known list classes, or the result of a subList() call. execute() first fills a map from
 * simple names to imported qualified names, then lets the base class visit every statement entity
 * through processEntity. Each dot, identifier and opening parenthesis sequence naming contains is
 * judged by the token before the dot: identifiers go through type lookup and isListType, and
 * closing parentheses go to the subList check.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Finds calls to contains() on list-typed receivers and on subList() results.
 */
@ACheck(description = "Calling contains() on lists is inefficient. Use hashsets instead.",
		name = "Calling contains on list",
		groupName = "Performance",
		defaultEnablement = EFindingEnablement.YELLOW,
		languages = ELanguage.JAVA,
		parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION })
public class AvoidCallingContainsOnListCheck extends EntityCheckBase {

	private static final String FINDING_MESSAGE = "Calling contains() on lists is inefficient.";

	// Maps a simple type name to the qualified name from an import; it is rebuilt on every
	// execute() and must be filled before super.execute() because isListType reads it.
	private Map<String, String> typeImports;

	/****************************/
	/* Contained types in Java */
	/***************************/
	public final static Set<String> LIST_TYPES = new HashSet<>(
			Arrays.asList("java.util.List",
					"java.util.AbstractList",
					"java.util.AbstractSequentialList",
					"java.util.ArrayList",
					"javax.management.AttributeList",
					"java.util.concurrent.CopyOnWriteArrayList",
					"java.util.LinkedList",
					"javax.management.relation.RoleList",
					"javax.management.relation.RoleUnresolvedList",
					"java.util.Stack",
					"java.util.Vector"));

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

	@Override
	public void execute() throws CheckException {
		typeImports = new HashMap<>();

		List<ShallowEntity> importEntities = select("/META[subtype('import')]");
		for (ShallowEntity entity : importEntities) {
			String qualifiedName = entity.getName();
			// For example, importing java.util.ArrayList stores ArrayList mapped to
			// java.util.ArrayList; a later import with the same simple name overwrites the earlier
			// entry.
			typeImports.put(StringUtils.getLastPart(qualifiedName, '.'), qualifiedName);
		}

		super.execute();
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// Each index points at the dot, so index + 1 is the called method name and index - 1 is
		// the receiver token.
		List<Integer> indices = TokenStreamUtils.findTokenTypeSequences(tokens, 0, ETokenType.DOT,
				ETokenType.IDENTIFIER, ETokenType.LPAREN);
		ScopedTypeLookup lookup = context.getTypeResolution().getTypeLookup(entity);

		for (int index : indices) {
			// A dot at position 0 has no receiver token before it.
			if (index == 0) {
				continue;
			}

			IToken variableNameOrMember = tokens.get(index - 1);
			IToken containsCallToken = tokens.get(index + 1);
			if (containsCallToken.getText().equals("contains")) {
				processVariableNameOrMember(tokens, lookup, variableNameOrMember, containsCallToken,
						index);
			}
		}
	}

	private void processVariableNameOrMember(List<IToken> tokens, ScopedTypeLookup lookup,
			IToken variableNameOrMember,
			IToken containsCallToken, int index) throws CheckException {
		switch (variableNameOrMember.getType()) {
		// A closing parenthesis means the receiver is itself a call result, as in a.subList(0,
		// 2).contains(x); checkForSubListCall decides whether that call was subList.
		case RPAREN:
			checkForSubListCall(tokens, containsCallToken, index - 2);
			break;
		case IDENTIFIER:
			TypedVariable typedVariable = lookup.getTypeInfo(variableNameOrMember.getText());
			// A null result means the name is not known in this scope, so no finding is made.
			if (typedVariable != null && isListType(typedVariable.getTypeName())) {
				createFinding(FINDING_MESSAGE, containsCallToken);
			}
			break;
		default:
			break;
		}
	}

	private void checkForSubListCall(List<IToken> tokens, IToken containsCallToken,
			int searchStartIndex) throws CheckException {
		if (searchStartIndex < 0) {
			return;
		}
		int indexMatchingLparen = TokenStreamUtils.findMatchingOpeningToken(tokens, searchStartIndex,
				ETokenType.LPAREN, ETokenType.RPAREN);

		// Two tokens are needed before the opening parenthesis to hold the dot and subList;
		// smaller or negative results end the check.
		if (indexMatchingLparen < 2) {
			return;
		}

		// For tokens list . subList ( 0 , 2 ) with the opening parenthesis at k, k - 1 is subList
		// and k - 2 is the dot.
		if (tokens.get(indexMatchingLparen - 2).getType() == ETokenType.DOT
				&& tokens.get(indexMatchingLparen - 1).getText().equals("subList")) {
			createFinding(FINDING_MESSAGE, containsCallToken);
		}
	}

	/****
	 * Method to determine whether the given type name indicated one of the contained list types
	 *
	 * @param typeName name of the type
	 * @return true if the type indicates one of the contained types. false otherwise.
	 */
	private boolean isListType(String typeName) {

		// Matches a type name that is already fully qualified.
		if (LIST_TYPES.contains(typeName)) {
			return true;
		}
		// Otherwise a simple name such as List is resolved through the import map; names not in
		// the map give null and no finding.
		String qualifiedName = typeImports.get(typeName);
		if (qualifiedName != null && LIST_TYPES.contains(qualifiedName)) {
			return true;
		}
		return false;
	}

}
