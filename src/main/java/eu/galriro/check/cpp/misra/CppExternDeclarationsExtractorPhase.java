package eu.galriro.check.cpp.misra;

import eu.galriro.check.CheckTextRegionLocation;
import eu.galriro.check.cpp.misra.CppExternDeclarationsExtractorPhase.ExternDeclaration;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Extracts the <code>extern</code> declarations of objects and functions (e.g. <code>extern int counter;</code>)
 * written in each C or C++ file, keyed by the declared name, so that declarations of one name in several files can
 * be found. Declarations that come from included files or macro expansions are left to the file that holds them.
 */
public class CppExternDeclarationsExtractorPhase
		implements IGlobalExtractionPhase<ExternDeclaration, CheckTextRegionLocation> {

	/** {@inheritDoc} */
	@Override
	public List<ExternDeclaration> extract(ITokenElementContext fileContext) throws CheckException {
		List<ExternDeclaration> declarations = new ArrayList<>();
		for (ShallowEntity entity : ShallowEntityTraversalUtils
				.getAllEntities(fileContext.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED))) {
			List<IToken> tokens = entity.ownStartTokens();
			int externIndex = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.EXTERN);
			// an extern "C" block is no declaration; its contents are visited on their own
			if (externIndex == -1 || !entity.getChildren().isEmpty() || entity.getName() == null
					|| TokenUtils.isMacroGenerated(tokens.getFirst()) || externIndex + 2 < tokens.size()
							&& tokens.get(externIndex + 1).getType() == ETokenType.STRING_LITERAL
							&& tokens.get(externIndex + 2).getType() == ETokenType.LBRACE) {
				continue;
			}
			IToken last = CollectionUtils.getLast(tokens);
			CheckTextRegionLocation location = new CheckTextRegionLocation(fileContext.getUniformPath(),
					tokens.getFirst().getOffset(), last.getEndOffset(), tokens.getFirst().getLineNumber(),
					last.getLineNumber());
			declarations.add(createValue(fileContext.getUniformPath(), entity.getName(), location));
			// further declarators, as "b" in "extern int a, b;", are named by their first identifier
			List<List<IToken>> declarators = TokenStreamUtils.splitWithNesting(tokens, ETokenType.COMMA,
					List.of(ETokenType.LPAREN, ETokenType.LBRACE, ETokenType.LT),
					List.of(ETokenType.RPAREN, ETokenType.RBRACE, ETokenType.GT));
			for (List<IToken> declarator : declarators.subList(1, declarators.size())) {
				int nameIndex = TokenStreamUtils.firstTokenMatching(declarator, ETokenType.IDENTIFIER);
				if (nameIndex != -1) {
					declarations.add(createValue(fileContext.getUniformPath(), declarator.get(nameIndex).getText(),
							location));
				}
			}
		}
		return declarations;
	}

	/** {@inheritDoc} */
	@Override
	public ExternDeclaration createValue(String uniformPath, String value, CheckTextRegionLocation location) {
		return new ExternDeclaration(uniformPath, value, location);
	}

	/** {@inheritDoc} */
	@Override
	public boolean needsAccessByValue() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public EnumSet<ELanguage> getLanguages() {
		return EnumSet.of(ELanguage.C, ELanguage.CPP);
	}

	/** {@inheritDoc} */
	@Override
	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		return EnumSet.of(ECheckParameter.ABSTRACT_SYNTAX_TREE);
	}

	/**
	 * An extern declaration: the file, the declared name (the value) and the location of the declaration.
	 *
	 * @param uniformPath
	 *            the file holding the declaration
	 * @param value
	 *            the declared name
	 * @param location
	 *            the declaration's location in the file
	 */
	public record ExternDeclaration(String uniformPath, String value, CheckTextRegionLocation location)
			implements IExtractedValue<CheckTextRegionLocation> {

		/** {@inheritDoc} */
		@Override
		public String getUniformPath() {
			return uniformPath;
		}

		/** {@inheritDoc} */
		@Override
		public String getValue() {
			return value;
		}

		/** {@inheritDoc} */
		@Override
		public CheckTextRegionLocation getAdditionalInformation() {
			return location;
		}

		/** Returns the offset at which the declaration starts in the filtered, preprocessed view of its file. */
		public int getStartOffset() {
			return location.rawStartOffset;
		}
	}
}
