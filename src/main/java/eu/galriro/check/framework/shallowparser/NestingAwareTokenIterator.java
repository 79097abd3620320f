package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over a token stream and keeps track of the nesting depth given by opening and closing
 * token types. All opening types share one depth counter (bracket kinds are not matched against
 * each other). The depth of a token is the number of unclosed openers before it: an opening token
 * is at the depth outside of its pair, the matching closing token at the depth inside it.
 */
public class NestingAwareTokenIterator implements Iterator<IToken> {

	/** The iterated tokens. */
	private final List<IToken> tokens;

	/** The types that increase the depth. */
	private final List<ETokenType> openingTypes;

	/** The types that decrease the depth. */
	private final List<ETokenType> closingTypes;

	/** The index of the token returned by the last call to {@link #next()}. */
	private int currentIndex;

	/** The depth of the token returned by the last call to {@link #next()}. */
	private int currentDepth;

	/** The depth of the next token. */
	private int nextDepth;

	/** Constructor; iteration starts with the token at <code>startIndex</code> at depth 0. */
	public NestingAwareTokenIterator(List<IToken> tokens, int startIndex, List<ETokenType> openingTypes,
			List<ETokenType> closingTypes) {
		this.tokens = tokens;
		this.openingTypes = openingTypes;
		this.closingTypes = closingTypes;
		this.currentIndex = startIndex - 1;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasNext() {
		return currentIndex + 1 < tokens.size();
	}

	/** {@inheritDoc} */
	@Override
	public IToken next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		IToken token = tokens.get(++currentIndex);
		currentDepth = nextDepth;
		if (openingTypes.contains(token.getType())) {
			nextDepth++;
		} else if (closingTypes.contains(token.getType())) {
			nextDepth--;
		}
		return token;
	}

	/** Returns the index of the token returned by the last call to {@link #next()}. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Returns whether the token returned by the last call to {@link #next()} is at depth 0. */
	public boolean isTopLevel() {
		return currentDepth == 0;
	}
}
