/*
 * Reports every switch statement in the preprocessed syntax tree that has fewer than two distinct
 * execution paths. All entities are traversed rather than only statements, and each one whose
 * subtype is switch is analysed by counting groups of adjacent case or default labels among its
 * direct children.
 */
package eu.galriro.check.cpp.misra.switches;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.SwitchStatementUtils;

import java.util.List;

/** Implementation of "cqse-switch-clause-number". */
@Check(id = "cqse-switch-clause-number",
		languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.OBJECTIVE_C,
				ELanguage.OBJECTIVE_CPP },
		parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class SwitchClauseNumberCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> allEntities = ShallowEntityTraversalUtils
				.getAllEntities(context.getAbstractSyntaxTree(getCodeViewOption()));
		for (ShallowEntity entity : allEntities) {
			if ("switch".equals(entity.getSubtype())) {
				processEntity(entity);
			}
		}
	}

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	private void processEntity(ShallowEntity entity) {
		// A group of adjacent labels counts once: for case 1: case 2: f(); default: g(); the count
		// is 2.
		int validCases = 0;
		boolean previousWasCase = false;
		// consecutive case labels share one execution path
		for (ShallowEntity shallowEntity : entity.getChildren()) {
			boolean isCaseOrDefault = SwitchStatementUtils.isCaseOrDefault(shallowEntity);
			// A label is counted only when the child before it was not a label, so a run of labels
			// starts at most one new path.
			if (!previousWasCase && isCaseOrDefault) {
				validCases++;
			}
			previousWasCase = isCaseOrDefault;
		}
		// A switch with no labels at all also has a count of 0 and is reported.
		if (validCases < 2) {
			buildFinding("`switch` has only one possible execution path", buildLocation().forEntity(entity))
					.createAndStore();
		}
	}
}
