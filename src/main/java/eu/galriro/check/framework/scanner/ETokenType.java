package eu.galriro.check.framework.scanner;

/**
 * The types of tokens of all scanned languages. Languages share a type where they share a
 * keyword or an operator; each type belongs to one {@link ETokenClass}.
 */
public enum ETokenType {

	/** Keyword <code>abstract</code>. */
	ABSTRACT(ETokenClass.KEYWORD),
	/** Keyword <code>adjacent</code>. */
	ADJACENT(ETokenClass.KEYWORD),
	/** Keyword <code>alignas</code>. */
	ALIGNAS(ETokenClass.KEYWORD),
	/** Keyword <code>alignof</code>. */
	ALIGNOF(ETokenClass.KEYWORD),
	/** Operator <code>&amp;</code>. */
	AND(ETokenClass.OPERATOR),
	/** Operator <code>&amp;&amp;</code>. */
	ANDAND(ETokenClass.OPERATOR),
	/** Operator <code>&amp;&amp;=</code>. */
	ANDANDEQ(ETokenClass.OPERATOR),
	/** Operator <code>&amp;=</code>. */
	ANDEQ(ETokenClass.OPERATOR),
	/** Keyword <code>annotate</code>. */
	ANNOTATE(ETokenClass.KEYWORD),
	/** Keyword <code>annotation</code>. */
	ANNOTATION(ETokenClass.KEYWORD),
	/** Keyword <code>append</code>. */
	APPEND(ETokenClass.KEYWORD),
	/** Operator <code>-&gt;</code>. */
	ARROW(ETokenClass.OPERATOR),
	/** Keyword <code>as</code>. */
	AS(ETokenClass.KEYWORD),
	/** Keyword <code>asm</code>. */
	ASM(ETokenClass.KEYWORD),
	/** Keyword <code>assert</code>. */
	ASSERT(ETokenClass.KEYWORD),
	/** Keyword <code>assign</code>. */
	ASSIGN(ETokenClass.KEYWORD),
	/** Keyword <code>assigning</code>. */
	ASSIGNING(ETokenClass.KEYWORD),
	/** Keyword <code>at</code>. */
	AT(ETokenClass.KEYWORD),
	/** Keyword <code>attribute</code>. */
	ATTRIBUTE(ETokenClass.KEYWORD),
	/** Operator <code>@</code>. */
	AT_OPERATOR(ETokenClass.OPERATOR),
	/** Keyword <code>auto</code>. */
	AUTO(ETokenClass.KEYWORD),
	/** Keyword <code>autoreleasepool</code>. */
	AUTORELEASEPOOL(ETokenClass.KEYWORD),
	/** Operator <code>\ (Gosu block)</code>. */
	BACKSLASH(ETokenClass.OPERATOR),
	/** Keyword <code>badi</code>. */
	BADI(ETokenClass.KEYWORD),
	/** Keyword <code>base</code>. */
	BASE(ETokenClass.KEYWORD),
	/** Keyword <code>begin</code>. */
	BEGIN(ETokenClass.KEYWORD),
	/** Keyword <code>bool</code>. */
	BOOL(ETokenClass.KEYWORD),
	/** Keyword <code>boolean</code>. */
	BOOLEAN(ETokenClass.KEYWORD),
	/** A boolean literal. */
	BOOLEAN_LITERAL(ETokenClass.LITERAL),
	/** Keyword <code>break</code>. */
	BREAK(ETokenClass.KEYWORD),
	/** Keyword <code>buffer</code>. */
	BUFFER(ETokenClass.KEYWORD),
	/** Keyword <code>byte</code>. */
	BYTE(ETokenClass.KEYWORD),
	/** Keyword <code>call</code>. */
	CALL(ETokenClass.KEYWORD),
	/** Keyword <code>case</code>. */
	CASE(ETokenClass.KEYWORD),
	/** Keyword <code>catch</code>. */
	CATCH(ETokenClass.KEYWORD),
	/** Keyword <code>changing</code>. */
	CHANGING(ETokenClass.KEYWORD),
	/** Keyword <code>char</code>. */
	CHAR(ETokenClass.KEYWORD),
	/** Keyword <code>char16_t</code>. */
	CHAR16_T(ETokenClass.KEYWORD),
	/** Keyword <code>char32_t</code>. */
	CHAR32_T(ETokenClass.KEYWORD),
	/** Keyword <code>char8_t</code>. */
	CHAR8_T(ETokenClass.KEYWORD),
	/** A character literal. */
	CHARACTER_LITERAL(ETokenClass.LITERAL),
	/** Keyword <code>check</code>. */
	CHECK(ETokenClass.KEYWORD),
	/** Keyword <code>checked</code>. */
	CHECKED(ETokenClass.KEYWORD),
	/** Keyword <code>class</code>. */
	CLASS(ETokenClass.KEYWORD),
	/** Keyword <code>class-data</code>. */
	CLASS_DATA(ETokenClass.KEYWORD),
	/** Keyword <code>class-methods</code>. */
	CLASS_METHODS(ETokenClass.KEYWORD),
	/** Keyword <code>cleanup</code>. */
	CLEANUP(ETokenClass.KEYWORD),
	/** Keyword <code>clear</code>. */
	CLEAR(ETokenClass.KEYWORD),
	/** Keyword <code>client</code>. */
	CLIENT(ETokenClass.KEYWORD),
	/** Delimiter <code>:</code>. */
	COLON(ETokenClass.DELIMITER),
	/** Delimiter <code>,</code>. */
	COMMA(ETokenClass.DELIMITER),
	/** A comment of a language with a single comment kind. */
	COMMENT(ETokenClass.COMMENT),
	/** Keyword <code>commit</code>. */
	COMMIT(ETokenClass.KEYWORD),
	/** Operator <code>~</code>. */
	COMP(ETokenClass.OPERATOR),
	/** Operator <code>##</code>. */
	CONCATENATION(ETokenClass.OPERATOR),
	/** Keyword <code>concept</code>. */
	CONCEPT(ETokenClass.KEYWORD),
	/** Keyword <code>const</code>. */
	CONST(ETokenClass.KEYWORD),
	/** Keyword <code>constants</code>. */
	CONSTANTS(ETokenClass.KEYWORD),
	/** Keyword <code>consteval</code>. */
	CONSTEVAL(ETokenClass.KEYWORD),
	/** Keyword <code>constexpr</code>. */
	CONSTEXPR(ETokenClass.KEYWORD),
	/** Keyword <code>constinit</code>. */
	CONSTINIT(ETokenClass.KEYWORD),
	/** Keyword <code>construct</code>. */
	CONSTRUCT(ETokenClass.KEYWORD),
	/** Keyword <code>const_cast</code>. */
	CONST_CAST(ETokenClass.KEYWORD),
	/** Keyword <code>continue</code>. */
	CONTINUE(ETokenClass.KEYWORD),
	/** Keyword <code>co_await</code>. */
	CO_AWAIT(ETokenClass.KEYWORD),
	/** Keyword <code>co_return</code>. */
	CO_RETURN(ETokenClass.KEYWORD),
	/** Keyword <code>co_yield</code>. */
	CO_YIELD(ETokenClass.KEYWORD),
	/** Keyword <code>create</code>. */
	CREATE(ETokenClass.KEYWORD),
	/** Keyword <code>customer-function</code>. */
	CUSTOMER_FUNCTION(ETokenClass.KEYWORD),
	/** Keyword <code>data</code>. */
	DATA(ETokenClass.KEYWORD),
	/** Keyword <code>database</code>. */
	DATABASE(ETokenClass.KEYWORD),
	/** Keyword <code>dataset</code>. */
	DATASET(ETokenClass.KEYWORD),
	/** Keyword <code>debugger</code>. */
	DEBUGGER(ETokenClass.KEYWORD),
	/** Keyword <code>decimal</code>. */
	DECIMAL(ETokenClass.KEYWORD),
	/** Keyword <code>decltype</code>. */
	DECLTYPE(ETokenClass.KEYWORD),
	/** The end of an indented block (Python), an empty token at the end of the block's last line. */
	DEDENT(ETokenClass.WHITESPACE),
	/** Keyword <code>def</code>. */
	DEF(ETokenClass.KEYWORD),
	/** Keyword <code>default</code>. */
	DEFAULT(ETokenClass.KEYWORD),
	/** Keyword <code>define</code>. */
	DEFINE(ETokenClass.KEYWORD),
	/** Keyword <code>definition</code>. */
	DEFINITION(ETokenClass.KEYWORD),
	/** Keyword <code>delegate</code>. */
	DELEGATE(ETokenClass.KEYWORD),
	/** Keyword <code>delete</code>. */
	DELETE(ETokenClass.KEYWORD),
	/** Keyword <code>dialog</code>. */
	DIALOG(ETokenClass.KEYWORD),
	/** Keyword <code>dispatch</code>. */
	DISPATCH(ETokenClass.KEYWORD),
	/** Operator <code>/</code>. */
	DIV(ETokenClass.OPERATOR),
	/** Operator <code>/=</code>. */
	DIVEQ(ETokenClass.OPERATOR),
	/** Keyword <code>do</code>. */
	DO(ETokenClass.KEYWORD),
	/** A documentation comment <code>/** ... *&#47;</code> or <code>/// ...</code>. */
	DOCUMENTATION_COMMENT(ETokenClass.COMMENT),
	/** Delimiter <code>.</code>. */
	DOT(ETokenClass.DELIMITER),
	/** Operator <code>..</code>. */
	DOTDOT(ETokenClass.OPERATOR),
	/** Operator <code>.*</code>. */
	DOT_STAR(ETokenClass.OPERATOR),
	/** Keyword <code>double</code>. */
	DOUBLE(ETokenClass.KEYWORD),
	/** Operator <code>=&gt;</code>. */
	DOUBLE_ARROW(ETokenClass.OPERATOR),
	/** Operator <code>::</code>. */
	DOUBLE_COLON(ETokenClass.OPERATOR),
	/** Keyword <code>duplicates</code>. */
	DUPLICATES(ETokenClass.KEYWORD),
	/** Keyword <code>dynamic</code>. */
	DYNAMIC(ETokenClass.KEYWORD),
	/** Keyword <code>dynamic_cast</code>. */
	DYNAMIC_CAST(ETokenClass.KEYWORD),
	/** Keyword <code>dynpro</code>. */
	DYNPRO(ETokenClass.KEYWORD),
	/** Keyword <code>elif</code>. */
	ELIF(ETokenClass.KEYWORD),
	/** Operator <code>...</code>. */
	ELLIPSIS(ETokenClass.OPERATOR),
	/** Keyword <code>else</code>. */
	ELSE(ETokenClass.KEYWORD),
	/** Keyword <code>elseif</code>. */
	ELSEIF(ETokenClass.KEYWORD),
	/** Operator <code>?:</code>. */
	ELVIS(ETokenClass.OPERATOR),
	/** Keyword <code>encode</code>. */
	ENCODE(ETokenClass.KEYWORD),
	/** Keyword <code>end</code>. */
	END(ETokenClass.KEYWORD),
	/** Keyword <code>endat</code>. */
	ENDAT(ETokenClass.KEYWORD),
	/** Keyword <code>endcase</code>. */
	ENDCASE(ETokenClass.KEYWORD),
	/** Keyword <code>endclass</code>. */
	ENDCLASS(ETokenClass.KEYWORD),
	/** Keyword <code>enddo</code>. */
	ENDDO(ETokenClass.KEYWORD),
	/** Keyword <code>endexec</code>. */
	ENDEXEC(ETokenClass.KEYWORD),
	/** Keyword <code>endform</code>. */
	ENDFORM(ETokenClass.KEYWORD),
	/** Keyword <code>endfunction</code>. */
	ENDFUNCTION(ETokenClass.KEYWORD),
	/** Keyword <code>endif</code>. */
	ENDIF(ETokenClass.KEYWORD),
	/** Keyword <code>endinterface</code>. */
	ENDINTERFACE(ETokenClass.KEYWORD),
	/** Keyword <code>endloop</code>. */
	ENDLOOP(ETokenClass.KEYWORD),
	/** Keyword <code>endmethod</code>. */
	ENDMETHOD(ETokenClass.KEYWORD),
	/** Keyword <code>endmodule</code>. */
	ENDMODULE(ETokenClass.KEYWORD),
	/** Keyword <code>endselect</code>. */
	ENDSELECT(ETokenClass.KEYWORD),
	/** Keyword <code>endtry</code>. */
	ENDTRY(ETokenClass.KEYWORD),
	/** Keyword <code>endwhile</code>. */
	ENDWHILE(ETokenClass.KEYWORD),
	/** A line comment <code>// ...</code>. */
	END_OF_LINE_COMMENT(ETokenClass.COMMENT),
	/** Keyword <code>enhancement</code>. */
	ENHANCEMENT(ETokenClass.KEYWORD),
	/** Keyword <code>entity</code>. */
	ENTITY(ETokenClass.KEYWORD),
	/** Keyword <code>enum</code>. */
	ENUM(ETokenClass.KEYWORD),
	/** A significant end of line. */
	EOL(ETokenClass.WHITESPACE),
	/** Operator <code>=</code>. */
	EQ(ETokenClass.OPERATOR),
	/** Operator <code>==</code>. */
	EQEQ(ETokenClass.OPERATOR),
	/** Operator <code>===</code>. */
	EQEQEQ(ETokenClass.OPERATOR),
	/** Operator <code>EQUIV (ABAP boolean equivalence)</code>. */
	EQUIV(ETokenClass.OPERATOR),
	/** Keyword <code>et</code>. */
	ET(ETokenClass.KEYWORD),
	/** Keyword <code>eval</code>. */
	EVAL(ETokenClass.KEYWORD),
	/** Keyword <code>event</code>. */
	EVENT(ETokenClass.KEYWORD),
	/** Keyword <code>exceptions</code>. */
	EXCEPTIONS(ETokenClass.KEYWORD),
	/** Keyword <code>exec</code>. */
	EXEC(ETokenClass.KEYWORD),
	/** Keyword <code>exit</code>. */
	EXIT(ETokenClass.KEYWORD),
	/** Keyword <code>explicit</code>. */
	EXPLICIT(ETokenClass.KEYWORD),
	/** Keyword <code>export</code>. */
	EXPORT(ETokenClass.KEYWORD),
	/** Keyword <code>exporting</code>. */
	EXPORTING(ETokenClass.KEYWORD),
	/** Keyword <code>expose</code>. */
	EXPOSE(ETokenClass.KEYWORD),
	/** Keyword <code>extends</code>. */
	EXTENDS(ETokenClass.KEYWORD),
	/** Keyword <code>extension</code>. */
	EXTENSION(ETokenClass.KEYWORD),
	/** Keyword <code>extern</code>. */
	EXTERN(ETokenClass.KEYWORD),
	/** Keyword <code>false</code>. */
	FALSE(ETokenClass.KEYWORD),
	/** Keyword <code>field</code>. */
	FIELD(ETokenClass.KEYWORD),
	/** Keyword <code>field-groups</code>. */
	FIELD_GROUPS(ETokenClass.KEYWORD),
	/** Keyword <code>field-symbols</code>. */
	FIELD_SYMBOLS(ETokenClass.KEYWORD),
	/** Keyword <code>final</code>. */
	FINAL(ETokenClass.KEYWORD),
	/** Keyword <code>finally</code>. */
	FINALLY(ETokenClass.KEYWORD),
	/** Keyword <code>fixed</code>. */
	FIXED(ETokenClass.KEYWORD),
	/** Keyword <code>float</code>. */
	FLOAT(ETokenClass.KEYWORD),
	/** A floating point literal. */
	FLOATING_POINT_LITERAL(ETokenClass.LITERAL),
	/** Keyword <code>for</code>. */
	FOR(ETokenClass.KEYWORD),
	/** Keyword <code>foreach</code>. */
	FOREACH(ETokenClass.KEYWORD),
	/** Keyword <code>form</code>. */
	FORM(ETokenClass.KEYWORD),
	/** Keyword <code>friend</code>. */
	FRIEND(ETokenClass.KEYWORD),
	/** Keyword <code>from</code>. */
	FROM(ETokenClass.KEYWORD),
	/** Keyword <code>function</code>. */
	FUNCTION(ETokenClass.KEYWORD),
	/** Keyword <code>gcnew</code>. */
	GCNEW(ETokenClass.KEYWORD),
	/** Keyword <code>generate</code>. */
	GENERATE(ETokenClass.KEYWORD),
	/** Keyword <code>get</code>. */
	GET(ETokenClass.KEYWORD),
	/** Keyword <code>goto</code>. */
	GOTO(ETokenClass.KEYWORD),
	/** Keyword <code>grant</code>. */
	GRANT(ETokenClass.KEYWORD),
	/** Keyword <code>group</code>. */
	GROUP(ETokenClass.KEYWORD),
	/** Operator <code>&gt;</code>. */
	GT(ETokenClass.OPERATOR),
	/** Operator <code>&gt;=</code>. */
	GTEQ(ETokenClass.OPERATOR),
	/** Operator <code>#</code> (Xtend collection literals). */
	HASH(ETokenClass.OPERATOR),
	/** Keyword <code>having</code>. */
	HAVING(ETokenClass.KEYWORD),
	/** Keyword <code>id</code>. */
	ID(ETokenClass.KEYWORD),
	/** An identifier. */
	IDENTIFIER(ETokenClass.IDENTIFIER),
	/** Keyword <code>if</code>. */
	IF(ETokenClass.KEYWORD),
	/** A character that starts no token of the language. */
	ILLEGAL_CHARACTER(ETokenClass.ERROR),
	/** Keyword <code>implementation</code>. */
	IMPLEMENTATION(ETokenClass.KEYWORD),
	/** Keyword <code>implements</code>. */
	IMPLEMENTS(ETokenClass.KEYWORD),
	/** Keyword <code>implicit</code>. */
	IMPLICIT(ETokenClass.KEYWORD),
	/** Keyword <code>import</code>. */
	IMPORT(ETokenClass.KEYWORD),
	/** Keyword <code>importing</code>. */
	IMPORTING(ETokenClass.KEYWORD),
	/** Keyword <code>in</code>. */
	IN(ETokenClass.KEYWORD),
	/** Keyword <code>index</code>. */
	INDEX(ETokenClass.KEYWORD),
	/** Keyword <code>inline</code>. */
	INLINE(ETokenClass.KEYWORD),
	/** Keyword <code>inout</code>. */
	INOUT(ETokenClass.KEYWORD),
	/** Keyword <code>insert</code>. */
	INSERT(ETokenClass.KEYWORD),
	/** Keyword <code>instanceof</code>. */
	INSTANCEOF(ETokenClass.KEYWORD),
	/** Keyword <code>int</code>. */
	INT(ETokenClass.KEYWORD),
	/** An integer literal. */
	INTEGER_LITERAL(ETokenClass.LITERAL),
	/** Keyword <code>interface</code>. */
	INTERFACE(ETokenClass.KEYWORD),
	/** Keyword <code>internal</code>. */
	INTERNAL(ETokenClass.KEYWORD),
	/** Keyword <code>into</code>. */
	INTO(ETokenClass.KEYWORD),
	/** Keyword <code>is</code>. */
	IS(ETokenClass.KEYWORD),
	/** Keyword <code>key</code>. */
	KEY(ETokenClass.KEYWORD),
	/** Delimiter <code>{</code>. */
	LBRACE(ETokenClass.DELIMITER),
	/** Delimiter <code>[</code>. */
	LBRACK(ETokenClass.DELIMITER),
	/** Keyword <code>let</code>. */
	LET(ETokenClass.KEYWORD),
	/** Keyword <code>like</code>. */
	LIKE(ETokenClass.KEYWORD),
	/** Keyword <code>line</code>. */
	LINE(ETokenClass.KEYWORD),
	/** Keyword <code>lock</code>. */
	LOCK(ETokenClass.KEYWORD),
	/** Keyword <code>long</code>. */
	LONG(ETokenClass.KEYWORD),
	/** Keyword <code>loop</code>. */
	LOOP(ETokenClass.KEYWORD),
	/** Keyword <code>lower</code>. */
	LOWER(ETokenClass.KEYWORD),
	/** Delimiter <code>(</code>. */
	LPAREN(ETokenClass.DELIMITER),
	/** Operator <code>&lt;&lt;</code>. */
	LSHIFT(ETokenClass.OPERATOR),
	/** Operator <code>&lt;&lt;=</code>. */
	LSHIFTEQ(ETokenClass.OPERATOR),
	/** Operator <code>&lt;</code>. */
	LT(ETokenClass.OPERATOR),
	/** Operator <code>&lt;=</code>. */
	LTEQ(ETokenClass.OPERATOR),
	/** Operator <code>/ (matrix right division)</code>. */
	MATRIX_RIGHT_DIV(ETokenClass.OPERATOR),
	/** Keyword <code>memory</code>. */
	MEMORY(ETokenClass.KEYWORD),
	/** Keyword <code>message</code>. */
	MESSAGE(ETokenClass.KEYWORD),
	/** Keyword <code>method</code>. */
	METHOD(ETokenClass.KEYWORD),
	/** Keyword <code>methods</code>. */
	METHODS(ETokenClass.KEYWORD),
	/** Operator <code>-</code>. */
	MINUS(ETokenClass.OPERATOR),
	/** Operator <code>-=</code>. */
	MINUSEQ(ETokenClass.OPERATOR),
	/** Operator <code>--</code>. */
	MINUSMINUS(ETokenClass.OPERATOR),
	/** Operator <code>%</code>. */
	MOD(ETokenClass.OPERATOR),
	/** Operator <code>%=</code>. */
	MODEQ(ETokenClass.OPERATOR),
	/** Keyword <code>modify</code>. */
	MODIFY(ETokenClass.KEYWORD),
	/** Keyword <code>module</code>. */
	MODULE(ETokenClass.KEYWORD),
	/** Operator <code>*</code>. */
	MULT(ETokenClass.OPERATOR),
	/** Operator <code>*=</code>. */
	MULTEQ(ETokenClass.OPERATOR),
	/** A triple-quoted string literal (Python), which may span lines. */
	MULTILINE_STRING_LITERAL(ETokenClass.LITERAL),
	/** Keyword <code>mutable</code>. */
	MUTABLE(ETokenClass.KEYWORD),
	/** Keyword <code>namespace</code>. */
	NAMESPACE(ETokenClass.KEYWORD),
	/** Keyword <code>native</code>. */
	NATIVE(ETokenClass.KEYWORD),
	/** Keyword <code>new</code>. */
	NEW(ETokenClass.KEYWORD),
	/** Keyword <code>noexcept</code>. */
	NOEXCEPT(ETokenClass.KEYWORD),
	/** Keyword <code>noreturn</code>. */
	NORETURN(ETokenClass.KEYWORD),
	/** Operator <code>!</code>. */
	NOT(ETokenClass.OPERATOR),
	/** Operator <code>!=</code>. */
	NOTEQ(ETokenClass.OPERATOR),
	/** Operator <code>!==</code>. */
	NOTEQEQ(ETokenClass.OPERATOR),
	/** Operator <code>??</code>. */
	NULL_COALESCING(ETokenClass.OPERATOR),
	/** Operator <code>??=</code>. */
	NULL_COALESCING_EQ(ETokenClass.OPERATOR),
	/** The null literal. */
	NULL_LITERAL(ETokenClass.LITERAL),
	/** Keyword <code>object</code>. */
	OBJECT(ETokenClass.KEYWORD),
	/** Keyword <code>of</code>. */
	OF(ETokenClass.KEYWORD),
	/** Keyword <code>on</code>. */
	ON(ETokenClass.KEYWORD),
	/** Keyword <code>operator</code>. */
	OPERATOR(ETokenClass.KEYWORD),
	/** Keyword <code>optional</code>. */
	OPTIONAL(ETokenClass.KEYWORD),
	/** Operator <code>|</code>. */
	OR(ETokenClass.OPERATOR),
	/** Keyword <code>order</code>. */
	ORDER(ETokenClass.KEYWORD),
	/** Operator <code>|=</code>. */
	OREQ(ETokenClass.OPERATOR),
	/** Operator <code>||</code>. */
	OROR(ETokenClass.OPERATOR),
	/** Operator <code>||=</code>. */
	OROREQ(ETokenClass.OPERATOR),
	/** Keyword <code>others</code>. */
	OTHERS(ETokenClass.KEYWORD),
	/** Keyword <code>otherwise</code> (MATLAB). */
	OTHERWISE(ETokenClass.KEYWORD),
	/** Keyword <code>out</code>. */
	OUT(ETokenClass.KEYWORD),
	/** Keyword <code>outer</code>. */
	OUTER(ETokenClass.KEYWORD),
	/** Keyword <code>override</code>. */
	OVERRIDE(ETokenClass.KEYWORD),
	/** Keyword <code>package</code>. */
	PACKAGE(ETokenClass.KEYWORD),
	/** Keyword <code>parameters</code>. */
	PARAMETERS(ETokenClass.KEYWORD),
	/** Keyword <code>params</code>. */
	PARAMS(ETokenClass.KEYWORD),
	/** Keyword <code>perform</code>. */
	PERFORM(ETokenClass.KEYWORD),
	/** Operator <code>+</code>. */
	PLUS(ETokenClass.OPERATOR),
	/** Operator <code>+=</code>. */
	PLUSEQ(ETokenClass.OPERATOR),
	/** Operator <code>++</code>. */
	PLUSPLUS(ETokenClass.OPERATOR),
	/** Operator <code>-&gt; (pointer member access)</code>. */
	POINTERTO(ETokenClass.OPERATOR),
	/** Operator <code>-&gt;*</code>. */
	POINTERTO_STAR(ETokenClass.OPERATOR),
	/** Keyword <code>pool</code>. */
	POOL(ETokenClass.KEYWORD),
	/** Operator <code>**</code>. */
	POWER(ETokenClass.OPERATOR),
	/** Operator <code>**=</code>. */
	POWEREQ(ETokenClass.OPERATOR),
	/** A whole pragma line such as <code>#pragma once</code>. */
	PRAGMA_DIRECTIVE(ETokenClass.SPECIAL),
	/** A whole preprocessor line such as <code>#define X 1</code>. */
	PREPROCESSOR_DIRECTIVE(ETokenClass.SPECIAL),
	/** A whole include line such as <code>#include &lt;a.h&gt;</code>. */
	PREPROCESSOR_INCLUDE(ETokenClass.SPECIAL),
	/** Keyword <code>private</code>. */
	PRIVATE(ETokenClass.KEYWORD),
	/** Keyword <code>projection</code>. */
	PROJECTION(ETokenClass.KEYWORD),
	/** Keyword <code>property</code>. */
	PROPERTY(ETokenClass.KEYWORD),
	/** Keyword <code>protected</code>. */
	PROTECTED(ETokenClass.KEYWORD),
	/** Keyword <code>protocol</code>. */
	PROTOCOL(ETokenClass.KEYWORD),
	/** Keyword <code>public</code>. */
	PUBLIC(ETokenClass.KEYWORD),
	/** Operator <code>?</code>. */
	QUESTION(ETokenClass.OPERATOR),
	/** Keyword <code>raise</code>. */
	RAISE(ETokenClass.KEYWORD),
	/** Keyword <code>raising</code>. */
	RAISING(ETokenClass.KEYWORD),
	/** Keyword <code>ranges</code>. */
	RANGES(ETokenClass.KEYWORD),
	/** Delimiter <code>}</code>. */
	RBRACE(ETokenClass.DELIMITER),
	/** Delimiter <code>]</code>. */
	RBRACK(ETokenClass.DELIMITER),
	/** Keyword <code>read</code>. */
	READ(ETokenClass.KEYWORD),
	/** Keyword <code>readonly</code>. */
	READONLY(ETokenClass.KEYWORD),
	/** Keyword <code>receiving</code>. */
	RECEIVING(ETokenClass.KEYWORD),
	/** Keyword <code>ref</code>. */
	REF(ETokenClass.KEYWORD),
	/** Keyword <code>reference</code>. */
	REFERENCE(ETokenClass.KEYWORD),
	/** A regular expression literal. */
	REGEX_LITERAL(ETokenClass.LITERAL),
	/** Keyword <code>register</code>. */
	REGISTER(ETokenClass.KEYWORD),
	/** Keyword <code>reinterpret_cast</code>. */
	REINTERPRET_CAST(ETokenClass.KEYWORD),
	/** Keyword <code>report</code>. */
	REPORT(ETokenClass.KEYWORD),
	/** Keyword <code>represents</code>. */
	REPRESENTS(ETokenClass.KEYWORD),
	/** Keyword <code>required</code>. */
	REQUIRED(ETokenClass.KEYWORD),
	/** Keyword <code>requires</code>. */
	REQUIRES(ETokenClass.KEYWORD),
	/** Keyword <code>restrict</code>. */
	RESTRICT(ETokenClass.KEYWORD),
	/** Keyword <code>retain</code>. */
	RETAIN(ETokenClass.KEYWORD),
	/** Keyword <code>return</code>. */
	RETURN(ETokenClass.KEYWORD),
	/** Keyword <code>role</code>. */
	ROLE(ETokenClass.KEYWORD),
	/** Delimiter <code>)</code>. */
	RPAREN(ETokenClass.DELIMITER),
	/** Operator <code>&gt;&gt;</code>. */
	RSHIFT(ETokenClass.OPERATOR),
	/** Operator <code>&gt;&gt;=</code>. */
	RSHIFTEQ(ETokenClass.OPERATOR),
	/** Operator <code>?.</code>. */
	SAFECALL_OPERATOR(ETokenClass.OPERATOR),
	/** Keyword <code>sbyte</code>. */
	SBYTE(ETokenClass.KEYWORD),
	/** Operator <code>:: (scope resolution)</code>. */
	SCOPE(ETokenClass.OPERATOR),
	/** Keyword <code>screen</code>. */
	SCREEN(ETokenClass.KEYWORD),
	/** Keyword <code>sealed</code>. */
	SEALED(ETokenClass.KEYWORD),
	/** Keyword <code>section</code>. */
	SECTION(ETokenClass.KEYWORD),
	/** Keyword <code>select</code>. */
	SELECT(ETokenClass.KEYWORD),
	/** Keyword <code>selection-screen</code>. */
	SELECTION_SCREEN(ETokenClass.KEYWORD),
	/** Keyword <code>selector</code>. */
	SELECTOR(ETokenClass.KEYWORD),
	/** Keyword <code>select-options</code>. */
	SELECT_OPTIONS(ETokenClass.KEYWORD),
	/** Delimiter <code>;</code>. */
	SEMICOLON(ETokenClass.DELIMITER),
	/** Keyword <code>service</code>. */
	SERVICE(ETokenClass.KEYWORD),
	/** Keyword <code>set</code>. */
	SET(ETokenClass.KEYWORD),
	/** Keyword <code>shared</code>. */
	SHARED(ETokenClass.KEYWORD),
	/** Keyword <code>short</code>. */
	SHORT(ETokenClass.KEYWORD),
	/** Keyword <code>signed</code>. */
	SIGNED(ETokenClass.KEYWORD),
	/** Keyword <code>single</code>. */
	SINGLE(ETokenClass.KEYWORD),
	/** Keyword <code>sizeof</code>. */
	SIZEOF(ETokenClass.KEYWORD),
	/** Operator <code>&lt;=&gt;</code>. */
	SPACESHIP(ETokenClass.OPERATOR),
	/** Keyword <code>specified</code>. */
	SPECIFIED(ETokenClass.KEYWORD),
	/** Keyword <code>sql</code>. */
	SQL(ETokenClass.KEYWORD),
	/** Keyword <code>stackalloc</code>. */
	STACKALLOC(ETokenClass.KEYWORD),
	/** Keyword <code>static</code>. */
	STATIC(ETokenClass.KEYWORD),
	/** Keyword <code>statics</code>. */
	STATICS(ETokenClass.KEYWORD),
	/** Keyword <code>static_assert</code>. */
	STATIC_ASSERT(ETokenClass.KEYWORD),
	/** Keyword <code>static_cast</code>. */
	STATIC_CAST(ETokenClass.KEYWORD),
	/** Keyword <code>strictfp</code>. */
	STRICTFP(ETokenClass.KEYWORD),
	/** Keyword <code>string</code>. */
	STRING(ETokenClass.KEYWORD),
	/** A string literal (including text blocks, verbatim, raw and template strings). */
	STRING_LITERAL(ETokenClass.LITERAL),
	/** Keyword <code>struct</code>. */
	STRUCT(ETokenClass.KEYWORD),
	/** Keyword <code>submit</code>. */
	SUBMIT(ETokenClass.KEYWORD),
	/** Keyword <code>subroutine</code>. */
	SUBROUTINE(ETokenClass.KEYWORD),
	/** Keyword <code>subscreen</code>. */
	SUBSCREEN(ETokenClass.KEYWORD),
	/** Keyword <code>super</code>. */
	SUPER(ETokenClass.KEYWORD),
	/** Keyword <code>switch</code>. */
	SWITCH(ETokenClass.KEYWORD),
	/** Keyword <code>synchronized</code>. */
	SYNCHRONIZED(ETokenClass.KEYWORD),
	/** Keyword <code>synthesize</code>. */
	SYNTHESIZE(ETokenClass.KEYWORD),
	/** Keyword <code>table</code>. */
	TABLE(ETokenClass.KEYWORD),
	/** Keyword <code>tables</code>. */
	TABLES(ETokenClass.KEYWORD),
	/** Keyword <code>template</code>. */
	TEMPLATE(ETokenClass.KEYWORD),
	/** Keyword <code>textpool</code>. */
	TEXTPOOL(ETokenClass.KEYWORD),
	/** Keyword <code>this</code>. */
	THIS(ETokenClass.KEYWORD),
	/** Keyword <code>thread_local</code>. */
	THREAD_LOCAL(ETokenClass.KEYWORD),
	/** Keyword <code>throw</code>. */
	THROW(ETokenClass.KEYWORD),
	/** Keyword <code>throws</code>. */
	THROWS(ETokenClass.KEYWORD),
	/** A block comment <code>/* ... *&#47;</code>. */
	TRADITIONAL_COMMENT(ETokenClass.COMMENT),
	/** Keyword <code>transaction</code>. */
	TRANSACTION(ETokenClass.KEYWORD),
	/** Keyword <code>transformation</code>. */
	TRANSFORMATION(ETokenClass.KEYWORD),
	/** Keyword <code>transient</code>. */
	TRANSIENT(ETokenClass.KEYWORD),
	/** Operator <code>'</code> or <code>.'</code> (MATLAB transposition). */
	TRANSPOSE(ETokenClass.OPERATOR),
	/** Keyword <code>transporting</code>. */
	TRANSPORTING(ETokenClass.KEYWORD),
	/** Keyword <code>true</code>. */
	TRUE(ETokenClass.KEYWORD),
	/** Keyword <code>try</code>. */
	TRY(ETokenClass.KEYWORD),
	/** Keyword <code>type</code>. */
	TYPE(ETokenClass.KEYWORD),
	/** Keyword <code>typeas</code>. */
	TYPEAS(ETokenClass.KEYWORD),
	/** Keyword <code>typedef</code>. */
	TYPEDEF(ETokenClass.KEYWORD),
	/** Keyword <code>typeid</code>. */
	TYPEID(ETokenClass.KEYWORD),
	/** Keyword <code>typeis</code>. */
	TYPEIS(ETokenClass.KEYWORD),
	/** Keyword <code>typename</code>. */
	TYPENAME(ETokenClass.KEYWORD),
	/** Keyword <code>typeof</code>. */
	TYPEOF(ETokenClass.KEYWORD),
	/** Keyword <code>types</code>. */
	TYPES(ETokenClass.KEYWORD),
	/** Keyword <code>uint</code>. */
	UINT(ETokenClass.KEYWORD),
	/** Keyword <code>ulong</code>. */
	ULONG(ETokenClass.KEYWORD),
	/** Keyword <code>unchecked</code>. */
	UNCHECKED(ETokenClass.KEYWORD),
	/** Keyword <code>union</code>. */
	UNION(ETokenClass.KEYWORD),
	/** Keyword <code>unsafe</code>. */
	UNSAFE(ETokenClass.KEYWORD),
	/** Keyword <code>unsigned</code>. */
	UNSIGNED(ETokenClass.KEYWORD),
	/** Keyword <code>update</code>. */
	UPDATE(ETokenClass.KEYWORD),
	/** Operator <code>&gt;&gt;&gt;</code>. */
	URSHIFT(ETokenClass.OPERATOR),
	/** Operator <code>&gt;&gt;&gt;=</code>. */
	URSHIFTEQ(ETokenClass.OPERATOR),
	/** Keyword <code>uses</code>. */
	USES(ETokenClass.KEYWORD),
	/** Keyword <code>ushort</code>. */
	USHORT(ETokenClass.KEYWORD),
	/** Keyword <code>using</code>. */
	USING(ETokenClass.KEYWORD),
	/** Keyword <code>val</code>. */
	VAL(ETokenClass.KEYWORD),
	/** Keyword <code>value</code>. */
	VALUE(ETokenClass.KEYWORD),
	/** Keyword <code>var</code>. */
	VAR(ETokenClass.KEYWORD),
	/** Keyword <code>view</code>. */
	VIEW(ETokenClass.KEYWORD),
	/** Keyword <code>virtual</code>. */
	VIRTUAL(ETokenClass.KEYWORD),
	/** Keyword <code>void</code>. */
	VOID(ETokenClass.KEYWORD),
	/** Keyword <code>volatile</code>. */
	VOLATILE(ETokenClass.KEYWORD),
	/** Keyword <code>wchar_t</code>. */
	WCHAR_T(ETokenClass.KEYWORD),
	/** Keyword <code>when</code>. */
	WHEN(ETokenClass.KEYWORD),
	/** Keyword <code>where</code>. */
	WHERE(ETokenClass.KEYWORD),
	/** Keyword <code>while</code>. */
	WHILE(ETokenClass.KEYWORD),
	/** Keyword <code>with</code>. */
	WITH(ETokenClass.KEYWORD),
	/** Keyword <code>write</code>. */
	WRITE(ETokenClass.KEYWORD),
	/** Operator <code>^</code>. */
	XOR(ETokenClass.OPERATOR),
	/** Operator <code>^=</code>. */
	XOREQ(ETokenClass.OPERATOR),
	/** Keyword <code>yield</code>. */
	YIELD(ETokenClass.KEYWORD);

	/** The class of the tokens of this type. */
	private final ETokenClass tokenClass;

	/** Constructor. */
	ETokenType(ETokenClass tokenClass) {
		this.tokenClass = tokenClass;
	}

	/** Returns the class of the tokens of this type. */
	public ETokenClass getTokenClass() {
		return tokenClass;
	}

	/** Returns whether this type is a keyword. */
	public boolean isKeyword() {
		return tokenClass == ETokenClass.KEYWORD;
	}

	/** Returns whether this type is the identifier type. */
	public boolean isIdentifier() {
		return tokenClass == ETokenClass.IDENTIFIER;
	}

	/** Returns whether this type is an operator. */
	public boolean isOperator() {
		return tokenClass == ETokenClass.OPERATOR;
	}

	/** Returns whether this type is a literal. */
	public boolean isLiteral() {
		return tokenClass == ETokenClass.LITERAL;
	}

	/** The broad classes of token types. */
	public enum ETokenClass {

		/** Comments. */
		COMMENT,

		/** Brackets and separators such as <code>(</code>, <code>;</code> or <code>.</code>. */
		DELIMITER,

		/** Characters that start no token of the language. */
		ERROR,

		/** Identifiers. */
		IDENTIFIER,

		/** Keywords. */
		KEYWORD,

		/** Literals of all kinds. */
		LITERAL,

		/** Operators. */
		OPERATOR,

		/** Whole lines with a special meaning, such as preprocessor directives. */
		SPECIAL,

		/** Significant whitespace such as line ends. */
		WHITESPACE
	}
}
