package org.solmerio.engine.index.shared;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serial;
import java.io.Serializable;

/** A token element (source file) of a project as the code upload stores it: its uniform path, language and text. */
public class BasicTokenElementInfo implements Serializable {

	/** The version of the serialized form. */
	@Serial
	private static final long serialVersionUID = 1L;

	/** The uniform path. */
	private final String uniformPath;

	/** The language. */
	private final ELanguage language;

	/** The text. */
	private final String text;

	/** Constructor. */
	public BasicTokenElementInfo(String uniformPath, ELanguage language, String text) {
		this.uniformPath = uniformPath;
		this.language = language;
		this.text = text;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the language. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the text. */
	public String getText() {
		return text;
	}
}
