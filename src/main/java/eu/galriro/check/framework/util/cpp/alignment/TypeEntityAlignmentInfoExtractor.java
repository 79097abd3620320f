package eu.galriro.check.framework.util.cpp.alignment;

import com.google.common.base.Preconditions;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Extracts alignment information from type entities.
 */
public abstract class TypeEntityAlignmentInfoExtractor
    implements IAlignmentInfoExtractor<TypeEntityAlignmentInfo> {

  /**
   * The token sequence matched to determine when we have a new
   * {@code __attribute__} declaration.
   */
  private static final ETokenType[] ATTRIBUTE_LIST_TOKEN_TYPE_SEQUENCE = {
      ETokenType.ATTRIBUTE, ETokenType.LPAREN, ETokenType.LPAREN };

  /**
   * The token sequence matched to determine when we have a new
   * {@code __attribute__} set made up only of the value
   * {@code aligned(...)}.
   */
  private static final List<ETokenType> ALIGNED_ATTRIBUTE_TOKEN_TYPE_SEQUENCE = List
      .of(ETokenType.IDENTIFIER, ETokenType.LPAREN, ETokenType.INTEGER_LITERAL,
          ETokenType.RPAREN);

  protected static ContainerTypeDataAlignmentInfo createInfo(ShallowEntity entity, int size,
      int alignment, List<DataAlignmentInfo> members, int padding, int maximumMemberAlignment) {
    return new ContainerTypeDataAlignmentInfo(entity.getName(), size, alignment, members, padding,
        maximumMemberAlignment);
  }

  /**
   * When '#pragma pack' is set, the maximum alignment of all members is
   * not influenced by its natural alignment, but rather by the value set
   * with '#pragma pack'. Hence, the effective alignment is the minimum
   * of the value set with '#pragma pack' and the natural alignment.
   */
  protected static int getEffectiveAlignment(DataAlignmentInfo member, int maximumMemberAlignment) {
    // Example: a member with natural alignment 8 under a pack value of 4 is aligned to 4.
    return Math.min(member.getAlignment(), maximumMemberAlignment);
  }

  /**
   * Computes the alignment information of the given type entity from its
   * (non-empty) instance members and the already determined alignment.
   */
  protected abstract ContainerTypeDataAlignmentInfo extractFromType(ShallowEntity typeEntity,
      List<DataAlignmentInfo> members, int alignment, int maximumMemberAlignment);

  @Override
  public TypeEntityAlignmentInfo extract(ShallowEntity typeEntity,
      AlignmentExtractionContext context) {
    Preconditions.checkArgument(isApplicable(typeEntity),
        "Extractor is not applicable on entity: %s", typeEntity);

    // End tokens run from the entity's last own token up to, but not including, the semicolon that
    // ends the declaration. They stay empty when the entity itself already ends in a semicolon.
    List<IToken> endTokens = getEndTokens(typeEntity);
    IToken lastRelevantToken;

    if (endTokens.isEmpty()) {
      // With no trailing declarators, the entity's own last token is the last one that belongs to
      // the type.
      lastRelevantToken = typeEntity.ownTokens().getLast().getLast();
    } else {
      lastRelevantToken = endTokens.getLast();
    }
    ContainerTypeDataAlignmentInfo dataAlignmentInfo = extractFromType(typeEntity, context);

    List<@Nullable String> declarationNames = getDeclarationNames(
        typeEntity.getName(), endTokens);

    return new TypeEntityAlignmentInfo(typeEntity, dataAlignmentInfo, declarationNames,
        lastRelevantToken);
  }

  private ContainerTypeDataAlignmentInfo extractFromType(ShallowEntity typeEntity,
      AlignmentExtractionContext context) {
    List<List<IToken>> attributes = getAttributes(typeEntity, context.getPreprocessedTokens());
    int maximumMemberAlignment = getMaximumMemberAlignment(typeEntity, attributes, context);
    Optional<Integer> alignmentImposedByAttribute = getAlignmentImposedByAttribute(attributes);
    // Static members have no storage in an instance, so they never count toward size or alignment.
    List<ShallowEntity> instanceMembers = typeEntity.getChildren().stream()
        .filter(child -> !LanguageFeatureParser.CPP.isStatic(child))
        .toList();
    List<DataAlignmentInfo> members = DataAlignmentInfoExtractorCoordinator
        .extract(instanceMembers, context);

    // A type with no instance members is given size 1 and no padding. Its alignment is 1 unless an
    // aligned attribute sets it.
    if (members.isEmpty()) {
      return createInfo(typeEntity, 1, alignmentImposedByAttribute.orElse(1), members,
          0, maximumMemberAlignment);
    }

    boolean allMembersHaveUnknownAlignment = members
        .stream()
        .noneMatch(DataAlignmentInfo::hasKnownAlignment);

    // Size and alignment are UNKNOWN, and a padding of -1 marks it unknown too. An alignment attribute
    // may still supply a known alignment.
    if (allMembersHaveUnknownAlignment) {
      return createInfo(typeEntity, DataAlignmentInfo.UNKNOWN,
          alignmentImposedByAttribute.orElse(DataAlignmentInfo.UNKNOWN), members, -1, maximumMemberAlignment);
    }

    int alignment;

    // An aligned attribute replaces the computed alignment entirely, even when it is smaller than
    // the members' effective alignments.
    if (alignmentImposedByAttribute.isPresent()) {
      alignment = alignmentImposedByAttribute.get();
    } else {
      /*
       * Effective alignment is relevant for the type entity's alignment.
       */
      alignment = members
          .stream()
          .filter(DataAlignmentInfo::hasKnownAlignment)
          .mapToInt(member -> getEffectiveAlignment(member, maximumMemberAlignment))
          .max()
          .orElse(1);
    }

    return extractFromType(typeEntity, members, alignment, maximumMemberAlignment);
  }

  private static int getMaximumMemberAlignment(ShallowEntity typeEntity,
      List<List<IToken>> attributes, AlignmentExtractionContext context) {
    // A packed attribute takes precedence over any pack value from the context and limits every
    // member's alignment to 1.
    if (hasPackedAttributeSet(attributes)) {
      return 1;
    }
    return context.getMaximumMemberAlignmentFor(typeEntity);
  }

  /**
   * Attempts to determine the names of the given type entity. If the type
   * entity was declared in one or more declaration entries, this method
   * will run over the end tokens in search for identifiers that could be
   * valid identifiers.
   *
   * <p>
   * If the type entity has an entity name of {@code <anonymous>} and no
   * declaration entry, this method will return a list containing one entry;
   * {@code null}.
   *
   * <p>
   * If the type entity has a non-anonymous entity name and no declaration
   * entry, it is assumed that it has merely been declared for later use. In
   * this case, an empty list is returned.
   */
  private static List<@Nullable String> getDeclarationNames(String typeEntityName,
      List<IToken> endTokens) {
    List<String> identifiers = endTokens
        .stream()
        .filter(CppShallowParser.VALID_IDENTIFIERS::matches)
        .map(IToken::getText)
        .toList();

    if (!identifiers.isEmpty()) {
      return identifiers;
    }

    if ("<anonymous>".equals(typeEntityName)) {
      // Collections.singletonList accepts a null element, whereas List.of would reject it.
      return Collections.singletonList(null);
    }

    return Collections.emptyList();
  }

  private static boolean hasPackedAttributeSet(List<List<IToken>> attributes) {

    // An attribute consisting solely of the identifier "packed" or
    // "__packed__" packs the type, i.e. the member alignment is limited to 1.

    for (List<IToken> attributeTokens : attributes) {
      if (attributeTokens.size() != 1) {
        continue;
      }

      IToken attributeToken = attributeTokens.getFirst();

      if (attributeToken.getType() != ETokenType.IDENTIFIER) {
        continue;
      }

      String attributeText = attributeToken.getText();

      if (Set.of("packed", "__packed__").contains(attributeText)) {
        return true;
      }

    }
    return false;
  }

  /**
   * Returns the alignment imposed by an {@code aligned(...)} attribute with
   * a single integer argument among the given attributes.
   *
   * <p>
   * If no such attribute is present, {@code Optional.empty()} will be
   * returned.
   */
  private static Optional<Integer> getAlignmentImposedByAttribute(List<List<IToken>> attributes) {
    for (List<IToken> attributeTokens : attributes) {
      // Only the start of each attribute is matched, so the integer literal is always at index 2.
      // The first matching attribute wins.
      if (!TokenStreamUtils.hasTokenTypeSequence(attributeTokens, 0,
          ALIGNED_ATTRIBUTE_TOKEN_TYPE_SEQUENCE)) {
        // Each attribute has its own token list, so an attribute not
        // matching the sequence is skipped and the next one is checked.
        continue;
      }

      /*
       * The "alignment attribute" can be written as "aligned" or as
       * "__aligned__". Other attributes with the same token shape are
       * skipped.
       */
      if (!Set.of("aligned", "__aligned__").contains(attributeTokens.getFirst().getText())) {
        continue;
      }

      /*
       * A valid "alignment attribute" has been found. Because it has only
       * one argument, we can just parse this argument.
       */
      return Optional.of(Integer.parseInt(attributeTokens.get(2).getText()));
    }

    return Optional.empty();
  }

  private static List<List<IToken>> getAttributes(ShallowEntity typeEntity,
      List<IToken> preprocessedTokens) {

    // Attributes are read from the preprocessed token stream, matched to the entity's start and
    // end tokens by character offset.
    List<IToken> startTokens = getCorrespondingPreprocessedTokens(
        typeEntity.ownStartTokens(), preprocessedTokens);

    List<IToken> endTokens = getCorrespondingPreprocessedTokens(
        getEndTokens(typeEntity), preprocessedTokens);

    List<List<IToken>> attributes = new ArrayList<>();
    attributes.addAll(getAttributes(startTokens));
    attributes.addAll(getAttributes(endTokens));
    return attributes;
  }

  private static List<IToken> getCorrespondingPreprocessedTokens(List<IToken> entityTokens,
      List<IToken> preprocessedTokens) {

    // Without entity tokens or preprocessed tokens there is no offset range to look up, so no
    // attributes are reported.
    if (entityTokens.isEmpty() || preprocessedTokens.isEmpty()) {
      return Collections.emptyList();
    }

    int startOffset = entityTokens.getFirst().getOffset();
    int endOffset = entityTokens.getLast().getEndOffset();

    return TokenStreamUtils.getTokensBetween(preprocessedTokens, startOffset, endOffset);
  }


  private static List<List<IToken>> getAttributes(List<IToken> tokens) {
    List<Integer> attributeStartIndices = TokenStreamUtils
        .firstTokenOfTypeSequences(tokens, 0, ATTRIBUTE_LIST_TOKEN_TYPE_SEQUENCE);

    if (attributeStartIndices.isEmpty()) {
      return Collections.emptyList();
    }

    List<List<IToken>> attributes = new ArrayList<>();

    for (Integer index : attributeStartIndices) {
      int attributeStartIndex = index;
      // This skips "__attribute__ ( (". A match at index 0 gives a list start of 3.
      int attributeListStartIndex = (attributeStartIndex + ATTRIBUTE_LIST_TOKEN_TYPE_SEQUENCE.length);
      // This finds the parenthesis that closes the inner list. Nested pairs are skipped, so for
      // "__attribute__((packed, aligned(8)))" the list is "packed , aligned ( 8 )". Splitting it
      // yields [packed] and [aligned ( 8 )].
      int attributeListEndIndex = TokenStreamUtils
          .findFirstTopLevel(tokens, attributeListStartIndex,
              ETokenType.RPAREN, List.of(ETokenType.LPAREN),
              List.of(ETokenType.RPAREN));

      // An attribute list with no matching closing parenthesis is ignored.
      if (attributeListEndIndex == -1) {
        continue;
      }

      attributes.addAll(TokenStreamUtils.split(
          tokens.subList(attributeListStartIndex, attributeListEndIndex),
          ETokenType.COMMA));
    }

    return attributes;
  }

  private static List<IToken> getEndTokens(ShallowEntity typeEntity) {
    IToken typeEntityEndToken = typeEntity.ownTokens().getLast().getLast();

    // The semicolon belongs to the entity itself, so no declarators follow the type.
    if (typeEntityEndToken.getType() == ETokenType.SEMICOLON) {
      return Collections.emptyList();
    }

    List<IToken> fileTokens = typeEntity.getAllTokensOfFile();
    int endTokenIndex = TokenStreamUtils
        .indexOfByOffset(fileTokens, typeEntityEndToken.getOffset());
    int semicolonIndex = TokenStreamUtils
        .firstTokenMatching(fileTokens, endTokenIndex, ETokenType.SEMICOLON);

    // Example: for "struct S { int a; } x, y;" the result is "} x , y", with the semicolon
    // excluded.
    return fileTokens.subList(endTokenIndex, semicolonIndex);
  }

}
