package eu.galriro.check.framework.statements;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.IShallowParser;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.test.CCSMTestCaseBase;

/** Base class for tests of {@link IVariableDefinitionParser}. */
public abstract class VariableDefinitionParserTestBase extends
		CCSMTestCaseBase {

	/** The {@link IVariableDefinitionParser} under test. */
	private IVariableDefinitionParser parser;

	/** The language that is used in this test. */
	private ELanguage language;

	/** Creates this test for the given language. */
	public VariableDefinitionParserTestBase(ELanguage language)
			throws CheckException {
		// The parser is looked up once per test instance, so every assertion in a subclass uses
		// the same language.
		this.language = language;
		this.parser = StatementParserFactory
				.getVariableDefinitionParser(language);
	}

	/**
	 * Asserts that extracting variable definitions from the code yields exactly
	 * the given variable names in the given order.
	 */
	protected void assertDefinitions(String code, String... expectedVariables)
			throws ShallowParserException {

		IShallowParser shallowParser = ShallowParserFactory
				.createParser(language);

		List<ShallowEntity> rootEntities = shallowParser.parseFragment(ScannerUtils
				.getTokens(code, language));
		// All entities of the tree are visited, not just the roots, so definitions nested inside
		// blocks or bodies are found too.
		List<ShallowEntity> entities = ShallowEntityTraversalUtils
				.listAllEntities(rootEntities);
		List<String> actualVariables = new ArrayList<>();

		// Names are collected in traversal order, and the assertion below depends on that order.
		for (ShallowEntity entity : entities) {
			List<VariableDefinition> definitions = parser
					.parseVariableDefinitions(entity);
			for (VariableDefinition definition : definitions) {
				actualVariables.add(definition.getName());
			}
		}

		// The comparison checks order and counts duplicates; with no expected names, no definition
		// may be found at all.
		assertEquals(Arrays.asList(expectedVariables), actualVariables);
	}

}
