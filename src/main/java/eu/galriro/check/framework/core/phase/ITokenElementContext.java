package eu.galriro.check.framework.core.phase;

import com.melnevo.index.metadata.IFileMetadata;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.util.clang.ClangTranslationUnitWrapper;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.logging.Log4jLogger;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkModel;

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

	/** Returns the metadata stored beside the file (e.g. an ABAP object's <code>.metadata</code> file); none by default. */
	default List<IFileMetadata> getFileMetadata() {
		return List.of();
	}

	/** Returns the resolved types of the variables of the file's shallow entities in the given view. */
	ITypeResolution getTypeResolution(ECodeViewOption view) throws CheckException;

	/**
	 * Returns the tokens to parse for a preprocessed view, computed from the given scanned tokens: the tokens after
	 * the language's preprocessor (see {@link PreprocessorFactory}, includes resolved with
	 * {@link #resolveIncludedTokens(String, String)}), without comments.
	 */
	default List<IToken> calculateLocalPreprocessedTokens(List<IToken> tokens) {
		List<IToken> preprocessed = PreprocessorFactory.createLocalPreprocessor(getLanguage()).map(preprocessor -> {
			preprocessor.setIncludeResolver(this::resolveIncludedTokens);
			return preprocessor.preprocess(getUniformPath(), tokens);
		}).orElse(tokens);
		return preprocessed.stream().filter(token -> token.getType().getTokenClass() != ETokenClass.COMMENT).toList();
	}

	/**
	 * Returns the uniform path and the tokens of the file that the file with the given uniform path includes under
	 * the given name, or {@link IncludedTokens#empty()}. No file is found by default.
	 */
	default IncludedTokens resolveIncludedTokens(String includingUniformPath, String includedName) {
		return IncludedTokens.empty();
	}

	/** Returns the logger for problems met while analyzing the file. */
	default ILogger getLogger() {
		return new Log4jLogger(getClass());
	}

	/** Returns the clang translation unit of the file. */
	default ClangTranslationUnitWrapper getClangTranslationUnitWrapper() throws SolmeRioException {
		return ClangTranslationUnitWrapper.createForContext(this);
	}

	/** Returns the Simulink model the file holds; empty if it is no model file. */
	default Optional<SimulinkModel> getSimulinkModelForModelFile() {
		return Optional.empty();
	}

	/** Returns the Simulink data dictionary the file holds; empty if it is no data dictionary file. */
	default Optional<SimulinkDataDictionary> getSimulinkDataDictionaryForDictionaryFile() {
		return Optional.empty();
	}

	/** Returns the data dictionaries that the file's model references and that could be read. */
	default List<SimulinkDataDictionary> getReferencedSimulinkDataDictionariesForModelFile() {
		return List.of();
	}
}
