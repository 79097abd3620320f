package eu.galriro.check.abap_cds;

import eu.galriro.check.abap_cds.AccessControlPhase.AccessRule;
import eu.galriro.check.abap_cds.AccessRuleEvaluator.AccessRuleVerdict;
import eu.galriro.check.abap_cds.AccessRuleEvaluator.InheritedSource;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * ABAP CDS Check to warn about exposed entities and value helps that are in
 * custom namespace (by default starting with Y or Z) but are not protected by
 * restricting access rules.
 */
@Check(id = "cqse-cds-view-odata-exposure-check", languages = {ELanguage.ABAP, ELanguage.ABAP_CDS}, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE }, phases = {
				AccessControlPhase.class }) public class CdsViewODataExposureCheck extends CheckImplementationBase {

	/** Name and description of the corresponding CheckOption */
	public static final String ADDITIONAL_CUSTOM_NAMESPACES_OPTION_NAME = "Additional custom namespaces";

	/** Name and description of the corresponding CheckOption */
	public static final String TRUSTED_INHERITED_ENTITIES_OPTION_NAME = "Trust inherited access control from entities";

	/**
	 * Set of caller-defined custom namespaces that should be treated like the
	 * default custom namespaces (starting with `Y` or `Z`).
	 */
	@CheckOption(name = ADDITIONAL_CUSTOM_NAMESPACES_OPTION_NAME, description = "Comma-separated list of additional namespace prefixes (e.g. "
			+ "/MYCUSTOM/) that "
			+ "should be treated as custom CDS views. By default, only views starting with Y "
			+ "or Z are considered custom.")
	private Set<String> additionalCustomNamespaces = Collections.emptySet();

	/**
	 * Set of entities and access controls whose access rules are trusted when
	 * they are inherited but not defined in the analyzed code (e.g. standard SAP
	 * definitions).
	 */
	@CheckOption(name = TRUSTED_INHERITED_ENTITIES_OPTION_NAME, description = "Entities and access controls whose access rules are trusted "
			+ "when they are inherited, one name per entry. Use this for entities and access "
			+ "controls outside the analyzed code, for example SAP standard entities, whose "
			+ "access rules this check cannot inspect.")
	private Set<String> trustedInheritanceSources = Collections.emptySet();

	// Only ABAP CDS sources are analyzed. Service definitions are checked for exposed entities,
	// and view definitions or metadata extensions are checked for value help entities. Any other
	// CDS file yields no findings.
	@Override public void execute() throws CheckException {
		if (context.getLanguage() != ELanguage.ABAP_CDS) {
			return;
		}

		List<IToken> tokenList = context.getTokens(getCodeViewOption());

		if (AbapCdsCheckUtils.isAbapCdsServiceDefinition(context)) {
			List<EntityReference> entityReferences = findExposedEntities(tokenList);
			// Find exposed entities without authorization control and report them
			for (UnprotectedEntity entity : findUnprotectedEntities(entityReferences)) {
				buildFinding(createExposedEntityMessage(entity), buildLocation().forToken(entity.reference().token()))
						.createAndStore();
			}
		} else if (isAbapCdsViewOrExtension()) {
			List<EntityReference> entityReferences = findValueHelpEntities(tokenList);
			// Find value help entities without authorization control
			// and report them
			for (UnprotectedEntity entity : findUnprotectedEntities(entityReferences)) {
				buildFinding(createValueHelpEntityMessage(entity),
						buildLocation().forToken(entity.reference().token())).createAndStore();
			}
		}
	}

	/** Formats the finding message for an exposed entity. */
	private static String createExposedEntityMessage(UnprotectedEntity entity) {
		return "Exposed entity " + formatName(entity.reference().entityName()) + describeProblem(entity.verdict());
	}

	/** Formats the finding message for a value help entity. */
	private static String createValueHelpEntityMessage(UnprotectedEntity entity) {
		return "Value help entity " + formatName(entity.reference().entityName()) + describeProblem(entity.verdict());
	}

	/**
	 * Describes the problem of an access rule verdict as sentence fragment,
	 * beginning with a verb in third person (starting with a blank, so that it
	 * can be appended to the entity reference).
	 */
	@VisibleForTesting static String describeProblem(AccessRuleVerdict verdict) {
		// This is only reached with verdicts that have a problem, because findUnprotectedEntities
		// drops verdicts whose problem is null. A null problem here throws.
		return switch (Objects.requireNonNull(verdict.problem())) {
		case MISSING_ACCESS_CONTROL -> " has no access control object defined.";
		case ACCESS_CONTROL_WITHOUT_WHERE_CONDITION -> " has access control without `WHERE` condition.";
		case ACCESS_CONDITION_WITHOUT_RESTRICTION -> " has access control whose conditions do not restrict access.";
		// Both inherited cases require the verdict to carry an inherited source, otherwise
		// requireInheritedSource throws.
		case MISSING_INHERITED_ACCESS_CONTROL -> describeMissingInheritedSource(requireInheritedSource(verdict));
		case UNVERIFIABLE_INHERITED_ACCESS_CONTROL -> describeUnverifiableInheritedSource(requireInheritedSource(verdict));
		};
	}

	/** Describes a known source that does not provide usable access rules. */
	private static String describeMissingInheritedSource(InheritedSource source) {
		return switch (source.type()) {
		case ENTITY -> " inherits access control from " + formatName(source.requireName())
				+ ", which has no access control object defined.";
		case ACCESS_CONTROL -> {
			// A null entity name means the access control has no rules at all. Otherwise it has
			// rules, but none for that entity.
			String entityName = source.entityName();
			yield entityName == null ? " inherits the access rules of access control " + formatName(source.requireName())
					+ ", which has no access rules."
					: " inherits the access rules of access control " + formatName(source.requireName())
							+ ", which has no access rule for " + formatName(entityName) + ".";
		}
		case REDEFINED_RULES -> " inherits the redefined access rules, but no other access rule exists for it.";
		};
	}

	/** Describes a missing source that is not known to this check. */
	private static String describeUnverifiableInheritedSource(InheritedSource source) {
		return switch (source.type()) {
		case ENTITY -> " inherits access control from " + formatName(source.requireName()) + ", which is not analyzed.";
		case ACCESS_CONTROL -> " inherits the access rules of access control " + formatName(source.requireName())
				+ ", which is not analyzed.";
		case REDEFINED_RULES -> " inherits the redefined access rules, which are not analyzed.";
		};
	}

	/** Returns the source for a verdict that describes inherited access control. */
	private static InheritedSource requireInheritedSource(AccessRuleVerdict verdict) {
		return Objects.requireNonNull(verdict.inheritedSource());
	}

	/** Formats a name as source code within Markup text. */
	private static String formatName(String name) {
		return MarkupUtils.formatAsSourceCode(name);
	}

	/** Returns the list of entities that are unprotected. */
	private List<UnprotectedEntity> findUnprotectedEntities(List<EntityReference> entityReferences) {
		// The evaluator gets the rule lookup, the trusted-source option and the namespace test as
		// callbacks, so all three follow this check's configuration.
		AccessRuleEvaluator evaluator = new AccessRuleEvaluator(this::getAccessRules,
				this::isTrustedInheritanceSource, this::isCustomEntity);

		List<UnprotectedEntity> unprotectedEntities = new ArrayList<>();
		for (EntityReference entityReference : entityReferences) {
			// Entities outside the custom namespaces are never reported, whatever their access
			// rules.
			if (!isCustomEntity(entityReference.entityName())) {
				continue;
			}
			AccessRuleVerdict verdict = evaluator.evaluate(entityReference.entityName());
			if (verdict.problem() != null) {
				unprotectedEntities.add(new UnprotectedEntity(entityReference, verdict));
			}
		}
		return unprotectedEntities;
	}

	/**
	 * Returns whether the file is an ABAP CDS view definition or a metadata
	 * extension, which may both define value helps.
	 */
	private boolean isAbapCdsViewOrExtension() {
		return AbapCdsCheckUtils.isAbapCdsViewDefinition(context)
				|| AbapCdsCheckUtils.isAbapCdsMetadataExtension(context);
	}

	/**
	 * Returns whether the given entity name identifies an entity from a custom
	 * namespace. By default, names starting with `Y` or `Z` are accepted.
	 * Additional user-defined namespaces given as {@link CheckOption} are
	 * accepted as well.
	 */
	private boolean isCustomEntity(String entityName) {
		// Matching is case-insensitive on both sides. For example, `zi_sales` matches the built-in
		// `Z`, and `/mycustom/c_order` matches the option entry `/MYCUSTOM/`.
		String upperName = entityName.toUpperCase();

		// check built-in custom namespaces
		if (upperName.startsWith("Y") || upperName.startsWith("Z")) {
			return true;
		}

		// check additional custom namespaces
		for (String namespace : additionalCustomNamespaces) {
			if (upperName.startsWith(namespace.toUpperCase())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns a {@link EntityReference} for each `expose` entity in the token
	 * list. Each reference contains the token, so that it can be reported
	 * correctly as finding.
	 */
	private static List<EntityReference> findExposedEntities(List<IToken> tokenList) {
		List<EntityReference> entityReferences = new ArrayList<>();
		// Each index points at an `expose` token that is directly followed by an identifier, so
		// index + 1 is always that identifier and within bounds.
		List<Integer> exposeIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokenList, 0,
				ETokenType.EXPOSE, ETokenType.IDENTIFIER);

		for (int exposeIndex : exposeIndices) {
			IToken entityToken = tokenList.get(exposeIndex + 1);
			entityReferences.add(new EntityReference(entityToken, entityToken.getText()));
		}
		return entityReferences;
	}

	/**
	 * Returns each value help entity name (given via an
	 * `@Consumption.valueHelpDefinition` annotation) in the token list.
	 * References each entity name with the corresponding token, so that it can
	 * be reported correctly as finding.
	 */
	private static List<EntityReference> findValueHelpEntities(List<IToken> tokenList) {
		List<EntityReference> entityReferences = new ArrayList<>();

		// The five-token header `@ Consumption . valueHelpDefinition :` must be followed by at
		// least two tokens. For example, with 10 tokens, i runs up to 3, the header ends at 7, and
		// tokens 8 and 9 remain.
		for (int i = 0; i < tokenList.size() - 6; i++) {
			// Look for @Consumption.valueHelpDefinition: annotation
			if (isValueHelpDefinitionAnnotationStart(tokenList, i)) {
				// Extract entity name from the annotation
				for (IToken nameToken : extractEntityNameTokensFromAnnotation(tokenList, i + 5)) {
					// Strip the surrounding quotes of the string literal
					String entityName = StringUtils.stripPrefix(StringUtils.stripSuffix(nameToken.getText(), "'"), "'");
					// The reported token still includes the quotes, while the name used for
					// evaluation does not. For example, token `'ZI_VH'` gives name `ZI_VH`.
					entityReferences.add(new EntityReference(nameToken, entityName));
				}
			}
		}
		return entityReferences;
	}

	/** Returns whether the tokens starting at the given index start a `@Consumption.valueHelpDefinition:` annotation. */
	private static boolean isValueHelpDefinitionAnnotationStart(List<IToken> tokenList, int index) {
		return TokenStreamTextUtils.hasSequence(tokenList, index, false, "@", "Consumption", ".", "valueHelpDefinition",
				":");
	}

	/**
	 * Returns the list of name tokens from a `valueHelpDefinition` annotation.
	 * Assumes that braces and brackets are balanced, as usual in annotations.
	 */
	private static List<IToken> extractEntityNameTokensFromAnnotation(List<IToken> tokenList, int startIndex) {
		// This scans from the first token after the colon until the depth returns to zero after at
		// least one opening bracket or brace. For example, `[{ entity: { name: 'ZI_VH' } }]`
		// reaches depths 1, 2 and 3, then stops at the final `]` with one name. A closing token
		// before any opening one lowers the depth without stopping, and if no end is found,
		// scanning runs to the end of the token list.
		List<IToken> nameTokens = new ArrayList<>();
		int braceDepth = 0;
		boolean insideAnnotation = false;

		for (int i = startIndex; i < tokenList.size(); i++) {
			// Track brackets and braces to not cross annotation boundaries
			// if the annotation does not match
			ETokenType tokenType = tokenList.get(i).getType();
			// Opening brackets or braces increase depth counter, closing
			// brackets or braces decrease it. We are inside an annotation
			// as soon as we see an opening bracket or brace.
			if (tokenType == ETokenType.LBRACK || tokenType == ETokenType.LBRACE) {
				braceDepth++;
				insideAnnotation = true;
			} else if (tokenType == ETokenType.RBRACK || tokenType == ETokenType.RBRACE) {
				braceDepth--;
				// If we have matched the end of an annotation, stop
				if (braceDepth <= 0 && insideAnnotation) {
					return nameTokens;
				}
			}

			// Look for Tokens matching `name: 'custom_namespace_entity'`
			if (i + 2 < tokenList.size() && "name".equalsIgnoreCase(tokenList.get(i).getText())
					&& tokenList.get(i + 1).getType() == ETokenType.COLON
					&& tokenList.get(i + 2).getType() == ETokenType.STRING_LITERAL) {
				nameTokens.add(tokenList.get(i + 2));
			}
		}
		return nameTokens;
	}

	/**
	 * Returns the access rules defined for the given entity via the inverted
	 * result of the {@link AccessControlPhase}.
	 */
	private List<AccessRule> getAccessRules(String key) {
		return (List) context.accessPhaseInvertedResult(AccessControlPhase.class)
				.apply(key);
	}

	/** Returns whether the given entity or access control object is trusted. */
	private boolean isTrustedInheritanceSource(String name) {
		// Names are compared case-insensitively. An empty option trusts nothing.
		return trustedInheritanceSources.stream().anyMatch(trustedName -> trustedName.equalsIgnoreCase(name));
	}

	/** A reference to an entity in the analyzed source code. */
	private record EntityReference(IToken token, String entityName) {
	}

	/** An entity together with the finding-relevant access rule verdict. */
	private record UnprotectedEntity(EntityReference reference, AccessRuleVerdict verdict) {
	}
}
