/*
 * Runs Gosu source snippets through the shallow parser and compares a text dump of the resulting
 * entities with an expected string. Each dump line has the form "KIND: subtype: name (lines
 * start-end)", and every nesting level adds two spaces of indentation. Most tests hand the source
 * and the expected dump to the base-class helpers. assertFragmentParsedTo takes a snippet that
 * need not be a whole file, while assertTopLevelParsedTo takes file-level code. The lambda test
 * instead calls parse directly with getLanguage() so that it can also check the text of each
 * entity.
 */
package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.assertj.core.api.Assertions;
import org.solmerio.lib.commons.string.StringUtils;
import org.junit.Test;

/** Tests for the Gosu parser. */
public class GosuShallowParserTest extends ShallowParserTestBase {

	/** Simple test */
	@Test
	public void testMethodFragments() {
		// The function is accepted without an enclosing class and is named by the identifier after
		// `function`. The call in its body becomes a child statement named by its first token.
		assertFragmentParsedTo(
				"function printNames( prefix : String ) { dosomething() }",
				"METHOD: function: printNames (lines 1-1)\n" + "  STATEMENT: simple statement: dosomething (lines 1-1)\n");
	}

	/** Simple test for a top-level construct. */
	@Test
	public void testTopLevel() {
		String program = " package example\n" +
				" uses java.util.List\n" +
				" class SampleClass {\n" +
				"   var _names : List<String> // a private class var\n" +
				" \t// A public constructor\n" +
				" \tconstruct( names : List<String> ) {\n" +
				" \t\t_names = names\n" +
				" \t}\n" +
				"   // A public function\n" +
				" \tfunction printNames( prefix : String ) {\n" +
				" \t\tfor( n in _names ) {\n" +
				" \t\t\tprint( prefix + n )\n" +
				" \t\t}\n" +
				"   }\n" +
				" \t// A public property getter, making 'Names' a read-only property\n" +
				" \tproperty get Names() : List<String> {\n" +
				" \t\treturn _names\n" +
				" \t}\n" +
				"}";

		// The `construct` block becomes a constructor named "construct". The property getter is
		// named "get", not "Names". The for loop has a null name. Simple statements are named by
		// their first token, for example `_names`, `return` and `print`.
		String expected = "META: package: example (lines 1-1)\n" +
				"META: uses: java.util.List (lines 2-2)\n" +
				"TYPE: class: SampleClass (lines 3-19)\n" +
				"  ATTRIBUTE: global variable: _names (lines 4-4)\n" +
				"  METHOD: constructor: construct (lines 6-8)\n" +
				"    STATEMENT: simple statement: _names (lines 7-7)\n" +
				"  METHOD: function: printNames (lines 10-14)\n" +
				"    STATEMENT: for: null (lines 11-13)\n" +
				"      STATEMENT: simple statement: print (lines 12-12)\n" +
				"  METHOD: property: get (lines 16-18)\n" +
				"    STATEMENT: simple statement: return (lines 17-17)\n";
		// In top-level mode `package` and `uses` are accepted as META entries that stand outside
		// any type.
		assertTopLevelParsedTo(program, expected);
	}

	/** Simple test for top-level statements in Gosu. */
	@Test
	public void testTopLevelStatements() {
		// The Java escape yields the Gosu text `print( "\ -> something" )`, so the lambda syntax
		// sits inside a string literal. The expected dump below therefore contains no lambda
		// entity.
		String program = " package example\n" +
				" print( \"\\ -> something\" )\n";

		String expected = "META: package: example (lines 1-1)\n" +
				"STATEMENT: simple statement: print (lines 2-2)\n";
		assertTopLevelParsedTo(program, expected);
	}

	/** Simple test for statement fragments in Gosu. */
	@Test
	public void testStatementFragments() {
		// Statements here end with semicolons and the bodies have no braces. The if must still
		// nest under the for, and println must nest under the if.
		assertFragmentParsedTo(
				"for (a=5;a<3;++a) if (my_var) println();",
				"STATEMENT: for: null (lines 1-1)\n" +
				"  STATEMENT: if: null (lines 1-1)\n" +
				"    STATEMENT: simple statement: println (lines 1-1)\n");
	}

	/** Test for if/else statement */
	@Test
	public void testElseIf() {
		// An `else if` appears as a sibling of the preceding if at the same depth, not as a child
		// of it.
		assertTopLevelParsedTo("if(a) b (); else if (c) d();",
			"STATEMENT: if: null (lines 1-1)\n" +
			"  STATEMENT: simple statement: b (lines 1-1)\n" +
			"STATEMENT: else if: null (lines 1-1)\n" +
			"  STATEMENT: simple statement: d (lines 1-1)\n");
	}

	/** Test for nested if statements */
	@Test
	public void testIfNesting() {
		// Both sources below must give this same tree. The inner else is a child of the outer if,
		// next to the inner if, and the outer else is at top level.
		String expected = "STATEMENT: if: null (lines 1-1)\n" +
				"  STATEMENT: if: null (lines 1-1)\n" +
				"    STATEMENT: simple statement: c (lines 1-1)\n" +
				"  STATEMENT: else: null (lines 1-1)\n" +
				"    STATEMENT: simple statement: d (lines 1-1)\n" +
				"STATEMENT: else: null (lines 1-1)\n" +
				"  STATEMENT: simple statement: e (lines 1-1)\n";
		assertTopLevelParsedTo("if (a) { if (b) { c(); } else { d(); } } else { e(); }", expected);
		// This is the brace-less form of the previous line. The first `else` must attach to the
		// inner if and the second to the outer if, matching the braced result.
		assertTopLevelParsedTo("if (a)  if (b)  c();  else d(); else e();", expected);
	}

	/** Simple test for a Gosu lambda method. */
	@Test
	public void testLambda() {
		// `\\` in the Java literal is a single backslash, so the Gosu lambda reads `\ a -> a.Name
		// == arg`.
		String code = "myList.firstWhere( \\ a -> a.Name == arg ).asString()\n";

		String expected = "STATEMENT: simple statement: myList (lines 1-1)\n" +
				"  METHOD: lambda: null (lines 1-1)\n" +
				"    STATEMENT: simple statement: a (lines 1-1)\n";
		// The code is parsed directly instead of through a helper, so the entity list stays
		// available for the text check below.
		List<ShallowEntity> entities = parse(code, getLanguage(), false);
		Assertions.assertThat(normalizeParseResult(entities)).isEqualTo(
				StringUtils.normalizeLineBreaks(expected));
		// Splits the first entity's text around its child. It expects "myList.firstWhere(" before
		// the child and ").asString()" after it. Inside, the lambda has "\ a -> " before its body
		// statement "a.Name == arg" and a single space after that body, taken from the space
		// before the closing parenthesis.
		ShallowEntityTextAsserter.pre("myList.firstWhere(")
				.children(ShallowEntityTextAsserter.pre("\\ a -> ").children("a.Name == arg")
						.post(" ")).post(").asString()").assertMatch(entities.get(0));
	}

	/** Challenging test for function declarations containing return statements */
	@Test
	public void testFunctionWithReturn() {
		// The return type is followed directly by `{` with no space. The `return` line inside must
		// still become a statement of the function and not end the declaration.
		String program = "class SampleClass {\n" +
				"   function print(arg : String) : String{\n" +
				"\t   return \"something\"\n" +
				"\t}\n" +
				"}";

		String expected = "TYPE: class: SampleClass (lines 1-5)\n" +
				"  METHOD: function: print (lines 2-4)\n" +
				"    STATEMENT: simple statement: return (lines 3-3)\n";
		assertTopLevelParsedTo(program, expected);
	}

	/** Challenging test for lambda methods within declarations. */
	@Test
	public void testLambdaInFunction() {
		String program = "class SampleClass {\n" +
				"    function print(arg : String) : String{\n" +
				"       return myList.firstWhere(\n" +
				"            \\ a -> a.Name == arg \n" +
				"       ).asString()\n" +
				"\t}}";

		String expected = "TYPE: class: SampleClass (lines 1-6)\n" +
				"  METHOD: function: print (lines 2-6)\n" +
				"    STATEMENT: simple statement: return (lines 3-5)\n" +
				"      METHOD: lambda: null (lines 4-4)\n" +
				"        STATEMENT: simple statement: a (lines 4-4)\n";
		assertTopLevelParsedTo(program, expected);
	}

	@Test
	public void testLoops() {
		String program = " var list = { \"one\", \"two\", \"three\" } // Creates a java.lang.List<String>\n" +
				" for ( num in list ) {\n" +
				"   print( num )\n" +
				" }\n" +
				"//You can also get access to the zero-based index of the loop by including an index variable:\n" +
				"\n" +
				" var list = { \"one\", \"two\", \"three\" }\n" +
				" for ( num in list index i ) {\n" +
				"   print ( \"${i} : ${num}\" ) // i is an int, and num is still of type String\n" +
				" }\n" +
				"//And, if you need access to the iterator for the loop (assuming you are looping over an Iterable) you can use the iterator keyword:\n" +
				" var list = { \"one\", \"two\", \"three\" }\n" +
				" for ( num in list iterator iter ) {\n" +
				"   iter.remove()\n" +
				" }\n" +
				" print(list)\n" +
				"//Here are a few examples making use of the Gosu range operator, ..\n" +
				" for ( i in 0..5 ) {   // Range from 0 through 5\n" +
				"   print ( i ) // Prints 0-5\n" +
				" }\n" +
				" print(\"---\")\n" +
				" // Range from 0 up to 5\n" +
				" for ( i in 0..|5 ) {\n" +
				"   print ( i ) // Prints 0-4\n" +
				" }\n" +
				" print(\"---\")\n" +
				" // Range from 1 up to 5\n" +
				" for ( i in 0|..|5 ) {\n" +
				"   print ( i ) // Prints 1-4\n" +
				" }";

		// A top-level `var` becomes a local variable. The iterator loop body is named "iter" by
		// its first token, and the range loops keep a null name like every other for.
		String expected =
				"STATEMENT: local variable: list (lines 1-1)\n" +
				"STATEMENT: for: null (lines 2-4)\n" +
				"  STATEMENT: simple statement: print (lines 3-3)\n" +
				"STATEMENT: local variable: list (lines 7-7)\n" +
				"STATEMENT: for: null (lines 8-10)\n" +
				"  STATEMENT: simple statement: print (lines 9-9)\n" +
				"STATEMENT: local variable: list (lines 12-12)\n" +
				"STATEMENT: for: null (lines 13-15)\n" +
				"  STATEMENT: simple statement: iter (lines 14-14)\n" +
				"STATEMENT: simple statement: print (lines 16-16)\n" +
				"STATEMENT: for: null (lines 18-20)\n" +
				"  STATEMENT: simple statement: print (lines 19-19)\n" +
				"STATEMENT: simple statement: print (lines 21-21)\n" +
				"STATEMENT: for: null (lines 23-25)\n" +
				"  STATEMENT: simple statement: print (lines 24-24)\n" +
				"STATEMENT: simple statement: print (lines 26-26)\n" +
				"STATEMENT: for: null (lines 28-30)\n" +
				"  STATEMENT: simple statement: print (lines 29-29)\n";
		assertTopLevelParsedTo(program, expected);
	}

	@Test
	public void testReadonlyProperty() {
		// A `public` modifier precedes the class, and `as readonly Bar` sits between the field
		// name and its initializer.
		String program = "public class Foo {\n" +
				"  var _bar as readonly Bar = \"bar\" \n" +
				"}";
		String expected =
				"TYPE: class: Foo (lines 1-3)\n" +
				"  ATTRIBUTE: global variable: _bar (lines 2-2)\n";
		assertTopLevelParsedTo(program, expected);
	}

	@Test
	public void testNullSafeMethodInvocation() {
		// Uses the null-safe call `?.` inside an if condition and the `?:` operator in an
		// initializer. Neither may split or merge the surrounding statements.
		String program =
				"  var aList = getAListOfStrings()\n" +
				"  if ( aList?.get(0)?.isEmpty() ) {\n" +
				"    print(\"The first string is empty\")\n" +
				"  }\n" +
				"  var myString = getAPossiblyNullString() ?: \"default\"\n" +
				"  print(\"The first string is empty\")\n"
				;
		String expected =
				"STATEMENT: local variable: aList (lines 1-1)\n" +
				"STATEMENT: if: null (lines 2-4)\n" +
				"  STATEMENT: simple statement: print (lines 3-3)\n" +
				"STATEMENT: local variable: myString (lines 5-5)\n" +
				"STATEMENT: simple statement: print (lines 6-6)\n";
		assertTopLevelParsedTo(program, expected);
	}

	@Test
	public void testLambdaWithoutArgument() {
		String program = "class SampleClass {\n" +
				"    override function someFunction() :\n" +
				"        functionResultType {\n" +
				"       _logger.trace(\\ -> \"message \" + number) \n" +
				"      if (number > 10 and number < 20)\n" +
				"          return null\n\t }}";
		String expected =
				"TYPE: class: SampleClass (lines 1-7)\n" +
				"  METHOD: function: someFunction (lines 2-7)\n" +
				"    STATEMENT: simple statement: _logger (lines 4-4)\n" +
				"      METHOD: lambda: null (lines 4-4)\n" +
				"        STATEMENT: simple statement: \"message \" (lines 4-4)\n" +
				"    STATEMENT: if: null (lines 5-6)\n" +
				"      STATEMENT: simple statement: return (lines 6-6)\n";
		assertTopLevelParsedTo(program, expected);
	}


	/**
	 * Tests that "and" in a lambda body spanning several lines is parsed as part of the lambda.
	 */
	@Test
	public void testAndInLambda() {
		String program =
				"\tclass SomeClass {\n" +
				"\t\toverride public function someMethod(param : ParamType) {\n" +
				"\t\t\tvar plannedInstalledItems = items.where(\\ item ->\n" +
				"\t\t\t\titem.Planned\n" +
				"\t\t\t\tand item.Installed)\n" +
				"\t\t}\n" +
				"\t}";
		String expected =
				"TYPE: class: SomeClass (lines 1-7)\n" +
				"  METHOD: function: someMethod (lines 2-6)\n" +
				"    STATEMENT: local variable: plannedInstalledItems (lines 3-5)\n" +
				"      METHOD: lambda: null (lines 3-5)\n" +
				"        STATEMENT: simple statement: item (lines 4-5)\n";
		assertTopLevelParsedTo(program, expected);
	}

	/**
	 * Tests that a lambda body which begins with an opening parenthesis can be parsed.
	 */
	@Test
	public void testLambdaBodyStartingWithParenthesis() {
		// The lambda body starts with `(`, and that parenthesis becomes the body statement's name.
		String program = "removeWhere( \\ elt -> (elt.Value == elt.OrigValue) and not(elt.Value))\n";
		String expected =
				"STATEMENT: simple statement: removeWhere (lines 1-1)\n" +
				"  METHOD: lambda: null (lines 1-1)\n" +
				"    STATEMENT: simple statement: ( (lines 1-1)\n";
		assertTopLevelParsedTo(program, expected);
	}

	/**
	 * Tests that the 'delegate' keyword can be entered in a class declaration.
	 */
	@Test
	public void testDelegateDeclaration() {
		// Includes a `delegate ... represents` line and a property getter without parentheses
		// (`get Impl : Runnable`).
		String program = "uses java.lang.Runnable\n" +
				" class MyRunnable implements Runnable {\n" +
				"   //A delegate, exposed as the Impl property\n" +
				"   delegate _runnable represents Runnable\n" +
				"   property get Impl : Runnable {\n" +
				"     return _runnable\n" +
				"   }\n" +
				"   property set Impl( r : Runnable ) {\n" +
				"     _runnable = r\n" +
				"   }\n" +
				" }";
		// The delegate line becomes a simple statement named "delegate", not an attribute. The
		// getter and setter are named "get" and "set".
		String expected =
				"META: uses: java.lang.Runnable (lines 1-1)\n" +
				"TYPE: class: MyRunnable (lines 2-11)\n" +
				"  STATEMENT: simple statement: delegate (lines 4-4)\n" +
				"  METHOD: property: get (lines 5-7)\n" +
				"    STATEMENT: simple statement: return (lines 6-6)\n" +
				"  METHOD: property: set (lines 8-10)\n" +
				"    STATEMENT: simple statement: _runnable (lines 9-9)\n";
		assertTopLevelParsedTo(program, expected);
	}

	@Test
	public void testSemicolon() {
		String program =
				"uses java.lang.Runnable;\n" +
				"var test = \"true\";\n" +
				" class MyRunnable implements Runnable {\n" +
				"   property set Impl( r : Runnable ) {\n" +
				"     _runnable = r\n" +
				";   };\n" +
				" };";
		String expected =
				"META: uses: java.lang.Runnable (lines 1-1)\n" +
				"STATEMENT: local variable: test (lines 2-2)\n" +
				"TYPE: class: MyRunnable (lines 3-7)\n" +
				"  METHOD: property: set (lines 4-6)\n" +
				"    STATEMENT: simple statement: _runnable (lines 5-6)\n" +
				"  STATEMENT: empty statement: null (lines 6-6)\n" +
				"STATEMENT: empty statement: null (lines 7-7)\n";
		assertTopLevelParsedTo(program, expected);
	}

    /** Tests that a function call with more than one parameter can be parsed. */
    @Test
    public void testFunctionCallWithTwoParameters() {
        // The comma between the two arguments must not split the call into separate statements.
        String program = "  foo(input1, input2)";

        String expected = "STATEMENT: simple statement: foo (lines 1-1)\n";
        assertTopLevelParsedTo(program, expected);
    }

    /** Tests that a lambda as the first parameter of a function call can be parsed. */
    @Test
    public void testLambdaAsFirstParameter() {
        String program = "  foo(\\ input -> output,\n  secondParameter)";

        String expected = "STATEMENT: simple statement: foo (lines 1-2)\n"
                + "  METHOD: lambda: null (lines 1-1)\n"
                + "    STATEMENT: simple statement: output (lines 1-1)\n";
        assertTopLevelParsedTo(program, expected);
    }

	/** Tests that a nested lambda (lambda inside a lambda) can be parsed. */
	@Test
	public void testNestedLambda() {
		// The braced lambda contains a local variable whose initializer holds a second braced
		// lambda.
		String program = "  foo(\\ input -> {\n" +
				"\tvar transfers = infos.map(\\ info -> {\n" +
				"\t\treturn info\n" +
				"\t  })\n" +
				"\treturn transfers\n" +
				"  })";

		// The inner lambda nests under the `transfers` variable. The outer lambda's final `return`
		// is its sibling at the outer lambda's depth.
		String expected = "STATEMENT: simple statement: foo (lines 1-6)\n"
				+ "  METHOD: lambda: null (lines 1-6)\n"
				+ "    STATEMENT: local variable: transfers (lines 2-4)\n"
				+ "      METHOD: lambda: null (lines 2-4)\n"
				+ "        STATEMENT: simple statement: return (lines 3-3)\n"
				+ "    STATEMENT: simple statement: return (lines 5-5)\n";
		assertTopLevelParsedTo(program, expected);
	}

	/** Tests that multi-line local variable declarations in lambdas can be parsed correctly. */
	@Test
	public void testLocalVarWithModifier() {
		String program = "  foo(\\ input -> {\n" +
				"\tprivate \n" +
				"     var \n" +
				"     transfers\n" +
				"\treturn transfers\n" +
				"  })";

		String expected = "STATEMENT: simple statement: foo (lines 1-6)\n"
				+ "  METHOD: lambda: null (lines 1-6)\n"
				+ "    STATEMENT: local variable: transfers (lines 2-4)\n"
				+ "    STATEMENT: simple statement: return (lines 5-5)\n";
		assertTopLevelParsedTo(program, expected);
	}


	/**
	 * Tests that a lambda can be parsed correctly when a statement with a function call precedes it on the same line as
	 * the start of the enclosing call.
	 */
	@Test
	public void testLambdaWithFunctionCallInSameLine() {
		String program = "class MyClass {\n" +
				"  override function canConvert(from : someType, to : someType) : boolean {\n"
				+ "    var conversion = Pair.make(from, to)"
				+ "    return allConversions().hasMatch(\n"
				+ "      \\ region -> findConversions(region).contains(conversion)\n    )\n"
				+ "  }\n}";

		String expected = "TYPE: class: MyClass (lines 1-7)\n"
				+ "  METHOD: function: canConvert (lines 2-6)\n"
				+ "    STATEMENT: local variable: conversion (lines 3-3)\n"
				+ "    STATEMENT: simple statement: return (lines 3-5)\n"
				+ "      METHOD: lambda: null (lines 4-4)\n"
				+ "        STATEMENT: simple statement: findConversions (lines 4-4)\n";
		assertTopLevelParsedTo(program, expected);
	}

	/**
	 * Tests that an inner interface and a variable initialized with a lambda in an 'internal' class can be parsed.
	 */
	@Test
	public void testInterfaceAndVar() {
		// Combines an `internal` class, a generic inner interface with a body-less function, and a
		// `private final var` initialized with a two-parameter braced lambda.
		String program = "\t\tinternal class FinderImpl implements Finder {\n"
				+ "\t\t  interface innerInterface<F, T> {\n"
				+ "\t\t    function doSomething(param : F) : T\n"
				+ "\t\t  }\n"
				+ "\t\t  private final var TRANS : QueryP = \\ current, trans -> {\n"
				+ "\t\t    var period = sameTerm(current).compare(\"State\", Equals, A.BC)\n"
				+ "\t\t    return trans(period, transType)\n"
				+ "\t\t  }\n"
				+ "\t\t}";

		String expected = "TYPE: class: FinderImpl (lines 1-9)\n"
				+ "  TYPE: interface: innerInterface (lines 2-4)\n"
				+ "    METHOD: function: doSomething (lines 3-3)\n"
				+ "  ATTRIBUTE: global variable: TRANS (lines 5-8)\n"
				+ "    METHOD: lambda: null (lines 5-8)\n"
				+ "      STATEMENT: local variable: period (lines 6-6)\n"
				+ "      STATEMENT: simple statement: return (lines 7-7)\n";
		assertTopLevelParsedTo(program, expected);
	}

	/**
	 * Tests that a body-less property in an inner class followed by a function in the outer class can be parsed.
	 */
	@Test
	public void testPropertyInInnerClassFollowedByFunction() {
		String program = "\t\tclass engine extends AbstractEngine {\n"
				+ "\t\t\t  static abstract class innerClass {\n"
				+ "\t\t\t    abstract property get myProperty() : BigDecimal\n"
				+ "\t\t\t  }\n"
				+ "\t\t\t  private function foo() : BigDecimal {\n"
				+ "\t\t\t  }\n"
				+ "\t\t}";

		// The abstract getter has no children. `foo` has an empty body and therefore no child
		// statements either.
		String expected = "TYPE: class: engine (lines 1-7)\n"
				+ "  TYPE: class: innerClass (lines 2-4)\n"
				+ "    METHOD: property: get (lines 3-3)\n"
				+ "  METHOD: function: foo (lines 5-6)\n";
		assertTopLevelParsedTo(program, expected);
	}

	/** {@inheritDoc} */
	@Override
	protected ELanguage getLanguage() {
		// The same value is passed to parse in the lambda test, so that test parses its code as
		// Gosu.
		return ELanguage.GOSU;
	}
}
