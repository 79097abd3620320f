/*
 * Reports extern objects or functions that are declared in more than one file of the project. The
 * extractor phase supplies two lookups: declarations grouped by the file they occur in, and
 * declarations grouped by their declared value. For each declaration in the current file, the
 * check gathers the declarations with the same value in other files. It then creates one finding
 * that links them.
 */
package eu.galriro.check.cpp.misra;

import eu.galriro.check.CheckTextRegionLocation;
import eu.galriro.check.cpp.misra.CppExternDeclarationsExtractorPhase.ExternDeclaration;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.EAutosarCpp14Rule;
import eu.galriro.check.framework.core.ruleset.EMisraC2012Rule;
import eu.galriro.check.framework.core.ruleset.RulesetAutosarCpp14;
import eu.galriro.check.framework.core.ruleset.RulesetMisraC2012;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.List;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CollectionUtils;

@Check(name = "Multiple declarations of extern objects/functions", description = "Each external object or function should be declared only once (in the entire project).", groupName = "Bad practice", defaultEnablement = EFindingEnablement.RED, languages = { ELanguage.CPP }, parameters = {}, phases = CppExternDeclarationsExtractorPhase.class)
@RulesetMisraC2012(EMisraC2012Rule.MISRA_8_5)
@RulesetAutosarCpp14(EAutosarCpp14Rule.M3_2_4)
public class MultipleObjectOrFunctionDeclarationCheck extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {

		// Maps a uniform path to the extern declarations found in that file.
		Function<String, List<ExternDeclaration>> uniformPathToLiterals = context
				.accessPhaseResult(CppExternDeclarationsExtractorPhase.class);

		// Maps a declaration value to every declaration across the project with that value,
		// including those in the current file.
		Function<String, List<ExternDeclaration>> literalToSiblings = context
				.accessPhaseInvertedResult(CppExternDeclarationsExtractorPhase.class);

		String uniformPath = context.getUniformPath();
		List<IToken> tokens = context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED);

		List<ExternDeclaration> externDeclarationsInFile = uniformPathToLiterals.apply(uniformPath);

		for (ExternDeclaration externDeclaration : externDeclarationsInFile) {

			int tokenIndex = TokenStreamUtils.indexOfByOffset(tokens, externDeclaration.getStartOffset());

			// A declaration whose start offset matches no token in the filtered, preprocessed view
			// gets no finding.
			if (tokenIndex == -1) {
				continue;
			}

			List<ExternDeclaration> sameExternDeclarations = literalToSiblings.apply(externDeclaration.getValue());

			// Declarations from the same file are dropped, so a name declared twice only within
			// one file yields no finding here.
			List<CheckTextRegionLocation> otherSiblingLocations = CollectionUtils.filterAndMap(sameExternDeclarations,
					(ExternDeclaration literal) -> !externDeclaration.getUniformPath().equals(literal.getUniformPath()),
					ExternDeclaration::getAdditionalInformation);

			if (otherSiblingLocations.isEmpty()) {
				continue;
			}

			String message = "Multiple declarations of " + externDeclaration.getValue();
			CheckTextRegionLocation mainLocation = externDeclaration.getAdditionalInformation();

			// With declarations of one name in a.cpp and b.cpp, running on a.cpp gives one finding
			// at a.cpp with b.cpp as its sibling.
			context.createFindingForSiblings(message, mainLocation, otherSiblingLocations);
		}

	}
}
