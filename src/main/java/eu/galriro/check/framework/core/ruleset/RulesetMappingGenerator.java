package eu.galriro.check.framework.core.ruleset;

import eu.galriro.check.framework.core.Check;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.atteo.classindex.ClassIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Prints one Markdown section per ruleset to standard output. It lists, for each rule of the
 * ruleset, the names of the checks annotated with it.
 */
public class RulesetMappingGenerator {

	public static void main(String[] args) {

		for (Class<?> ruleset : ClassIndex.getAnnotated(RulesetAnnotation.class)) {
			// ClassIndex may also report ordinary classes carrying RulesetAnnotation. Only
			// annotation types are rulesets, and the cast below relies on this filter.
			if (!ruleset.isAnnotation()) {
				continue;
			}
			processRuleset((Class<? extends Annotation>) ruleset);
		}
	}

	/**
	 * Processes the MelneVo checks that contain a given ruleset and writes the corresponding markdown into the
	 * output.
	 */
	private static void processRuleset(Class<? extends Annotation> ruleset) {
		RulesetAnnotation rulesetInfomation = ruleset.getAnnotation(RulesetAnnotation.class);

		System.out.println("# " + rulesetInfomation.name());

		Map<String, List<String>> rulesetToCheck = buildRulesetToCheckMapping(ruleset);

		// rules() must name an enum class implementing IRulesetRule, because getEnumConstants
		// returns null for a class that is not an enum.
		IRulesetRule[] allRules = rulesetInfomation.rules()
				.getEnumConstants();

		for (IRulesetRule rule : allRules) {

			List<String> melnevoCheck = rulesetToCheck.get(rule.getRuleId());

			// Rules that no check refers to are left out. The remaining rules appear in enum
			// declaration order.
			if (!CollectionUtils.isNullOrEmpty(melnevoCheck)) {
				System.out.println();
				System.out.println("## " + rule.getRuleId() + ": " + rule.getRuleText());

				for (String check : melnevoCheck) {
					System.out.println("\t- " + check);
				}
			}
		}

		System.out.println();

	}

	/**
	 * Transforms the repeatable annotations of a ruleset annotation into a mapping from ruleset rules to a list of
	 * melnevo checks.
	 */
	private static Map<String, List<String>> buildRulesetToCheckMapping(Class<? extends Annotation> ruleset) {

		Map<String, List<String>> rulesetRuleToMelnevoCheck = new HashMap<>();

		Iterable<Class<?>> checks = ClassIndex.getAnnotated(ruleset);
		for (Class<?> check : checks) {
			Check checkAnnotation = check.getAnnotation(Check.class);
			if (checkAnnotation == null) {
				continue;
			}

			// getAnnotationsByType also unwraps the container of a repeatable annotation, so a
			// check that names several rules is added once per rule.
			for (Annotation ruleAnnotation : check.getAnnotationsByType(ruleset)) {
				processRuleAnnotations(checkAnnotation, ruleAnnotation, rulesetRuleToMelnevoCheck);

			}
		}

		return rulesetRuleToMelnevoCheck;
	}

	/**
	 * Checks whether a single ruleset annotation refers to a given rule and adds the information to the
	 * rulesetRuleToMelnevoCheck mapping.
	 */
	private static void processRuleAnnotations(Check checkAnnotation, Annotation ruleAnnotation,
			Map<String, List<String>> rulesetRuleToMelnevoCheck) {

		try {
			// The rule is read reflectively through the annotation's value() element. Any
			// reflection failure is rethrown unchecked and ends the whole run.
			Object value = ruleAnnotation.getClass().getMethod("value").invoke(ruleAnnotation);

			// Values that are not an IRulesetRule are ignored without output. A check without a name is
			// listed by its id.
			if (value instanceof IRulesetRule) {
				rulesetRuleToMelnevoCheck.computeIfAbsent(
						((IRulesetRule) value).getRuleId(), x -> new ArrayList<>())
						.add(checkAnnotation.name().isEmpty() ? checkAnnotation.id() : checkAnnotation.name());
			}

		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
				| SecurityException e) {
			throw new RuntimeException(e);
		}

	}

}
