package eu.galriro.check.framework.core.phase;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.util.clang.ClangTranslationUnitWrapper;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.logging.Log4jLogger;

/** Access to one file's text and its analysis (tokens, shallow entities) in the different code views. */
public interface ITokenElementContext {

	/** Returns the language of the file. */
	ELanguage getLanguage();

	/** Returns the uniform path of the file. */
	String getUniformPath();

	/** Returns the file's text in the given view. */
	String getTextContent(ETextViewOption view);

	/** Returns the file's tokens (comments included) in the given view. */
	List<IToken> getTokens(ECodeViewOption view);

	/**
	 * Returns the root entity of the file in the given view: a document root whose children are the file's
	 * top-level entities.
	 */
	ShallowEntity getRootEntity(ECodeViewOption view) throws CheckException;

	/** Returns the file's top-level shallow entities in the given view. */
	List<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption view) throws CheckException;

	/** Returns the resolved types of the variables of the file's shallow entities in the given view. */
	ITypeResolution getTypeResolution(ECodeViewOption view) throws CheckException;

	/**
	 * Returns the tokens to parse for a preprocessed view, computed from the given scanned tokens: the tokens
	 * without comments. No language has a preprocessor in the framework yet, so no other change is made.
	 */
	default List<IToken> calculateLocalPreprocessedTokens(List<IToken> tokens) {
		return tokens.stream().filter(token -> token.getType().getTokenClass() != ETokenClass.COMMENT).toList();
	}

	/** Returns the logger for problems met while analyzing the file. */
	default ILogger getLogger() {
		return new Log4jLogger(getClass());
	}

	/** Returns the clang translation unit of the file. */
	default ClangTranslationUnitWrapper getClangTranslationUnitWrapper() throws SolmeRioException {
		return ClangTranslationUnitWrapper.createForContext(this);
	}
}
