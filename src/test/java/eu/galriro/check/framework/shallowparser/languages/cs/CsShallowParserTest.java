package eu.galriro.check.framework.shallowparser.languages.cs;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserTestBase;

import org.junit.jupiter.api.Test;

/** Tests the {@link CsShallowParser}. */
class CsShallowParserTest extends ShallowParserTestBase {

	/**
	 * Parses using and alias directives, a namespace with an attribute, and a class with a field, an expression
	 * bodied property, a property with accessors and initializer, an indexer, an explicitly implemented generic
	 * method with constraints, a constructor calling base and an operator; the method holds a local variable of
	 * a generic array type, a local function, a foreach with a lambda, a using, a preprocessor directive, a
	 * try with a filtered catch, a goto and a switch expression whose arms start no lambdas; a case label holds a
	 * property pattern in braces.
	 */
	@Test
	void parsesTypesMembersAndStatements() {
		assertTopLevelParsedTo("""
				using static System.Math;
				using L = System.Collections.Generic.List<int>;
				namespace A.B {
				  [Serializable]
				  public partial class C<T> : Base, IFoo where T : new() {
				    private int a = 1, b;
				    public int Count => a;
				    public string Name { get; private set; } = "n";
				    public int this[int i] { get { return i; } }
				    IList<T> IFoo.Get<U>(out int x) where U : class { x = 0; return null; }
				    public C() : base(1) { }
				    public static C operator +(C l, C r) => l;
				    void Run() {
				      Dictionary<string, int[]>[] maps = null;
				      int Twice(int y) => y * 2;
				      foreach (var m in maps.Where(x => x != null)) { }
				      using (var s = Open()) Use(s);
				      #region inner
				      try { } catch (IOException e) when (e != null) { }
				      goto end;
				      end: return x switch { 1 => 2, _ => 3 };
				    }
				    void Match(object o) { switch (o) { case Point { X: 0 } p: break; } }
				  }
				}""", """
				META: using: System.Math (lines 1-1)
				META: using alias: L (lines 2-2)
				TYPE: namespace: A.B (lines 3-25)
				  META: attribute: Serializable (lines 4-4)
				  TYPE: class: C (lines 5-24)
				    ATTRIBUTE: attribute: a (lines 6-6)
				    ATTRIBUTE: property: Count (lines 7-7)
				      STATEMENT: simple statement: a (lines 7-7)
				    ATTRIBUTE: property: Name (lines 8-8)
				      METHOD: accessor: get (lines 8-8)
				      METHOD: accessor: set (lines 8-8)
				    ATTRIBUTE: indexer: this (lines 9-9)
				      METHOD: accessor: get (lines 9-9)
				        STATEMENT: simple statement: return (lines 9-9)
				    METHOD: method: Get (lines 10-10)
				      STATEMENT: simple statement: x (lines 10-10)
				      STATEMENT: simple statement: return (lines 10-10)
				    METHOD: constructor: C (lines 11-11)
				    METHOD: operator: operator (lines 12-12)
				      STATEMENT: simple statement: l (lines 12-12)
				    METHOD: method: Run (lines 13-22)
				      STATEMENT: local variable: maps (lines 14-14)
				      METHOD: local function: Twice (lines 15-15)
				        STATEMENT: simple statement: y (lines 15-15)
				      STATEMENT: foreach: null (lines 16-16)
				        METHOD: lambda expression: null (lines 16-16)
				          STATEMENT: simple statement: x (lines 16-16)
				      STATEMENT: using: null (lines 17-17)
				        STATEMENT: simple statement: Use (lines 17-17)
				      STATEMENT: try: null (lines 19-19)
				      STATEMENT: catch: null (lines 19-19)
				      STATEMENT: simple statement: goto (lines 20-20)
				      STATEMENT: simple statement: return (lines 21-21)
				    METHOD: method: Match (lines 23-23)
				      STATEMENT: switch: null (lines 23-23)
				        STATEMENT: case: Point{X:0}p (lines 23-23)
				        STATEMENT: simple statement: break (lines 23-23)
				""");
	}

	/**
	 * Parses top-level statements (a call, a using declaration, an if and a local function) after a using
	 * directive, and a class after them.
	 */
	@Test
	void parsesTopLevelStatements() {
		assertTopLevelParsedTo("""
				using System;
				Console.WriteLine("a");
				using var log = Open();
				if (args.Length > 0) Run(args);
				static (int, int) Pair(int a) => (a, a);
				class C { }""", """
				META: using: System (lines 1-1)
				STATEMENT: simple statement: Console (lines 2-2)
				STATEMENT: local variable: log (lines 3-3)
				STATEMENT: if: null (lines 4-4)
				  STATEMENT: simple statement: Run (lines 4-4)
				METHOD: local function: Pair (lines 5-5)
				  STATEMENT: simple statement: ( (lines 5-5)
				TYPE: class: C (lines 6-6)
				""");
	}

	/** {@inheritDoc} */
	@Override
	protected ELanguage getLanguage() {
		return ELanguage.CS;
	}
}
