/*
 * Turns an attribute entity, a variable declaration, into one size-and-alignment record per
 * declared variable. extract reads the language from the entity's first token, asks a type info
 * extractor for the typed variables and maps each one through extractForType. If no variable is
 * recognized, the attribute still yields one unknown record. Scalars get their size from
 * BinarySizeCheckUtils and an alignment capped at the word size. Types ending in "[]" multiply
 * that element size by dimensions read from bracketed integer literals in the declaration tokens.
 * Of the context, only the word size is used here.
 */
package eu.galriro.check.framework.util.cpp.alignment;

import com.google.common.base.Preconditions;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParser;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypeInfoExtractorFactory;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.cpp.BinarySizeCheckUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link IAlignmentInfoExtractor} for converting {@link EShallowEntityType#ATTRIBUTE} {@link ShallowEntity}s into
 * {@link AttributeEntityAlignmentInfo}s
 * <p>
 * NOTE: This assumes that a type name was used meaning a {@linkplain #isApplicable(ShallowEntity) supported} language
 * such as C or C++ is used.
 */
public class AttributeEntityAlignmentInfoExtractor implements IAlignmentInfoExtractor<AttributeEntityAlignmentInfo> {
	/** Singleton instance. */
	private static AttributeEntityAlignmentInfoExtractor singletonInstance;

	/** {@link Logger} */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Group index under which the integer literal inside each bracket pair is collected.
	 */
	private static final int DIMENSION_INTEGER_GROUP = 1;
	/**
	 * Matches one or more adjacent "[literal]" pairs such as [3][4], so a dimension written as an
	 * identifier or an expression gives no match.
	 */
	private static final TokenPattern ARRAY_DIMENSIONS_PATTERN = new TokenPattern()
			.repeatedAtLeastOnce(new TokenPattern().sequence(ETokenType.LBRACK)
					.sequence(ETokenType.INTEGER_LITERAL).group(DIMENSION_INTEGER_GROUP)
					.sequence(ETokenType.RBRACK));

	/** Returns the singleton instance. */
	public static AttributeEntityAlignmentInfoExtractor getInstance() {
		if (singletonInstance == null) {
			singletonInstance = new AttributeEntityAlignmentInfoExtractor();
		}
		return singletonInstance;
	}

	private AttributeEntityAlignmentInfoExtractor() {
		// singleton instance
	}

	@Override
	public boolean isApplicable(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.ATTRIBUTE;
	}

	@Override
	public AttributeEntityAlignmentInfo extract(ShallowEntity attribute, AlignmentExtractionContext context) {
		// Rejects any entity that is not an ATTRIBUTE with an IllegalArgumentException before any
		// token access.
		Preconditions.checkArgument(isApplicable(attribute), "Extractor is not applicable on entity: %s", attribute);

		// Requires at least one included token, because getFirst throws on an empty list.
		ELanguage language = attribute.includedTokens().getFirst().getLanguage();
		ITypeInfoExtractor extractor = TypeInfoExtractorFactory.getTypeInfoExtractor(language, null);
		List<TypedVariable> types = extractor.extract(attribute);
		List<DataAlignmentInfo> dataAlignmentInfos;
		if (types.isEmpty()) {
			// Keeps one placeholder entry, so a declaration whose variables cannot be typed still
			// appears in the result.
			dataAlignmentInfos = Collections.singletonList(DataAlignmentInfo.createUnknown());
		} else {
			dataAlignmentInfos = types.stream()
					.map(type -> extractForType(attribute, type, context.getArchitectureWordSizeInBytes()))
					.toList();
		}
		return new AttributeEntityAlignmentInfo(attribute, dataAlignmentInfos);
	}

	private static DataAlignmentInfo extractForType(ShallowEntity attribute, TypedVariable type,
			int architectureWordSizeInBytes) {
		String typeName = type.getTypeName();
		// A missing size becomes the UNKNOWN sentinel, so a single comparison covers the unknown
		// case.
		int size = BinarySizeCheckUtils.determineSizeOfType(typeName, architectureWordSizeInBytes)
				.orElse(DataAlignmentInfo.UNKNOWN);
		if (size == DataAlignmentInfo.UNKNOWN) {
			return DataAlignmentInfo.createUnknown(typeName);
		}
		// Example with a 4-byte word: an 8-byte double gets alignment 4 and a 2-byte short keeps
		// 2. For arrays, size and alignment here are those of one element.
		int alignment = Math.min(size, architectureWordSizeInBytes);
		if (typeName.endsWith("[]")) {
			return extractForArray(attribute, type, size, alignment);
		}
		return new DataAlignmentInfo(type.getVariableName(), typeName, size, alignment);
	}

	private static DataAlignmentInfo extractForArray(ShallowEntity arrayEntity, TypedVariable type, int typeSize,
			int alignment) {
		// Narrows the tokens to this variable's own declarator, so dimensions of sibling variables
		// are not picked up.
		List<IToken> arrayTokens = filterRelevantTokensForDetectingArrayDimensions(arrayEntity, type.getVariableName());
		String typeName = type.getTypeName();
		TokenPatternMatch dimensionMatch = ARRAY_DIMENSIONS_PATTERN.findFirstMatch(arrayTokens);
		if (dimensionMatch == null) {
			return DataAlignmentInfo.createUnknown(typeName);
		}
		List<Integer> dimensions;
		try {
			// Integer.parseInt rejects literals such as "0x10" or "10u", and those arrays fall
			// back to unknown.
			dimensions = dimensionMatch.groupTokens(DIMENSION_INTEGER_GROUP).stream().map(IToken::getText)
					.map(Integer::parseInt).toList();
		} catch (NumberFormatException e) {
			return DataAlignmentInfo.createUnknown(typeName);
		}
		// Example: dimensions [3][4] give 12 elements, so an int element of size 4 yields size 48.
		int numberOfElements = dimensions.getFirst();
		for (int i = 1; i < dimensions.size(); i++) {
			// multiplying with multi-dimensional arrays
			numberOfElements *= dimensions.get(i);
		}
		// A zero-length array occupies no bytes and gets alignment 1, so it adds no padding.
		if (numberOfElements == 0) {
			return new DataAlignmentInfo(type.getVariableName(), typeName, 0, 1);
		}
		return new DataAlignmentInfo(type.getVariableName(), typeName, numberOfElements * typeSize, alignment);
	}

	private static List<IToken> filterRelevantTokensForDetectingArrayDimensions(ShallowEntity arrayEntity,
			String arrayVariableName) {
		// Only the entity's own start tokens are searched for dimensions.
		List<IToken> arrayTokens = arrayEntity.ownStartTokens();
		// Cuts at the first '=' or ';', so brackets inside an initializer are never taken as
		// dimensions.
		int relevantTokensEndIndex = TokenStreamUtils.firstTokenMatching(arrayTokens,
				ITokenMatcher.anyOfType(ETokenType.EQ, ETokenType.SEMICOLON));
		if (relevantTokensEndIndex == -1) {
			relevantTokensEndIndex = arrayTokens.size();
		}
		arrayTokens = arrayTokens.subList(0, relevantTokensEndIndex);
		// Without a comma there is a single declarator, and the whole prefix is relevant.
		if (!TokenStreamUtils.contains(arrayTokens, ETokenType.COMMA)) {
			return arrayTokens;
		}
		// declaration contains multiple elements, find the proper array dimension
		int variableIdentifierIndex = TokenStreamUtils.firstTokenMatchingIndexPredicate(arrayTokens, 0,
				(index, tokens) -> {
					IToken token = tokens.get(index);
					return CppShallowParser.VALID_IDENTIFIERS.matches(token) && token.getText()
							.equals(arrayVariableName);
				});
		if (variableIdentifierIndex == -1) {
			// variable name not found, maybe typedef?
			LOGGER.debug("Could not find variable identifier {} in {}", arrayVariableName, arrayTokens);
			// An empty list makes the dimension pattern fail, so the caller reports the array as
			// unknown.
			return Collections.emptyList();
		}
		// Ends the slice at the next comma after the identifier, leaving only b's "[5]".
		relevantTokensEndIndex = TokenStreamUtils.firstTokenMatching(arrayTokens, variableIdentifierIndex,
				ETokenType.COMMA);
		if (relevantTokensEndIndex == -1) {
			relevantTokensEndIndex = arrayTokens.size();
		}
		return arrayTokens.subList(variableIdentifierIndex, relevantTokensEndIndex);
	}
}
