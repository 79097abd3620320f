package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A node of the shallow syntax tree: a range of tokens of a file with a type, a subtype, a name
 * and child entities. The own tokens of an entity are those not covered by its children; its own
 * start tokens are the header before the first child or body (e.g. a method's modifiers up to
 * "{"), its own end tokens those after the last child or body (e.g. the closing "}").
 */
public class ShallowEntity implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The type of the entity. */
	private final EShallowEntityType type;

	/** The subtype, e.g. "class" or "if". */
	private final String subtype;

	/** The name, e.g. the class name; may be null (e.g. for control statements). */
	private final String name;

	/** All tokens of the file this entity was parsed from. */
	private final List<IToken> tokens;

	/** Index of the entity's first token in {@link #tokens}. */
	private final int startTokenIndex;

	/** Index after the entity's last token in {@link #tokens}; -1 while the entity is open. */
	private int endTokenIndex = -1;

	/** Index where the first body parsed for this entity starts; -1 if there is none. */
	private int headerEndTokenIndex = -1;

	/** Index where the last body parsed for this entity ends; -1 if there is none. */
	private int bodyEndTokenIndex = -1;

	/** The parent entity; null for top-level entities. */
	private ShallowEntity parent;

	/**
	 * The list holding this entity and its siblings: the parent's children or, for a top-level
	 * entity, the list of top-level entities.
	 */
	private List<ShallowEntity> siblings;

	/** The child entities. */
	private List<ShallowEntity> children = new ArrayList<>();

	/** Constructor for an entity starting at the given index of the file's tokens. */
	public ShallowEntity(EShallowEntityType type, String subtype, String name, List<IToken> tokens,
			int startTokenIndex) {
		this.type = type;
		this.subtype = subtype;
		this.name = name;
		this.tokens = tokens;
		this.startTokenIndex = startTokenIndex;
	}

	/** Returns the type. */
	public EShallowEntityType getType() {
		return type;
	}

	/** Returns the subtype, e.g. "class" or "if". */
	public String getSubtype() {
		return subtype;
	}

	/** Returns the name; may be null. */
	public String getName() {
		return name;
	}

	/** Returns the parent entity or null for a top-level entity. */
	public ShallowEntity getParent() {
		return parent;
	}

	/** Returns the child entities. */
	public UnmodifiableList<ShallowEntity> getChildren() {
		return new UnmodifiableList<>(children);
	}

	/** Returns whether this entity has children. */
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** Returns the direct children of the given type. */
	public List<ShallowEntity> getChildrenOfType(EShallowEntityType childType) {
		return children.stream().filter(child -> child.type == childType)
				.collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * Replaces the children, e.g. to let a document root hold the top-level entities. The parent
	 * of the given entities is left unchanged.
	 */
	public void setChildren(List<ShallowEntity> children) {
		this.children = new ArrayList<>(children);
	}

	/** Returns all tokens of the file this entity was parsed from. */
	public UnmodifiableList<IToken> getAllTokensOfFile() {
		return new UnmodifiableList<>(tokens);
	}

	/** Returns all tokens of this entity, including those of its children. */
	public UnmodifiableList<IToken> includedTokens() {
		return tokenRange(startTokenIndex, endTokenIndex);
	}

	/**
	 * Returns the tokens before the first child or body, e.g. a method's header up to "{". For an
	 * entity without children and body these are all its tokens.
	 */
	public UnmodifiableList<IToken> ownStartTokens() {
		int end = endTokenIndex;
		if (headerEndTokenIndex != -1) {
			end = headerEndTokenIndex;
		}
		if (!children.isEmpty()) {
			end = Math.min(end, children.getFirst().startTokenIndex);
		}
		return tokenRange(startTokenIndex, end);
	}

	/**
	 * Returns the tokens after the last child or body, e.g. the closing "}". Empty for an entity
	 * without children and body.
	 */
	public UnmodifiableList<IToken> ownEndTokens() {
		int start = endTokenIndex;
		if (bodyEndTokenIndex != -1) {
			start = bodyEndTokenIndex;
		}
		if (!children.isEmpty()) {
			start = Math.max(bodyEndTokenIndex, children.getLast().endTokenIndex);
		}
		return tokenRange(start, endTokenIndex);
	}

	/**
	 * Returns the tokens of this entity not covered by its children, as one list per gap between
	 * the children. Empty gaps are left out.
	 */
	public List<UnmodifiableList<IToken>> ownTokens() {
		List<UnmodifiableList<IToken>> result = new ArrayList<>();
		int start = startTokenIndex;
		for (ShallowEntity child : children) {
			addIfNotEmpty(result, start, child.startTokenIndex);
			start = child.endTokenIndex;
		}
		addIfNotEmpty(result, start, endTokenIndex);
		return result;
	}

	/** Adds the tokens in the given range to the given list if the range is not empty. */
	private void addIfNotEmpty(List<UnmodifiableList<IToken>> result, int start, int end) {
		if (start < end) {
			result.add(tokenRange(start, end));
		}
	}

	/** Returns the tokens of the file in the given range. */
	private UnmodifiableList<IToken> tokenRange(int start, int end) {
		return new UnmodifiableList<>(tokens.subList(start, Math.max(start, end)));
	}

	/** Returns the index of the first token relative to the parent's first token. */
	public int getRelativeStartTokenIndex() {
		if (parent == null) {
			return startTokenIndex;
		}
		return startTokenIndex - parent.startTokenIndex;
	}

	/** Returns the 1-based line of the first token. */
	public int getStartLine() {
		return tokens.get(startTokenIndex).getLineNumber();
	}

	/** Returns the 1-based line on which the last token ends. */
	private int getEndLine() {
		return tokens.get(endTokenIndex - 1).getEndLineNumber();
	}

	/** Returns the character offset of the first token. */
	public int getStartOffset() {
		return tokens.get(startTokenIndex).getOffset();
	}

	/** Returns the (inclusive) character offset of the last character of the last token. */
	public int getEndOffset() {
		return tokens.get(endTokenIndex - 1).getEndOffset();
	}

	/** Returns the list holding this entity and its siblings, or null if not yet attached. */
	List<ShallowEntity> getSiblings() {
		return siblings;
	}

	/** Returns the number of children, used to undo children added by a failed match. */
	int getChildCount() {
		return children.size();
	}

	/** Removes all children from the given index on, undoing a failed match. */
	void truncateChildren(int count) {
		children.subList(count, children.size()).clear();
	}

	/** Returns the mutable list of children, which parsing fills. */
	List<ShallowEntity> getMutableChildren() {
		return children;
	}

	/**
	 * Closes this entity at the given (exclusive) token index and appends it to the given list of
	 * siblings, whose owner (null at top level) becomes the parent. The header and body indices
	 * are -1 if the entity has no body.
	 */
	void close(int endTokenIndex, int headerEndTokenIndex, int bodyEndTokenIndex, ShallowEntity parent,
			List<ShallowEntity> siblings) {
		CCSMAssert.isTrue(endTokenIndex > startTokenIndex, "An entity must include at least one token.");
		this.endTokenIndex = endTokenIndex;
		this.headerEndTokenIndex = headerEndTokenIndex;
		this.bodyEndTokenIndex = bodyEndTokenIndex;
		this.parent = parent;
		this.siblings = siblings;
		siblings.add(this);
	}

	/**
	 * Returns e.g. <code>TYPE: class: Name (lines 3-19)</code> followed by a line break and the
	 * children in the same format, indented by two spaces per level.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		appendTo(builder, "");
		return builder.toString();
	}

	/** Appends this entity and its children with the given indentation to the builder. */
	private void appendTo(StringBuilder builder, String indentation) {
		builder.append(indentation).append(type).append(": ").append(subtype).append(": ").append(name)
				.append(" (lines ").append(getStartLine()).append("-").append(getEndLine()).append(")\n");
		for (ShallowEntity child : children) {
			child.appendTo(builder, indentation + "  ");
		}
	}
}
