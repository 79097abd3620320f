package eu.galriro.check.framework.util;

import static org.assertj.core.api.Assertions.assertThat;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserTestBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests the {@link PythonLanguageFeatureParser}. */
class PythonLanguageFeatureParserTest extends ShallowParserTestBase {

	/**
	 * Declared variables are parameters (not defaults or annotations), top-level assignment and
	 * loop targets and names after <code>as</code>, but not attributes, elements or keyword
	 * arguments.
	 */
	@Test
	void findsDeclaredVariables() {
		List<ShallowEntity> entities = ShallowEntityTraversalUtils.listAllEntities(parse("""
				def f(self, list=None, *args, x: Dict[str, int], **kw):
				    a, b = c = g(d=1)
				    self.e = 1
				    h[i] = 2
				    for j, k in l:
				        with open(m) as n:
				            print(o=p)
				""", ELanguage.PYTHON, false));
		assertThat(entities).extracting(entity -> declaredNames(entity)).containsExactly(
				"[self, list, args, x, kw]", "[a, b, c]", "[]", "[]", "[j, k]", "[n]", "[]");
	}

	/** Returns the texts of the names the entity declares. */
	private static String declaredNames(ShallowEntity entity) {
		return new PythonLanguageFeatureParser().getDeclaredVariableNames(entity).stream().map(IToken::getText)
				.toList().toString();
	}

	/** {@inheritDoc} */
	@Override
	protected ELanguage getLanguage() {
		return ELanguage.PYTHON;
	}
}
