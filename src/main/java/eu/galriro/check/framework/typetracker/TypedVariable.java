package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

/** A variable with its type name and modifiers, as declared by a shallow entity. */
public class TypedVariable {

	/** The name of the variable. */
	private final String variableName;

	/** The name of the variable's type, or null if unknown. */
	private final String typeName;

	/** The modifiers of the declaration, e.g. <code>final</code>. */
	private final List<String> modifiers;

	/** The entity that declares the variable. */
	private final ShallowEntity declaringEntity;

	/** Constructor. */
	public TypedVariable(String variableName, String typeName, List<String> modifiers,
			ShallowEntity declaringEntity) {
		this.variableName = variableName;
		this.typeName = typeName;
		this.modifiers = modifiers;
		this.declaringEntity = declaringEntity;
	}

	/** Returns the name of the variable. */
	public String getVariableName() {
		return variableName;
	}

	/** Returns the name of the variable's type, or null if unknown. */
	public String getTypeName() {
		return typeName;
	}

	/** Returns the type name without a generic parameter list, or null if the type is unknown. */
	public String getTypeNameWithoutGenericTypeParameter() {
		if (typeName == null || typeName.indexOf('<') < 0) {
			return typeName;
		}
		return typeName.substring(0, typeName.indexOf('<'));
	}

	/** Returns the entity that declares the variable. */
	public ShallowEntity getDeclaringEntity() {
		return declaringEntity;
	}

	/** Returns modifiers, type and name separated by blanks, e.g. <code>public static int x</code>. */
	@Override
	public String toString() {
		List<String> parts = new ArrayList<>(modifiers);
		parts.add(typeName);
		parts.add(variableName);
		return String.join(" ", parts);
	}
}
