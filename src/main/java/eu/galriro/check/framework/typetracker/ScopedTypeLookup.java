package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Map;
import java.util.Set;

/** The variables visible in one scope, by name; an inner declaration hides an outer one of the same name. */
public class ScopedTypeLookup {

	/** The visible variables by name. */
	private final Map<String, TypedVariable> variables;

	/** Constructor. */
	public ScopedTypeLookup(Map<String, TypedVariable> variables) {
		this.variables = variables;
	}

	/** Returns the visible variable of the given name, or null if there is none. */
	public TypedVariable getTypeInfo(String variableName) {
		return variables.get(variableName);
	}

	/** Returns the names of all visible variables. */
	public Set<String> getAllVariables() {
		return variables.keySet();
	}

	/**
	 * Returns whether the variable of the given name that the given entity declares (e.g. a field) is
	 * hidden in this scope by another variable of the same name.
	 */
	public boolean isShadowingVariable(String variableName, ShallowEntity declaringEntity) {
		TypedVariable variable = variables.get(variableName);
		return variable != null && variable.getDeclaringEntity() != declaringEntity;
	}
}
