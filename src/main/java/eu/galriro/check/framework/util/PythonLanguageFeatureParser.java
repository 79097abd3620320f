package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * {@link ILanguageFeatureParser} for Python, working on the entities of the Python shallow parser:
 * imports are META import entities; it knows the built-in names and the variables an entity
 * declares.
 */
public class PythonLanguageFeatureParser implements ILanguageFeatureParser {

	/** The names of Python's built-in functions, types, exceptions and constants. */
	private static final Set<String> BUILT_IN_NAMES = Set.of(("abs aiter all anext any ascii bin bool breakpoint "
			+ "bytearray bytes callable chr classmethod compile complex copyright credits delattr dict dir divmod "
			+ "enumerate eval exec exit filter float format frozenset getattr globals hasattr hash help hex id input "
			+ "int isinstance issubclass iter len license list locals map max memoryview min next object oct open ord "
			+ "pow print property quit range repr reversed round set setattr slice sorted staticmethod str sum super "
			+ "tuple type vars zip __import__ __build_class__ __debug__ __doc__ __name__ __package__ __loader__ "
			+ "__spec__ Ellipsis NotImplemented ArithmeticError AssertionError AttributeError BaseException "
			+ "BlockingIOError BrokenPipeError BufferError BytesWarning ChildProcessError ConnectionAbortedError "
			+ "ConnectionError ConnectionRefusedError ConnectionResetError DeprecationWarning EOFError "
			+ "EnvironmentError Exception FileExistsError FileNotFoundError FloatingPointError FutureWarning "
			+ "GeneratorExit IOError ImportError ImportWarning IndentationError IndexError InterruptedError "
			+ "IsADirectoryError KeyError KeyboardInterrupt LookupError MemoryError ModuleNotFoundError NameError "
			+ "NotADirectoryError NotImplementedError OSError OverflowError PendingDeprecationWarning "
			+ "PermissionError ProcessLookupError RecursionError ReferenceError ResourceWarning RuntimeError "
			+ "RuntimeWarning StopAsyncIteration StopIteration SyntaxError SyntaxWarning SystemError SystemExit "
			+ "TabError TimeoutError TypeError UnboundLocalError UnicodeDecodeError UnicodeEncodeError UnicodeError "
			+ "UnicodeTranslateError UnicodeWarning UserWarning ValueError Warning ZeroDivisionError").split(" "));

	/** Token types that precede a declared name in an assignment target or parameter list. */
	private static final EnumSet<ETokenType> BEFORE_DECLARED_NAME = EnumSet.of(ETokenType.COMMA, ETokenType.FOR,
			ETokenType.MULT, ETokenType.POWER);

	/** Token types that follow a declared name in an assignment target or parameter list. */
	private static final EnumSet<ETokenType> AFTER_DECLARED_NAME = EnumSet.of(ETokenType.COMMA, ETokenType.RPAREN,
			ETokenType.EQ, ETokenType.COLON, ETokenType.IN);

	/** {@inheritDoc} */
	@Override
	public ELanguage getLanguage() {
		return ELanguage.PYTHON;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isImport(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META && "import".equals(entity.getSubtype());
	}

	/** {@inheritDoc} */
	@Override
	public String getImportName(ShallowEntity entity) {
		CCSMAssert.isTrue(isImport(entity), "entity must be an import");
		return entity.getName();
	}

	/** Returns whether the name is one of Python's built-in names. */
	public boolean isBuiltInName(String name) {
		return BUILT_IN_NAMES.contains(name);
	}

	/** Returns whether the entity is a class. */
	public boolean isClass(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.TYPE && "class".equals(entity.getSubtype());
	}

	/**
	 * Returns the name tokens of the variables the entity's start tokens declare: a method's
	 * parameters, the top-level targets of an assignment (before its last top-level <code>=</code>)
	 * or of a for loop (before <code>in</code>), and the names after <code>as</code>. Attributes
	 * (<code>self.x</code>) and elements (<code>x[0]</code>) are no declarations.
	 */
	public List<IToken> getDeclaredVariableNames(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		if (entity.getType() == EShallowEntityType.METHOD) {
			tokens = TokenStreamUtils.tokensBetweenWithNesting(tokens, 0, ETokenType.LPAREN, ETokenType.RPAREN);
		}
		int[] depths = new int[tokens.size()];
		int targetEnd = -1;
		boolean isAssignment = false;
		for (int i = 0, depth = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			depth -= TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES.contains(type) ? 1 : 0;
			depths[i] = depth;
			depth += TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES.contains(type) ? 1 : 0;
			if (depth == 0 && (type == ETokenType.EQ || type == ETokenType.IN && targetEnd == -1)) {
				targetEnd = i;
				isAssignment |= type == ETokenType.EQ;
			}
		}
		if (entity.getType() == EShallowEntityType.METHOD) {
			targetEnd = tokens.size();
		} else if (!isAssignment && !TokenStreamUtils.startsWith(tokens, ETokenType.FOR)) {
			targetEnd = -1;
		}
		List<IToken> names = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType previous = i == 0 ? null : tokens.get(i - 1).getType();
			boolean isTarget = i < targetEnd && depths[i] == 0
					&& (previous == null || BEFORE_DECLARED_NAME.contains(previous) || previous == ETokenType.EQ
							&& isAssignment && entity.getType() != EShallowEntityType.METHOD)
					&& (i + 1 == tokens.size() || AFTER_DECLARED_NAME.contains(tokens.get(i + 1).getType()));
			if (tokens.get(i).getType() == ETokenType.IDENTIFIER && (isTarget || previous == ETokenType.AS)) {
				names.add(tokens.get(i));
			}
		}
		return names;
	}
}
