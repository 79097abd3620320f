package eu.galriro.check.abap_cds;

import static eu.galriro.check.abap_cds.AccessControlPhase.accessControlKey;
import static eu.galriro.check.abap_cds.AccessControlPhase.protectedEntityKey;
import static java.util.Objects.requireNonNull;
import static org.solmerio.lib.commons.assertion.CCSMAssert.fail;
import static org.solmerio.lib.commons.assertion.CCSMAssert.isTrue;

import eu.galriro.check.abap_cds.AccessControlPhase.AccessConditionConjunction;
import eu.galriro.check.abap_cds.AccessControlPhase.AccessConditionOperand;
import eu.galriro.check.abap_cds.AccessControlPhase.AccessRule;
import eu.galriro.check.abap_cds.AccessControlPhase.EAccessConditionOperandType;
import eu.galriro.check.abap_cds.AccessControlPhase.EAccessRuleCombination;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * Evaluates the extracted ABAP CDS access rules of an entity, including the
 * rules inherited from other entities and access controls, and determines a
 * verdict for it.
 */
final class AccessRuleEvaluator {

	/**
	 * Severity orders verdicts: RESTRICTED is 0, UNVERIFIABLE_INHERITED_ACCESS_CONTROL is 1, and
	 * every other problem is 2.
	 */
	private static final AccessRuleVerdict RESTRICTED = new AccessRuleVerdict(null, null);
	private static final AccessRuleVerdict FULL_ACCESS = new AccessRuleVerdict(
			EAccessControlProblem.ACCESS_CONTROL_WITHOUT_WHERE_CONDITION, null);
	private static final AccessRuleVerdict WITHOUT_RESTRICTION = new AccessRuleVerdict(
			EAccessControlProblem.ACCESS_CONDITION_WITHOUT_RESTRICTION, null);
	private static final AccessRuleVerdict NO_ACCESS_RULES = new AccessRuleVerdict(
			EAccessControlProblem.MISSING_ACCESS_CONTROL, null);

	/** Returns the access rules for the requested entity or access control. */
	private final Function<String, List<AccessRule>> accessRulesByKey;
	/**
	 * Returns whether an entity or access control is trusted such that inheritance
	 * from it is not evaluated.
	 */
	private final Predicate<String> isTrusted;
	/** Returns whether an entity or access control is custom and can be modified. */
	private final Predicate<String> isCustom;

	/** Caches the access rules for the sources. */
	private final Map<Source, List<AccessRule>> accessRules = new HashMap<>();
	/**
	 * The evaluated verdicts.
	 * 
	 * Used to cache verdicts for efficiency and enable lookups of already analyzed
	 * sources.
	 */
	private final Map<Source, AccessRuleVerdict> verdicts = new HashMap<>();

	/**
	 * @param accessRulesByKey Returns the access rules for a key created by
	 *                         {@link AccessControlPhase#protectedEntityKey(String)}
	 *                         or
	 *                         {@link AccessControlPhase#accessControlKey(String)}.
	 * @param isTrusted        Returns whether an entity or access control is trusted,
	 *                         so that inheritance from it is not evaluated.
	 * @param isCustom         Returns whether an entity or access control is custom,
	 *                         so that missing inherited access rules are reported as
	 *                         missing instead of unverifiable.
	 */
	AccessRuleEvaluator(Function<String, List<AccessRule>> accessRulesByKey, Predicate<String> isTrusted,
			Predicate<String> isCustom) {
		this.accessRulesByKey = accessRulesByKey;
		this.isTrusted = isTrusted;
		this.isCustom = isCustom;
	}

	/** Evaluates the entity to determine its verdict. */
	AccessRuleVerdict evaluate(String entityName) {
		// Lowercased to match the keys and names written by AccessControlPhase.
		Source root = new Source(ESourceType.ENTITY, entityName.toLowerCase(), null);
		// Sources whose dependencies have already been pushed onto the stack.
		Set<Source> expandedSources = new HashSet<>();
		// This is an iterative post-order traversal. A source stays on the stack while its
		// dependencies are pushed above it, and it is evaluated when it is reached again after
		// they are popped.
		Deque<Source> sourcesToEvaluate = new ArrayDeque<>(List.of(root));

		while (!sourcesToEvaluate.isEmpty()) {
			Source source = sourcesToEvaluate.peek();
			// The source was already evaluated because of a cycle or DAG construct.
			if (verdicts.containsKey(source)) {
				sourcesToEvaluate.pop();
				continue;
			}

			// Rules are cached per source because the expansion visit and the evaluation visit
			// both need them.
			List<AccessRule> sourceRules = accessRules.computeIfAbsent(source, this::getAccessRules);

			// add returns false on the second visit, which means the dependencies have been
			// handled.
			if (expandedSources.add(source)) {
				for (Source dependency : getDependencies(sourceRules)) {
					// Already expanded sources are not pushed again, which breaks cycles. Their
					// verdict may then still be missing when a dependent is evaluated.
					if (!expandedSources.contains(dependency)) {
						sourcesToEvaluate.push(dependency);
					}
				}
				continue;
			}

			// All dependencies have already been evaluated
			sourcesToEvaluate.pop();
			verdicts.put(source, evaluateSource(source, sourceRules));
		}

		// The root is always evaluated before the loop ends, so this is non-null.
		return verdicts.get(root);
	}

	/** Returns the access rules for the source. */
	private List<AccessRule> getAccessRules(Source source) {
		return switch (source.type()) {
		case ENTITY -> getAccessRulesOfEntity(source);
		// Redefinitions are excluded, as these are the rules inheriting from SUPER.
		case SUPER -> CollectionUtils.filter(getAccessRulesOfEntity(source),
				accessRule -> accessRule.getCombination() != EAccessRuleCombination.REDEFINITION);
		// The access rules for the entity are filtered by access control.
		case ACCESS_CONTROL_FOR_ENTITY -> CollectionUtils.filter(getAccessRulesOfEntity(source),
				accessRule -> accessRule.getAccessControlName().equals(source.accessControlName()));
		// Sources of type ACCESS_CONTROL are always built with a name.
		case ACCESS_CONTROL -> accessRulesByKey.apply(accessControlKey(requireNonNull(source.accessControlName())));
		};
	}

	/** Returns the access rules that protect the entity of the source. */
	private List<AccessRule> getAccessRulesOfEntity(Source source) {
		return accessRulesByKey.apply(protectedEntityKey(source.requireEntityName()));
	}

	/** Returns the inherited sources that are relevant for the source rules. */
	private List<Source> getDependencies(List<AccessRule> sourceRules) {
		List<Source> dependencies = new ArrayList<>();

		for (AccessRule accessRule : sourceRules) {
			for (AccessConditionConjunction conjunction : accessRule.getCondition()) {
				for (AccessConditionOperand operand : conjunction.operands()) {
					// The protected entity name is needed to resolve SUPER inheritance.
					Source dependency = getInheritanceSource(operand, accessRule.getProtectedEntityName());

					// Inheritance from trusted rules is not evaluated
					if (dependency != null && !inheritsTrustedRules(operand)) {
						dependencies.add(dependency);
					}
				}
			}
		}

		return dependencies;
	}

	/** Returns the source that the operand inherits access rules from, if any. */
	private static @Nullable Source getInheritanceSource(AccessConditionOperand operand, String protectedEntity) {
		return switch (operand.type()) {
		case RESTRICTION, POSSIBLY_UNRESTRICTED -> null;
		// Operand names are not lowercased at extraction, so they are lowercased here to match the
		// keys and the cache.
		case INHERITED_FROM_ENTITY -> new Source(ESourceType.ENTITY, requireNonNull(operand.entityName()).toLowerCase(),
				null);
		case INHERITED_FROM_SUPER -> new Source(ESourceType.SUPER, protectedEntity, null);
		case INHERITED_FROM_ACCESS_CONTROL -> {
			String accessControlName = requireNonNull(operand.accessControlName()).toLowerCase();
			// An operand without an entity name refers to the access control's rules for any
			// entity.
			yield operand.entityName() == null
					? new Source(ESourceType.ACCESS_CONTROL, null, accessControlName)
					: new Source(ESourceType.ACCESS_CONTROL_FOR_ENTITY, operand.entityName().toLowerCase(),
							accessControlName);
		}
		};
	}

	/** Evaluates the access rules and calculates the verdict. */
	private AccessRuleVerdict evaluateSource(Source source, List<AccessRule> sourceRules) {
		// Inheriting code turns this into an inheritance problem in evaluateOperand.
		if (sourceRules.isEmpty()) {
			return NO_ACCESS_RULES;
		}

		// The rules of an access control are evaluated individually, without their
		// combination modes.
		if (source.type() == ESourceType.ACCESS_CONTROL_FOR_ENTITY
				|| source.type() == ESourceType.ACCESS_CONTROL) {
			// Each rule of the access control counts alone, so the worst rule decides.
			return worst(CollectionUtils.map(sourceRules, this::evaluateAccessRule));
		}

		return combineAccessRules(sourceRules);
	}

	/** Combines the source rules and extracts the relevant verdict. */
	private AccessRuleVerdict combineAccessRules(List<AccessRule> sourceRules) {
		// A redefinition replaces the other access rules.
		for (AccessRule accessRule : sourceRules) {
			// The first redefinition found decides, and all other rules are ignored.
			if (accessRule.getCombination() == EAccessRuleCombination.REDEFINITION) {
				return evaluateAccessRule(accessRule);
			}
		}
		// A rule without a condition grants full access if there are no AND rules.
		if (sourceRules.stream()
				.anyMatch(rule -> rule.getCombination() == EAccessRuleCombination.FULL_ACCESS)
				&& sourceRules.stream()
						.noneMatch(rule -> rule.getCombination() == EAccessRuleCombination.AND)) {
			return FULL_ACCESS;
		}

		List<AccessRuleVerdict> orVerdicts = new ArrayList<>();
		List<AccessRuleVerdict> combinedVerdicts = new ArrayList<>();

		// AND rules each form their own group. All other rules form one OR group whose worst
		// verdict counts. The best group then decides, because every AND rule applies anyway. For
		// example, an AND rule that is RESTRICTED together with an OR group that is
		// WITHOUT_RESTRICTION yields RESTRICTED.
		for (AccessRule accessRule : sourceRules) {
			AccessRuleVerdict verdict = evaluateAccessRule(accessRule);
			if (accessRule.getCombination() == EAccessRuleCombination.AND) {
				combinedVerdicts.add(verdict);
			} else {
				orVerdicts.add(verdict);
			}
		}

		if (!orVerdicts.isEmpty()) {
			combinedVerdicts.add(worst(orVerdicts));
		}

		// sourceRules is never empty here, so combinedVerdicts has at least one entry.
		return best(combinedVerdicts);
	}

	/** Evaluates the conditions of the access rule and calculates its verdict. */
	private AccessRuleVerdict evaluateAccessRule(AccessRule accessRule) {
		if (accessRule.getCombination() == EAccessRuleCombination.FULL_ACCESS) {
			return FULL_ACCESS;
		}

		// A condition is a disjunction of conjunctions. One restricting operand restricts its
		// conjunction (best), but every conjunction must restrict (worst).
		List<AccessRuleVerdict> conjunctionVerdicts = new ArrayList<>();

		for (AccessConditionConjunction conjunction : accessRule.getCondition()) {
			if (conjunction.operands().isEmpty()) {
				// An empty conjunction doesn't restrict the access.
				conjunctionVerdicts.add(WITHOUT_RESTRICTION);
			} else {
				conjunctionVerdicts.add(best(CollectionUtils.map(conjunction.operands(),
						operand -> evaluateOperand(operand, accessRule.getProtectedEntityName()))));
			}
		}

		if (conjunctionVerdicts.isEmpty()) {
			return RESTRICTED;
		}

		return worst(conjunctionVerdicts);
	}

	/** Evaluates the operand and calculates its verdict. */
	private AccessRuleVerdict evaluateOperand(AccessConditionOperand operand, String protectedEntity) {
		if (operand.type() == EAccessConditionOperandType.RESTRICTION
				|| inheritsTrustedRules(operand)) {
			return RESTRICTED;
		}

		Source source = getInheritanceSource(operand, protectedEntity);
		if (source == null) {
			// The operand possibly doesn't restrict the access.
			return WITHOUT_RESTRICTION;
		}

		// A missing verdict comes from a source skipped by cycle breaking in evaluate.
		AccessRuleVerdict verdict = verdicts.get(source);
		if (verdict == null) {
			// The source is part of a cycle and has not been evaluated yet.
			return WITHOUT_RESTRICTION;
		}

		// Only the "no rules" case is rewritten. Every other inherited verdict is passed on
		// unchanged.
		if (verdict.problem() != EAccessControlProblem.MISSING_ACCESS_CONTROL) {
			return verdict;
		}

		InheritedSource inheritedSource = describeInheritedSource(operand);

		// Missing access rules of a source that isn't custom cannot be verified.
		if (!isCustom.test(Objects.requireNonNullElse(inheritedSource.name(), protectedEntity))) {
			return new AccessRuleVerdict(EAccessControlProblem.UNVERIFIABLE_INHERITED_ACCESS_CONTROL,
					inheritedSource);
		}

		if (operand.defaultFalse()) {
			// If the inherited source has no access rules and default false is set,
			// nothing is inherited.
			return RESTRICTED;
		}

		return new AccessRuleVerdict(EAccessControlProblem.MISSING_INHERITED_ACCESS_CONTROL, inheritedSource);
	}

	/** Returns whether the operand inherits from a trusted entity or access control. */
	private boolean inheritsTrustedRules(AccessConditionOperand operand) {
		return switch (operand.type()) {
		case RESTRICTION, POSSIBLY_UNRESTRICTED, INHERITED_FROM_SUPER -> false;
		case INHERITED_FROM_ENTITY -> isTrusted.test(requireNonNull(operand.entityName()));
		case INHERITED_FROM_ACCESS_CONTROL ->
				isTrusted.test(requireNonNull(operand.accessControlName()));
		};
	}

	/** Describes the inherited source for the operand in a verdict. */
	private static InheritedSource describeInheritedSource(AccessConditionOperand operand) {
		return switch (operand.type()) {
		case INHERITED_FROM_SUPER -> new InheritedSource(EInheritedSourceType.REDEFINED_RULES, null, null);
		case INHERITED_FROM_ACCESS_CONTROL -> new InheritedSource(EInheritedSourceType.ACCESS_CONTROL,
				operand.accessControlName(), operand.entityName());
		default -> new InheritedSource(EInheritedSourceType.ENTITY, operand.entityName(), null);
		};
	}

	/** Calculates the worst verdict. */
	private static AccessRuleVerdict worst(List<AccessRuleVerdict> verdicts) {
		// An empty list counts as RESTRICTED. Among equal severities the first verdict in the list
		// is kept, so list order chooses which problem is reported.
		return verdicts.stream().max(Comparator.comparingInt(AccessRuleVerdict::severity)).orElse(RESTRICTED);
	}

	/** Calculates the best verdict. */
	private static AccessRuleVerdict best(List<AccessRuleVerdict> verdicts) {
		// An empty list counts as WITHOUT_RESTRICTION. Ties keep the first verdict, as in worst.
		return verdicts.stream().min(Comparator.comparingInt(AccessRuleVerdict::severity))
				.orElse(WITHOUT_RESTRICTION);
	}

	/** Result of an evaluated access rule. */
	record AccessRuleVerdict(@Nullable EAccessControlProblem problem, @Nullable InheritedSource inheritedSource) {
		AccessRuleVerdict {
			// An inherited source is present exactly for the two inheritance problems, so callers
			// can rely on it being there.
			isTrue(inheritedSource != null
					== (problem != null && problem.refersToInheritedSource()),
					"The inherited source must be set exactly for the inheritance problems.");
		}

		/** A number in which higher values indicate worse verdicts. */
		private int severity() {
			if (problem == null) {
				return 0;
			}
			return problem == EAccessControlProblem.UNVERIFIABLE_INHERITED_ACCESS_CONTROL ? 1 : 2;
		}
	}

	/** Describes the problem that the access rule has. */
	enum EAccessControlProblem {
		/** There are no access rules. */
		MISSING_ACCESS_CONTROL,
		/** An access rule without condition grants full access. */
		ACCESS_CONTROL_WITHOUT_WHERE_CONDITION,
		/** An access condition doesn't restrict the access. */
		ACCESS_CONDITION_WITHOUT_RESTRICTION,
		/** An inherited custom source has no access rules. */
		MISSING_INHERITED_ACCESS_CONTROL,
		/**
		 * An inherited source that isn't custom has no access rules, so it cannot be
		 * verified.
		 */
		UNVERIFIABLE_INHERITED_ACCESS_CONTROL;

		boolean refersToInheritedSource() {
			return this == MISSING_INHERITED_ACCESS_CONTROL
					|| this == UNVERIFIABLE_INHERITED_ACCESS_CONTROL;
		}
	}

	/**
	 * Describes the source that the operand inherits rules from.
	 * 
	 * @param name is null for the access rules of the SUPER and non-null otherwise.
	 */
	record InheritedSource(EInheritedSourceType type, @Nullable String name, @Nullable String entityName) {
		InheritedSource {
			// Only REDEFINED_RULES has no name, and only ACCESS_CONTROL may carry an entity name.
			isTrue(name == null == (type == EInheritedSourceType.REDEFINED_RULES),
					"The name must be set exactly for entities and access controls.");
			isTrue(entityName == null || type == EInheritedSourceType.ACCESS_CONTROL,
					"The entity name must only be set for access controls.");
		}

		/** Returns the relevant name for the entity or the access control. */
		String requireName() {
			return type == EInheritedSourceType.REDEFINED_RULES || name == null
					? fail("The redefined rules have no name.")
					: name;
		}
	}

	/** Types of inherited sources. */
	enum EInheritedSourceType {
		ENTITY, ACCESS_CONTROL, REDEFINED_RULES
	}

	/** The source of access rules. */
	private record Source(ESourceType type, @Nullable String entityName, @Nullable String accessControlName) {
		/** Returns the entity name and fails if it isn't set. */
		private String requireEntityName() {
			return requireNonNull(entityName);
		}
	}

	/**
	 * SUPER stands for the entity's own rules without its redefinitions.
	 */
	private enum ESourceType {
		ENTITY, SUPER, ACCESS_CONTROL_FOR_ENTITY, ACCESS_CONTROL
	}

}
