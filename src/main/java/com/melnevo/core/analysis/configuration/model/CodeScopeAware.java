package com.melnevo.core.analysis.configuration.model;

import java.io.Serial;
import java.io.Serializable;
import java.util.LinkedHashMap;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CodeScopeName;

/**
 * A value that is set per code scope.
 *
 * @param <T>
 *            the type of the value
 */
public class CodeScopeAware<T> implements Serializable {

	/** The version of the serialized form. */
	@Serial
	private static final long serialVersionUID = 1L;

	/** The values by code scope. */
	private final LinkedHashMap<CodeScopeName, T> values = new LinkedHashMap<>();

	/** Returns a value set for no code scope. */
	public static <T> CodeScopeAware<T> empty() {
		return new CodeScopeAware<>();
	}

	/** Sets the value of the code scope. */
	public void setValue(CodeScopeName codeScope, T value) {
		values.put(codeScope, value);
	}

	/** Returns whether a value is set for the code scope. */
	public boolean contains(CodeScopeName codeScope) {
		return values.containsKey(codeScope);
	}

	/** Returns the value of the code scope, or null if none is set. */
	public @Nullable T getValue(CodeScopeName codeScope) {
		return values.get(codeScope);
	}
}
