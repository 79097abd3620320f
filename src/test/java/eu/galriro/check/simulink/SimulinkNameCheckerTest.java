/*
 * Runs checkName with a name, a set of rule types and a comma-separated whitelist, and expects the
 * broken rules in a fixed order. It then builds a rule set from seven boolean flags and shows that
 * only the selected rules are reported.
 */
package eu.galriro.check.simulink;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Tests the {@link SimulinkNameChecker}. */
class SimulinkNameCheckerTest {

	/** Each rule, the flags selecting rules, and the whitelist. */
	@Test
	void checksNamesAgainstSelectedRules() {
		// Every rule type, so each assert below shows all the rules a name breaks.
		Set<ESimulinkNameCheckType> all = EnumSet.allOf(ESimulinkNameCheckType.class);
		// "_a__b_" breaks three rules at once; containsExactly also fixes their order.
		assertThat(SimulinkNameChecker.checkName("_a__b_", all, "")).containsExactly(
				ESimulinkNameCheckType.CONSECUTIVE_UNDERSCORES_USAGE, ESimulinkNameCheckType.NAME_STARTS_WITH_UNDERSCORE,
				ESimulinkNameCheckType.NAME_ENDS_WITH_UNDERSCORE);
		// The space counts as a non-alphanumeric character, and the leading digit breaks a second
		// rule.
		assertThat(SimulinkNameChecker.checkName("1 x", all, "")).containsExactly(
				ESimulinkNameCheckType.ALPHANUMERIC_CHARACTER_USAGE, ESimulinkNameCheckType.NAME_STARTS_WITH_NUMBER);
		assertThat(SimulinkNameChecker.checkName("end", all, ""))
				.containsExactly(ESimulinkNameCheckType.NAME_IS_RESERVED_MATLAB_KEYWORD);
		// "max" follows a comma and a space in the whitelist and still matches, so it reports
		// nothing.
		assertThat(SimulinkNameChecker.checkName("max", all, "end, max")).isEmpty();
		assertThat(SimulinkNameChecker.checkName("Speed_1", all, "")).isEmpty();

		// Only the second and the seventh flags are true, and they select exactly the two types
		// asserted next.
		Set<ESimulinkNameCheckType> selected = SimulinkNameChecker.createTypesToCheckSetFromConfigurations(false, true,
				false, false, false, false, true);
		assertThat(selected).containsExactlyInAnyOrder(ESimulinkNameCheckType.NAME_STARTS_WITH_NUMBER,
				ESimulinkNameCheckType.NAME_IS_MATLAB_FUNCTION_NAME);
		assertThat(SimulinkNameChecker.checkName("max", selected, ""))
				.containsExactly(ESimulinkNameCheckType.NAME_IS_MATLAB_FUNCTION_NAME);
		// "_a b" breaks the underscore and character rules, but neither is selected, so nothing is
		// reported.
		assertThat(SimulinkNameChecker.checkName("_a b", selected, "")).isEmpty();
	}
}
