package eu.galriro.check.java;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Recognizes calls of a method given by its (possibly qualified) name, e.g. <code>Thread.sleep</code> or
 * <code>alert</code>: the name's segments as identifiers separated by dots, followed by <code>(</code>, and not
 * preceded by a dot (which would make it a member of something else).
 */
public class StaticMethodCallRecognizer {

	/** The name's segments. */
	private final List<String> segments;

	/** Constructor. */
	public StaticMethodCallRecognizer(String methodName) {
		segments = List.of(methodName.strip().split("\\s*\\.\\s*"));
	}

	/** Returns the name of the recognized method, with its segments joined by dots. */
	public String getFullQualifiedMethodName() {
		return String.join(".", segments);
	}

	/**
	 * Returns the number of tokens of the method name, so that the call's opening parenthesis follows at the
	 * call's start index plus this length.
	 */
	public int getTokenLength() {
		return 2 * segments.size() - 1;
	}

	/** Returns the indices of the first tokens of the calls in the given tokens. */
	public List<Integer> findCallsInTokens(List<IToken> tokens) {
		List<Integer> callIndices = new ArrayList<>();
		for (int start = 0; start + getTokenLength() < tokens.size(); start++) {
			if ((start == 0 || tokens.get(start - 1).getType() != ETokenType.DOT) && isCallAt(tokens, start)) {
				callIndices.add(start);
			}
		}
		return callIndices;
	}

	/** Returns whether the name and an opening parenthesis follow at the given index. */
	private boolean isCallAt(List<IToken> tokens, int start) {
		for (int i = 0; i < segments.size(); i++) {
			IToken name = tokens.get(start + 2 * i);
			if (name.getType() != ETokenType.IDENTIFIER || !name.getText().equals(segments.get(i))
					|| (i > 0 && tokens.get(start + 2 * i - 1).getType() != ETokenType.DOT)) {
				return false;
			}
		}
		return tokens.get(start + getTokenLength()).getType() == ETokenType.LPAREN;
	}
}
