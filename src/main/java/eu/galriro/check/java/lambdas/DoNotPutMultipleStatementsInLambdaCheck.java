/*
 * Reports Java lambdas whose body holds more than one statement. execute collects every method
 * entity of the shallow syntax tree and keeps only those marked as lambdas. Each one goes to
 * processEntity, which asks isMultiStatementLambda and records a finding located at the whole
 * lambda.
 */
package eu.galriro.check.java.lambdas;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

@Check(id = "cqse-do-not-put-multiple-statements-in-lambda", languages = { ELanguage.JAVA }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class DoNotPutMultipleStatementsInLambdaCheck extends CheckImplementationBase {

	/** The finding message of this check */
	private static final String FINDING_MESSAGE = "Do not put multiple statements into a lambda";

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {
			// Both subtype spellings are accepted as lambdas; any other method entity is skipped.
			if (!"lambda".equals(method.getSubtype()) && !"lambda expression".equals(method.getSubtype())) {
				continue;
			}
			processEntity(method);
		}
	}

	/** Process a single entity of the shallow AST */
	private void processEntity(ShallowEntity shallowEntity) throws CheckException {
		if (isMultiStatementLambda(shallowEntity)) {
			buildFinding(FINDING_MESSAGE, buildLocation().forEntity(shallowEntity)).createAndStore();
		}
	}
	
	/** Check if lambda body contains multiple statements */
	private static boolean isMultiStatementLambda(ShallowEntity shallowEntity) {

		// Walks down chains of lambdas that each hold a single child, so a lambda whose body is
		// just another lambda is judged by the innermost body.
		while (shallowEntity.getSubtype().equals("lambda")
				|| shallowEntity.getSubtype().equals("lambda expression")) {

			if (!shallowEntity.hasChildren()) {
				return false;
			}

			// Two or more direct children are several statements, e.g. a lambda with two child
			// entities returns true at once.
			if (shallowEntity.getChildren().size() > 1) {
				return true;
			}

			// Exactly one child: descend into it and test again.
			shallowEntity = shallowEntity.getChildren().get(0);
		}

		// The walk stopped at a non-lambda single child; it counts as multi-statement only if it
		// has children of its own, e.g. a lambda whose only child has none returns false.
		return shallowEntity.hasChildren();
	}

}
