package com.melnevo.index.findings;

import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.IncludePathDetail;
import com.melnevo.index.resource.element_details.InitialMacroDefinitionsDetail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/** The details of the token elements that a C/C++ tool analysis compiles, by uniform path. */
public class CppToolAnalysisTokenElementDetails {

	/** The elements by uniform path. */
	private final Map<String, TokenElementInfo> elements = new HashMap<>();

	/** Creates the details of the given elements. */
	public CppToolAnalysisTokenElementDetails(List<TokenElementInfo> elements) {
		elements.forEach(element -> this.elements.put(element.getUniformPath(), element));
	}

	/** Returns the include path detail of the element, or null if it has none. */
	public @Nullable IncludePathDetail getIncludePathDetail(String uniformPath) {
		TokenElementInfo element = elements.get(uniformPath);
		return element == null ? null : CppIncludeHandler.getIncludePathDetail(element).orElse(null);
	}

	/** Returns the initial macro definitions of the element, or null if it has none. */
	public @Nullable InitialMacroDefinitionsDetail getInitialMacroDefinitionsDetail(String uniformPath) {
		TokenElementInfo element = elements.get(uniformPath);
		return element == null ? null
				: element.getFirstDetailOfType(InitialMacroDefinitionsDetail.class).orElse(null);
	}
}
