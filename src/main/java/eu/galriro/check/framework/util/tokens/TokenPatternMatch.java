package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** A match of a {@link TokenPattern}, giving access to the tokens of its groups. */
public class TokenPatternMatch {

	/** The tokens of each group, in stream order. */
	private final Map<Integer, List<IToken>> groupTokens = new HashMap<>();

	/** Constructor; each capture holds the group number, the start and the (exclusive) end index. */
	/* package */ TokenPatternMatch(List<IToken> tokens, List<int[]> captures) {
		for (int[] capture : captures) {
			groupTokens.computeIfAbsent(capture[0], group -> new ArrayList<>())
					.addAll(tokens.subList(capture[1], capture[2]));
		}
	}

	/** Returns the tokens of the group; empty if the group matched nothing. */
	public List<IToken> groupTokens(int group) {
		return CollectionUtils.asUnmodifiable(groupTokens.getOrDefault(group, List.of()));
	}

	/** Returns the concatenated texts of the group's tokens. */
	public String groupString(int group) {
		return TokenStreamTextUtils.concatTokenTexts(groupTokens(group));
	}
}
