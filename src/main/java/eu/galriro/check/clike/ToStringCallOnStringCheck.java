/*
 * Reports calls to a parameterless toString (Java) or ToString (C#) whose receiver is a string
 * literal or an identifier that type resolution types as string. execute collects every statement
 * entity, and processEntity searches each statement's own start tokens for the dot, name and empty
 * parentheses sequence, then inspects the token just before the dot. Bare identifiers are resolved
 * in the statement's scope. A receiver written as this followed by a dot and a name goes to
 * resolveField, which accepts only fields declared directly in the enclosing type. Receivers
 * reached through ?., -> or other qualified chains resolve to null and produce no finding.
 */
package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.jspecify.annotations.Nullable;

/**
 * Checks whether a superfluous {@code toString()} call is used on a String.
 */
@Check(id = "cqse-to-string-call-on-string", languages = { ELanguage.JAVA,
		ELanguage.CS }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE,
				ECheckParameter.TYPE_RESOLUTION })
@SuppressWarnings("javadoc")
public class ToStringCallOnStringCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			processEntity(statement);
		}
	}

	private void processEntity(ShallowEntity entity) throws CheckException {
		if (entity.ownStartTokens().isEmpty()) {
			return;
		}

		// Uses the filtered code view for types, while the statements come from the check's own
		// code view option.
		ITypeResolution typeResolution = context.getTypeResolution(ECodeViewOption.FILTERED);
		String toStringName = getToStringNameForLanguage(entity.ownStartTokens().get(0).getLanguage());
		// Each offset is the index of the dot. For the tokens s . toString ( ) ; the offset is 1,
		// the receiver is at index 0 and the finding goes on the name token at index 2.
		List<Integer> toStringCallsOffsets = TokenStreamTextUtils.findAllSequences(entity.ownStartTokens(), 0,
				ETokenType.DOT, ".", toStringName, "(", ")");

		String findingMessage = "Superfluous " + MarkupUtils.formatAsSourceCode(toStringName + "()") + " call";

		for (Integer toStringCallOffset : toStringCallsOffsets) {
			// A dot at index 0 has no receiver token, and reading index -1 would fail.
			if (toStringCallOffset == 0) {
				continue;
			}

			int tokenBeforeCallIndex = toStringCallOffset - 1;
			IToken tokenBeforeCall = entity.ownStartTokens().get(tokenBeforeCallIndex);

			// A literal receiver such as "a".toString() is a string by definition, so no type
			// lookup is needed.
			if (tokenBeforeCall.getType() == ETokenType.STRING_LITERAL) {
				buildFinding(findingMessage, buildLocation()
						.forToken(entity.ownStartTokens().get(toStringCallOffset + 1))).createAndStore();
			} else if (tokenBeforeCall.getType() == ETokenType.IDENTIFIER) {
				TypedVariable typeInfo = resolveVariable(entity, typeResolution, tokenBeforeCallIndex);

				// The case-insensitive comparison matches both Java's String and C#'s string once
				// generic parameters are stripped.
				if (typeInfo != null && typeInfo.getTypeNameWithoutGenericTypeParameter() != null
						&& typeInfo.getTypeNameWithoutGenericTypeParameter().equalsIgnoreCase("string")) {
					buildFinding(findingMessage, buildLocation()
							.forToken(entity.ownStartTokens().get(toStringCallOffset + 1))).createAndStore();
				}
			}
		}
	}

	/**
	 * Resolves the type info for a variable identifier with the given offset in the
	 * tokens for the given statement.
	 */
	private static @Nullable TypedVariable resolveVariable(ShallowEntity statement, ITypeResolution typeResolution,
			int identifierIndex) {
		List<IToken> tokens = statement.ownStartTokens();

		// Null-safe and arrow member accesses are not resolved, so they never yield a finding.
		if (TokenStreamUtils.hasTokenTypeSequence(tokens, identifierIndex - 1, ETokenType.SAFECALL_OPERATOR)
				|| TokenStreamUtils.hasTokenTypeSequence(tokens, identifierIndex - 1, ETokenType.ARROW)) {
			return null;
		}

		String name = tokens.get(identifierIndex).getText();

		// No dot before the name means a bare variable, looked up in the scope visible at the
		// statement.
		if (!TokenStreamUtils.hasTokenTypeSequence(tokens, identifierIndex - 1, ETokenType.DOT)) {
			return typeResolution.getTypeLookup(statement).getTypeInfo(name);
		}

		// Only a this-qualified name whose this is not itself preceded by a dot is treated as a
		// field of the current type.
		if (TokenStreamUtils.hasTokenTypeSequence(tokens, identifierIndex - 2, ETokenType.THIS,
				ETokenType.DOT) && !TokenStreamUtils.hasTokenTypeSequence(tokens, identifierIndex - 3,
						ETokenType.DOT)) {
			return resolveField(statement, typeResolution, name);
		}

		return null;
	}

	private static @Nullable TypedVariable resolveField(ShallowEntity statement, ITypeResolution typeResolution,
			String name) {
		Optional<ShallowEntity> surroundingType = ShallowEntityTraversalUtils.findParentEntity(statement,
				parent -> parent.getType() == EShallowEntityType.TYPE);

		if (surroundingType.isEmpty()) {
			return null;
		}

		List<ShallowEntity> attributes = surroundingType.get().getChildrenOfType(EShallowEntityType.ATTRIBUTE);

		if (attributes.isEmpty()) {
			return null;
		}

		// The lookup is anchored at the type's first attribute rather than at the statement, so
		// the name is resolved at type level.
		TypedVariable typeInfo = typeResolution.getTypeLookup(attributes.get(0)).getTypeInfo(name);

		// Rejects names whose declaration does not sit directly in the surrounding type.
		if (typeInfo != null && typeInfo.getDeclaringEntity().getParent() == surroundingType.get()) {
			return typeInfo;
		}
		return null;
	}

	private static String getToStringNameForLanguage(ELanguage language) {
		// Only Java and C# are registered for this check.
		CCSMAssert.isTrue(language == ELanguage.CS || language == ELanguage.JAVA,
				"Expected only Java or C# as input language");

		if (language == ELanguage.CS) {
			return "ToString";
		}
		return "toString";
	}

}
