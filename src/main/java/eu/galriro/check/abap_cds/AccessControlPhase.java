package eu.galriro.check.abap_cds;

import static eu.galriro.check.abap_cds.AbapCdsCheckUtils.isAbapCdsAccessControlObject;
import static eu.galriro.check.framework.core.ECheckParameter.ABSTRACT_SYNTAX_TREE;
import static eu.galriro.check.framework.scanner.ELanguage.ABAP_CDS;
import static eu.galriro.check.framework.scanner.ETokenType.AS;
import static eu.galriro.check.framework.scanner.ETokenType.GRANT;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.ON;
import static eu.galriro.check.framework.scanner.ETokenType.PROJECTION;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.ROLE;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SELECT;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.scanner.ETokenType.WHERE;
import static eu.galriro.check.framework.shallowparser.TokenStreamTextUtils.hasSequence;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.findMatchingClosingToken;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.hasTokenTypeSequence;
import static eu.galriro.check.framework.util.tokens.TokenUtils.isCommentToken;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Parses and extracts ABAP CDS access control objects.
 * 
 * Each access rule is stored twice: once under the key of the protected entity
 * and once under the key of its access control.
 * 
 * The extracted information is used by the {@link AccessRuleEvaluator}.
 */
public class AccessControlPhase
		implements IGlobalExtractionPhase<AccessControlPhase.AccessRule, AccessControlPhase.AccessRuleInfo> {

	/**
	 * Prefix for keys of access rules that control access to an entity.
	 * 
	 * Note that {@link #ACCESS_CONTROL_KEY_PREFIX} must be distinct from the prefix.
	 */
	private static final String PROTECTED_ENTITY_KEY_PREFIX = "entity:";

	/**
	 * Prefix for keys of access rules that define an access control.
	 * 
	 * Note that {@link #PROTECTED_ENTITY_KEY_PREFIX} must be distinct from the
	 * prefix.
	 */
	private static final String ACCESS_CONTROL_KEY_PREFIX = "accesscontrol:";

	/** Returns the key for the access rules that control access to the entity. */
	public static String protectedEntityKey(String entityName) {
		// Lowercasing makes lookups case-insensitive. For example, "ZI_Sales" becomes
		// "entity:zi_sales", the same key as for "zi_sales".
		return PROTECTED_ENTITY_KEY_PREFIX + entityName.toLowerCase();
	}

	/** Returns the key for the access rules that define the access control. */
	public static String accessControlKey(String accessControlName) {
		// Lowercased like protectedEntityKey. The different prefix keeps an access control and an
		// entity with the same name under separate keys.
		return ACCESS_CONTROL_KEY_PREFIX + accessControlName.toLowerCase();
	}

	@Override
	public List<AccessRule> extract(ITokenElementContext fileContext) throws CheckException {
		// Files that are not access control objects contribute no rules.
		if (!isAbapCdsAccessControlObject(fileContext)) {
			return Collections.emptyList();
		}

		// Comments are removed so that the fixed offsets below (name at roleIndex + 1, brace at
		// roleIndex + 2) hold even when comments sit between keywords.
		List<IToken> tokens = CollectionUtils.filter(fileContext.getTokens(ECodeViewOption.FILTERED_PREPROCESSED),
				token -> !isCommentToken(token));

		List<AccessRule> accessRules = new ArrayList<>();

		// Each ROLE followed by an identifier starts a definition. The identifier is the access
		// control name.
		for (int roleIndex : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ROLE, IDENTIFIER)) {
			String accessControlName = tokens.get(roleIndex + 1).getText();

			int openingBraceIndex = roleIndex + 2;
			// An optional "switchable" between the name and the brace moves the expected brace one
			// token further.
			if (TokenStreamTextUtils.hasSequence(tokens, openingBraceIndex, false, "switchable")) {
				openingBraceIndex++;
			}
			// A role without an opening brace at the expected position is skipped entirely.
			if (!TokenStreamUtils.hasTokenTypeSequence(tokens, openingBraceIndex, LBRACE)) {
				continue;
			}

			// Incomplete access controls may lack the closing brace.
			int closingBraceIndex = TokenStreamUtils.findMatchingClosingToken(tokens, openingBraceIndex + 1, LBRACE,
					RBRACE);
			// -1 means no matching brace. The statements then run to the end of the token list.
			if (closingBraceIndex == -1) {
				closingBraceIndex = tokens.size();
			}

			// The content is split at semicolons so that each statement is parsed on its
			// own, which makes error handling easier.
			List<List<IToken>> statements = TokenStreamUtils.splitWithNesting(
					tokens.subList(openingBraceIndex + 1, closingBraceIndex), SEMICOLON,
					STANDARD_OPENING_TOKEN_TYPES, STANDARD_CLOSING_TOKEN_TYPES);
			// Statements that are not grants, such as the empty remainder after the last
			// semicolon, yield null and are dropped.
			for (List<IToken> statement : statements) {
				AccessRuleInfo accessRule = parseAccessRule(accessControlName, statement);
				if (accessRule != null) {
					String uniformPath = fileContext.getUniformPath();
					// Every rule is added twice with the same info: once under its entity key and
					// once under its access control key. Both lookups in AccessRuleEvaluator
					// depend on this.
					accessRules.add(new AccessRule(uniformPath, protectedEntityKey(accessRule.protectedEntityName()),
							accessRule));
					accessRules.add(new AccessRule(uniformPath, accessControlKey(accessRule.accessControlName()),
							accessRule));
				}
			}
		}

		return accessRules;
	}

	/**
	 * Parses a role definition statement.
	 * 
	 * If the statement is incomplete or invalid, {@code null} is returned.
	 */
	private static @Nullable AccessRuleInfo parseAccessRule(String accessControlName, List<IToken> statement) {
		// A rule must start with GRANT SELECT ON <identifier>, so index 3 always holds the
		// protected entity.
		if (!hasTokenTypeSequence(statement, 0, GRANT, SELECT, ON, IDENTIFIER)) {
			return null;
		}

		String entityName = statement.get(3).getText();

		// Index 4 is the first token after the entity name.
		int index = 4;

		// A projection becomes a single OR rule with one conjunction that inherits from the base
		// entity, without default false. Anything after the base entity name is ignored.
		if (hasTokenTypeSequence(statement, index, AS, PROJECTION, ON, IDENTIFIER)) {
			// Derived access controls are modelled as inheritance from the base entity.
			AccessConditionOperand baseEntity = AccessConditionOperand
					.inheritedFromEntity(statement.get(index + 3).getText(), false);
			return new AccessRuleInfo(accessControlName, entityName, EAccessRuleCombination.OR,
					List.of(new AccessConditionConjunction(List.of(baseEntity))));
		}

		// The optional elements are skipped.
		if (hasSequence(statement, index, false, "with", "optional", "elements", "(")) {
			// index + 4 is the first token after "(". An unmatched parenthesis makes the whole
			// rule invalid.
			int closingParenthesisIndex = findMatchingClosingToken(statement, index + 4, LPAREN, RPAREN);
			if (closingParenthesisIndex == -1) {
				return null;
			}
			// Parsing continues after ")", so the element list never reaches the condition parser.
			index = closingParenthesisIndex + 1;
		}

		// Without a combination mode the rule counts as OR.
		EAccessRuleCombination combination = EAccessRuleCombination.OR;
		if (hasSequence(statement, index, false, "combination", "mode", "and")) {
			combination = EAccessRuleCombination.AND;
			index += 3;
		} else if (hasSequence(statement, index, false, "combination", "mode", "or")) {
			index += 3;
		} else if (hasSequence(statement, index, false, "redefinition")) {
			combination = EAccessRuleCombination.REDEFINITION;
			index += 1;
		}

		List<AccessConditionConjunction> condition;
		// Nothing after the header means no condition. Such a rule grants full access, except that
		// a redefinition keeps REDEFINITION so that it still replaces the other rules.
		if (index >= statement.size()) {
			if (combination != EAccessRuleCombination.REDEFINITION) {
				combination = EAccessRuleCombination.FULL_ACCESS;
			}
			condition = AccessConditionParser.TRUE;
		} else if (statement.get(index).getType() == WHERE) {
			condition = AccessConditionParser.parse(statement.subList(index + 1, statement.size()));
		} else {
			// A condition without a leading WHERE is parsed as well.
			condition = AccessConditionParser.parse(statement.subList(index, statement.size()));
		}

		return new AccessRuleInfo(accessControlName, entityName, combination, condition);
	}

	@Override
	public boolean needsAccessByValue() {
		return true;
	}

	@Override
	public AccessRule createValue(String uniformPath, String key, AccessRuleInfo info) {
		// Going through the constructor lowercases the names in the info again.
		return new AccessRule(uniformPath, key, info);
	}

	@Override
	public EnumSet<ELanguage> getLanguages() {
		return EnumSet.of(ABAP_CDS);
	}

	@Override
	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		return EnumSet.of(ABSTRACT_SYNTAX_TREE);
	}

	/** An extracted access rule, stored under the given key. */
	@IndexValueClass
	public static class AccessRule implements IExtractedValue<AccessRuleInfo> {

		private final AccessRuleInfo info;
		private final String uniformPath;
		private final String key;

		/** Lowercases the names in the info to make matching easier. */
		private AccessRule(String uniformPath, String key, AccessRuleInfo info) {
			this.uniformPath = uniformPath;
			this.key = key;
			// Only the two top-level names are lowercased. Entity and access control names inside
			// condition operands keep their case, so AccessRuleEvaluator lowercases them when it
			// builds sources.
			this.info = new AccessRuleInfo(info.accessControlName().toLowerCase(),
					info.protectedEntityName().toLowerCase(), info.combination(), info.condition());
		}

		@Override
		public String getUniformPath() {
			return uniformPath;
		}

		@Override
		public String getValue() {
			return key;
		}

		@Override
		public AccessRuleInfo getAdditionalInformation() {
			return info;
		}

		public String getAccessControlName() {
			return info.accessControlName();
		}

		public String getProtectedEntityName() {
			return info.protectedEntityName();
		}

		public EAccessRuleCombination getCombination() {
			return info.combination();
		}

		public List<AccessConditionConjunction> getCondition() {
			return info.condition();
		}

	}

	/** Additional data for an {@link AccessRule}. */
	@IndexValueClass
	public record AccessRuleInfo(String accessControlName, String protectedEntityName,
			EAccessRuleCombination combination, List<AccessConditionConjunction> condition) implements Serializable {

		private static final long serialVersionUID = 1L;

	}

	/** Defines how the conditions of an access rule are combined. */
	@IndexValueClass
	public static enum EAccessRuleCombination {
		/**
		 * Note that this also includes the combination mode not being specified.
		 */
		OR,
		AND,
		REDEFINITION,
		/**
		 * The access rule has no condition. A redefinition without condition keeps the
		 * {@link #REDEFINITION} combination mode.
		 */
		FULL_ACCESS,
	}

	/** A conjunction as a list of operands. */
	@IndexValueClass
	public record AccessConditionConjunction(List<AccessConditionOperand> operands) implements Serializable {

		private static final long serialVersionUID = 1L;

	}

	/** An operand of a conjunction. */
	@IndexValueClass
	public record AccessConditionOperand(EAccessConditionOperandType type, @Nullable String entityName,
			@Nullable String accessControlName, boolean defaultFalse) implements Serializable {

		private static final long serialVersionUID = 1L;

		/** A condition that restricts the access. */
		static final AccessConditionOperand RESTRICTION = new AccessConditionOperand(EAccessConditionOperandType.RESTRICTION,
				null, null, false);

		/** A condition that can restrict the access, but can also not restrict it. */
		static final AccessConditionOperand POSSIBLY_UNRESTRICTED = new AccessConditionOperand(
				EAccessConditionOperandType.POSSIBLY_UNRESTRICTED, null, null, false);

		/** Inheritance from the other access rules of the protected entity. */
		static final AccessConditionOperand INHERITED_FROM_SUPER = new AccessConditionOperand(
				EAccessConditionOperandType.INHERITED_FROM_SUPER, null, null, false);

		static AccessConditionOperand inheritedFromEntity(String entityName, boolean defaultFalse) {
			return new AccessConditionOperand(EAccessConditionOperandType.INHERITED_FROM_ENTITY, entityName, null,
					defaultFalse);
		}

		static AccessConditionOperand inheritedFromAccessControl(String accessControlName,
				@Nullable String entityName) {
			return new AccessConditionOperand(EAccessConditionOperandType.INHERITED_FROM_ACCESS_CONTROL, entityName,
					accessControlName, false);
		}

	}

	/** Types of access condition operands. */
	@IndexValueClass
	public static enum EAccessConditionOperandType {
		RESTRICTION,
		POSSIBLY_UNRESTRICTED,
		INHERITED_FROM_ENTITY,
		/**
		 * Either inheritance from an access control for a specific entity, or an access
		 * control that applies to any entity.
		 */
		INHERITED_FROM_ACCESS_CONTROL,
		INHERITED_FROM_SUPER
	}
}
