package com.melnevo.index.resource;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;

/**
 * A token element with the details that the analyses attach to it (e.g. the include paths of a C/C++ file); its shallow
 * entities are parsed from its text on request.
 */
public class TokenElementInfo extends BasicTokenElementInfo {

	/** The version of the serialized form. */
	@Serial
	private static final long serialVersionUID = 1L;

	/** The details attached to the element. */
	private final ArrayList<Serializable> details;

	/** Constructor. */
	public TokenElementInfo(String uniformPath, ELanguage language, String text, List<? extends Serializable> details) {
		super(uniformPath, language, text);
		this.details = new ArrayList<>(details);
	}

	/** Returns the first detail of the given type, if any. */
	public <T> Optional<T> getFirstDetailOfType(Class<T> type) {
		return details.stream().filter(type::isInstance).map(type::cast).findFirst();
	}

	/**
	 * Returns the top-level shallow entities of the element's own tokens without comments (unpreprocessed, so no
	 * token comes from macro expansion or an included file).
	 */
	public List<ShallowEntity> getShallowEntitiesWithoutPreprocessorTokens() throws SolmeRioException {
		try {
			return new ArrayList<>(ShallowParserFactory.createParser(getLanguage())
					.parseTopLevel(ScannerUtils.getTokens(getText(), getLanguage(), getUniformPath()).stream()
							.filter(token -> token.getType().getTokenClass() != ETokenClass.COMMENT).toList()));
		} catch (ShallowParserException e) {
			throw new SolmeRioException("Cannot parse " + getUniformPath(), e);
		}
	}
}
