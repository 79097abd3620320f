package eu.galriro.check.framework.util.cpp.alignment;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The alignment information of a type entity (struct or union): the type's own layout and the variables declared
 * with it (e.g. <code>x</code> and <code>y</code> in <code>struct S { int a; } x, y;</code>).
 */
public class TypeEntityAlignmentInfo extends EntityAlignmentInfoBase {

	/** The layout of the type. */
	private final ContainerTypeDataAlignmentInfo typeInfo;

	/** The names of the variables declared with the type; a <code>null</code> entry for an anonymous member. */
	private final List<@Nullable String> declarationNames;

	/** The last token that belongs to the type's declaration (before its semicolon). */
	private final IToken lastRelevantToken;

	/** Constructor. */
	public TypeEntityAlignmentInfo(ShallowEntity typeEntity, ContainerTypeDataAlignmentInfo typeInfo,
			List<@Nullable String> declarationNames, IToken lastRelevantToken) {
		super(typeEntity);
		this.typeInfo = typeInfo;
		this.declarationNames = declarationNames;
		this.lastRelevantToken = lastRelevantToken;
	}

	/** See {@link #lastRelevantToken}. */
	public IToken getLastRelevantToken() {
		return lastRelevantToken;
	}

	/** Returns one data item of the type's layout per declared variable; none if the type is only defined. */
	@Override
	public List<DataAlignmentInfo> getEffectiveMemoryImpact() {
		return declarationNames.stream().map(name -> (DataAlignmentInfo) typeInfo.withName(name)).toList();
	}
}
