package eu.galriro.check.framework.typetracker;

import static org.assertj.core.api.Assertions.assertThat;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.TokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests the scopes of the Java type tracking, as the check context provides it. */
class TypeTrackerTest {

	/**
	 * At a statement, the fields, the method's parameters and the earlier locals of enclosing blocks are
	 * visible, inner ones hiding outer ones; locals of earlier blocks and later statements are not.
	 */
	@Test
	void visibleVariablesFollowTheScopes() throws Exception {
		TokenElementContext file = new TokenElementContext("A.java", ELanguage.JAVA, """
				class A {
					private String name;
					private int count;
					void run(long count) {
						List<String> before = null;
						for (int i = 0; i < 3; i++) {
							int inLoop = i;
						}
						use(name);
						int after = 1;
					}
				}
				""");
		List<ShallowEntity> entities = file.getAbstractSyntaxTree(ECodeViewOption.FILTERED);
		ShallowEntity use = ShallowEntityTraversalUtils.selectEntities(entities, entity -> "use".equals(entity.getName()))
				.getFirst();
		ShallowEntity countField = ShallowEntityTraversalUtils.selectEntities(entities,
				entity -> "count".equals(entity.getName())).getFirst();

		ScopedTypeLookup lookup = file.getTypeResolution(ECodeViewOption.FILTERED).getTypeLookup(use);

		assertThat(lookup.getAllVariables()).containsExactlyInAnyOrder("name", "count", "before");
		assertThat(lookup.getTypeInfo("count").getTypeName()).isEqualTo("long");
		assertThat(lookup.getTypeInfo("before").getTypeName()).isEqualTo("List");
		assertThat(lookup.isShadowingVariable("count", countField)).isTrue();
		assertThat(lookup.isShadowingVariable("name", lookup.getTypeInfo("name").getDeclaringEntity())).isFalse();
	}
}
