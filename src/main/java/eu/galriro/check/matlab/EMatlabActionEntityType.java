package eu.galriro.check.matlab;

/** The types of the nodes that {@link MatlabActionParser} builds. */
public enum EMatlabActionEntityType {

	/** Addition. */
	ADDITION,

	/** Arguments of a function call (only while parsing). */
	ARGUMENTS,

	/** Array. */
	ARRAY,

	/** Assignment: target and value. */
	ASSIGNMENT,

	/** Boolean literal. */
	BOOLEAN_LITERAL,

	/** Boolean operation: two operands, or one for a negation. */
	BOOL_OPERATION,

	/** Cases of a switch: expression and statements of each case. */
	CASE,

	/** Comparison. */
	COMPARISON,

	/** If statement: its if, elseif and else parts, or an if part's condition block (only while parsing). */
	CONDITIONAL,

	/** Declaration of a typed variable. */
	DECLARATION,

	/** Division. */
	DIVISION,

	/** Else part. */
	ELSE,

	/** Elseif part: condition and statements. */
	ELSEIF,

	/** Empty value <code>[]</code>. */
	EMPTY,

	/** Comment standing as a statement. */
	END_OF_LINE_COMMENT,

	/** Floating point literal. */
	FLOATING_POINT_LITERAL,

	/** For loop: condition and statements. */
	FOR,

	/** Condition of a for loop: variable and range. */
	FOR_CONDITION,

	/** Function call or indexing: the arguments. */
	FUNCTION,

	/** If part: condition and statements. */
	IF,

	/** Integer literal. */
	INTEGER_LITERAL,

	/** Product of two arrays. */
	MATRIX_MULTIPLICATION,

	/** Modulo. */
	MODULO,

	/** Multiplication. */
	MULTIPLICATION,

	/** Otherwise part of a switch. */
	OTHERWISE,

	/** Expression in parentheses. */
	PARENTHESIS,

	/** Power. */
	POWER,

	/** Statement with its separator. */
	STATEMENT,

	/** List of statements. */
	STATEMENT_LIST,

	/** String literal. */
	STRING_LITERAL,

	/** Subtraction. */
	SUBTRACTION,

	/** Switch: subject, cases and otherwise part. */
	SWITCH,

	/** Separator of statements (only while parsing). */
	TERMINATOR,

	/** Time literal. */
	TIME_LITERAL,

	/** Transposition of an array. */
	TRANSPOSITION,

	/** Unary minus. */
	UNARY_OPERATION,

	/** Variable, possibly a dotted name. */
	VARIABLE,

	/** Variable with its type. */
	VARIABLE_WITH_TYPE,

	/** While loop: condition and statements. */
	WHILE
}
