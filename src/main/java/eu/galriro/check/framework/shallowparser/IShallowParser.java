package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * A shallow parser turns a token stream (without comments) into a tree of
 * {@link ShallowEntity}s: types, methods, attributes, statements and meta information.
 */
public interface IShallowParser {

	/** Parses the tokens of a whole file and returns the top-level entities. */
	List<ShallowEntity> parseTopLevel(List<IToken> tokens) throws ShallowParserException;

	/**
	 * Parses a code fragment, such as a few statements or a single method, and returns its
	 * top-level entities.
	 */
	List<ShallowEntity> parseFragment(List<IToken> tokens) throws ShallowParserException;
}
