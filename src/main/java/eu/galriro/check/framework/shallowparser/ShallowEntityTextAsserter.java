package eu.galriro.check.framework.shallowparser;

import static org.assertj.core.api.Assertions.assertThat;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asserts how the text of an entity divides into its own text before the first child ("pre"),
 * the texts of its children and its own text after the last child ("post"). Texts are rebuilt
 * from the tokens, with the spaces (or a line break) between two tokens of the same part; the
 * whitespace around an expected text is not compared, since the whitespace between two parts
 * belongs to neither.
 */
public final class ShallowEntityTextAsserter {

	/** The expected own text before the first child. */
	private final String pre;

	/** The expected children: texts or asserters. */
	private final List<Object> children = new ArrayList<>();

	/** The expected own text after the last child. */
	private String post = "";

	/** Constructor. */
	private ShallowEntityTextAsserter(String pre) {
		this.pre = pre;
	}

	/** Returns an asserter expecting the given own text before the first child (or in total). */
	public static ShallowEntityTextAsserter pre(String pre) {
		return new ShallowEntityTextAsserter(pre);
	}

	/** Expects children matching the given asserters. */
	public ShallowEntityTextAsserter children(ShallowEntityTextAsserter... childAsserters) {
		children.addAll(Arrays.asList(childAsserters));
		return this;
	}

	/** Expects children with the given texts. */
	public ShallowEntityTextAsserter children(String... childTexts) {
		children.addAll(Arrays.asList(childTexts));
		return this;
	}

	/** Expects the given own text after the last child. */
	public ShallowEntityTextAsserter post(String post) {
		this.post = post;
		return this;
	}

	/** Asserts that the entity matches the expectations. */
	public void assertMatch(ShallowEntity entity) {
		List<ShallowEntity> actualChildren = entity.getChildren();
		assertThat(actualChildren).as("children of " + entity.getName()).hasSameSizeAs(children);
		List<IToken> tokens = entity.includedTokens();
		if (actualChildren.isEmpty()) {
			assertThat(text(tokens)).isEqualTo(pre.strip());
			assertThat(post).isBlank();
			return;
		}
		assertThat(text(entity.ownStartTokens())).as("pre").isEqualTo(pre.strip());
		assertThat(text(entity.ownEndTokens())).as("post").isEqualTo(post.strip());
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof ShallowEntityTextAsserter childAsserter) {
				childAsserter.assertMatch(actualChildren.get(i));
			} else {
				assertThat(text(actualChildren.get(i).includedTokens())).isEqualTo(((String) children.get(i)).strip());
			}
		}
	}

	/** Returns the text of the tokens with the spaces or a line break between them. */
	private static String text(List<IToken> tokens) {
		StringBuilder builder = new StringBuilder();
		IToken previous = null;
		for (IToken token : tokens) {
			if (previous != null) {
				if (token.getLineNumber() > previous.getLineNumber()) {
					builder.append('\n');
				} else {
					builder.append(" ".repeat(Math.max(0, token.getOffset() - previous.getEndOffset() - 1)));
				}
			}
			builder.append(token.getText());
			previous = token;
		}
		return builder.toString();
	}
}
