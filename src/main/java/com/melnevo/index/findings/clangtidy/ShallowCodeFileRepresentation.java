package com.melnevo.index.findings.clangtidy;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;

/**
 * The part of a token element that the C/C++ tool analyses keep of included files: path, text and language.
 *
 * @param uniformPath
 *            the uniform path
 * @param textContent
 *            the text
 * @param language
 *            the language
 */
public record ShallowCodeFileRepresentation(String uniformPath, String textContent, ELanguage language) {

	/** Returns the representation of the token element. */
	public static ShallowCodeFileRepresentation fromBasicTokenElementInfo(BasicTokenElementInfo element) {
		return new ShallowCodeFileRepresentation(element.getUniformPath(), element.getText(), element.getLanguage());
	}
}
