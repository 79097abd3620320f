package eu.galriro.check.framework.statements;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** Finds the variables that a shallow entity defines. */
public interface IVariableDefinitionParser {

	/** Returns the variables defined by the entity itself (not by its children), in source order. */
	List<VariableDefinition> parseVariableDefinitions(ShallowEntity entity);
}
