package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CLikeLanguageUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base class of the {@link ITypeInfoExtractor}s of C-like languages: extracts the parameters of methods, the
 * variables of declarations and of <code>catch</code> clauses with the language's utils.
 */
public abstract class CLikeTypeInfoExtractorBase extends TypeInfoExtractorBase {

	/** The language's utils. */
	protected final CLikeLanguageUtils utils;

	/** Constructor. */
	protected CLikeTypeInfoExtractorBase(CLikeLanguageUtils utils) {
		this.utils = utils;
	}

	/** {@inheritDoc} Lambda parameters without a type are left out. */
	@Override
	public List<TypedVariable> extractFromMethod(ShallowEntity entity) {
		List<TypedVariable> parameters = new ArrayList<>();
		for (List<IToken> parameterTokens : utils.getParameterTokens(entity)) {
			if (utils.isVariableDeclaration(parameterTokens)) {
				parameters.addAll(extractFromDeclaration(parameterTokens, entity));
			}
		}
		return parameters;
	}

	/** Returns the variable of a <code>catch</code> clause's tokens, if it names one. */
	protected List<TypedVariable> extractFromCatch(List<IToken> tokens, ShallowEntity entity) {
		IToken name = utils.getVariableNameFromCatchTokens(tokens);
		if (name == null) {
			return CollectionUtils.emptyList();
		}
		return List.of(new TypedVariable(name.getText(), utils.getTypeNameFromCatchTokens(tokens),
				CollectionUtils.emptyList(), entity));
	}

	/** Returns the variables of the tokens if they declare any. */
	protected List<TypedVariable> extractFromDeclarationIfAny(List<IToken> tokens, ShallowEntity entity) {
		if (!utils.isVariableDeclaration(tokens)) {
			return CollectionUtils.emptyList();
		}
		return extractFromDeclaration(tokens, entity);
	}

	/** Returns the variables of a declaration, all with its modifiers and type. */
	protected List<TypedVariable> extractFromDeclaration(List<IToken> tokens, ShallowEntity entity) {
		Pair<List<String>, String> modifiersAndType = utils.getModifiersAndTypeFromTokens(tokens);
		List<TypedVariable> variables = new ArrayList<>();
		for (IToken name : utils.getVariableNamesFromTokens(tokens)) {
			variables.add(new TypedVariable(name.getText(), modifiersAndType.getSecond(), modifiersAndType.getFirst(),
					entity));
		}
		return variables;
	}
}
