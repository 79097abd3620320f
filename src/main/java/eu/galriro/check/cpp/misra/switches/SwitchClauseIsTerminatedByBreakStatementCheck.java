package eu.galriro.check.cpp.misra.switches;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.SwitchStatementUtils;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Checks that switch cases are terminated with a break statement.
 */
@Check(id = "cqse-switch-clause-is-terminated-by-break-statement",
		languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.OBJECTIVE_C,
				ELanguage.OBJECTIVE_CPP },
		parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE },
		phases = { CppNoreturnMethodExtractorPhase.class })
public class SwitchClauseIsTerminatedByBreakStatementCheck extends CheckImplementationBase {

	@CheckOption(name = "Ignore missing break statement in default cases of switch statements",
			description = "If enabled, default cases of switch statements do not need a break if they are the "
					+ "last cases of the switch. However some valid MISRA findings will not be reported (the MISRA "
					+ "rule requires a break in each case including the default case, even if it is the last case).")
	private boolean ignoreMissingBreakStatementInDefaultCase = false;

	/**
	 * Entries in this whitelist focus on commonly used method names, as the disadvantage of
	 * false-positives outweighs the disadvantage of false-negatives.
	 */
	private static final List<String> KNOWN_EXIT_METHODS = Arrays.asList("abort",
			// stdlib.h
			"exit",
			// stdlib.h
			"_Exit",
			"quick_exit", "thrd_exit",
			// setjmp.h
			"longjmp",
			"Q_FALLTHROUGH");

	/**
	 * Contains literals commonly used in assert calls which never leave the statement. Literal
	 * matchers like <code>&quot;[^\&quot;]*\&quot;</code> exclude the case of a string containing a
	 * double quote.
	 */
	private static final String FALSE_LITERALS_PATTERN_STRING = //
			"0|false" + //
					"|not\"[^\"]*\"" + //
					"|!\"[^\"]*\""; //

	/**
	 * Short circuiting of <code>&&</code> is a common means to avoid execution of the execution of
	 * assert statements expressions in release code.
	 */
	private static final String FALSE_ANDAND_STRING_PATTERN_STRING = //
			"(false|0)" + // C, CPP
					"&&" + // C, CPP
					"\"[^\"]*\"" + // C
					"|" +
					"\"[^\"]*\"" + // C
					"&&" + // C, CPP
					"(false|0)"; // C, CPP

	/** Assert statements can influence flow especially when in the release version. */
	private static final Pattern ASSERT_AS_EXIT_PATTERN = Pattern.compile( //
			"assert\\(" + // C, CPP
					"(" + //
					FALSE_LITERALS_PATTERN_STRING + //
					"|" + //
					FALSE_ANDAND_STRING_PATTERN_STRING + //
					")" + //
					"\\);"); // C, CPP

	private static final String OBJECTIVE_C_THROW = "@throw";

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			// Nested switches are also statements, so each one is checked on its own as well as
			// through its enclosing case.
			if ("switch".equals(statement.getSubtype())) {
				processEntity(statement);
			}
		}
	}

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	private void processEntity(ShallowEntity entity) throws CheckException {
		// Such a switch is skipped completely and reports nothing.
		if (isPurelyMacroGenerated(entity)) {
			return;
		}

		// Iteration order of the identity map is unspecified, so findings of one switch may be
		// stored in any order.
		Map<ShallowEntity, ShallowEntity> caseOrDefaultToLastStatementMapping = calculateLastChildByCaseOrDefaultEntity(
				entity);

		for (Map.Entry<ShallowEntity, ShallowEntity> caseOrDefault : caseOrDefaultToLastStatementMapping
				.entrySet()) {
			checkCase(caseOrDefault.getKey(), caseOrDefault.getValue());
		}
	}

	/**
	 * Detects switch statements like <code>switch (0) {default: }</code> whose tokens are all
	 * generated by macros, as XCode generates them for assertion macros.
	 */
	private static boolean isPurelyMacroGenerated(ShallowEntity switchEntity) {
		List<IToken> beginTokens = switchEntity.ownStartTokens();
		if (!TokenStreamUtils.startsWith(beginTokens, ETokenType.SWITCH, ETokenType.LPAREN,
				ETokenType.INTEGER_LITERAL, ETokenType.RPAREN)) {
			return false;
		}

		// Only the literal text "0" qualifies; for example, "0x0" does not.
		if (!"0".equals(beginTokens.get(2).getText())) {
			return false;
		}

		if (!switchEntity.ownStartTokens().stream().allMatch(TokenUtils::isMacroGenerated)) {
			return false;
		}

		Optional<ShallowEntity> defaultCase = getDefaultCaseEntity(switchEntity);
		// A switch without a default case is never treated as macro-generated.
		return defaultCase.isPresent() && defaultCase.get().ownTokens() //
				.stream() //
				.flatMap(Collection::stream) //
				.allMatch(TokenUtils::isMacroGenerated);
	}

	private void checkCase(ShallowEntity caseOrDefault, ShallowEntity lastEntity)
			throws CheckException {
		// Top-level cases pass false; only someControlPathIsNotTerminated passes true.
		if (!shouldReportFinding(caseOrDefault, lastEntity, false)) {
			return;
		}

		String inferredInformation = caseOrDefault.getSubtype();
		// A case label gets its entity name appended, while a default case is reported just as
		// "default".
		if (inferredInformation.equals("case")) {
			inferredInformation += " " + caseOrDefault.getName();
		}
		buildFinding("`" + inferredInformation + "` has to be terminated unconditionally",
				buildLocation().forLine(caseOrDefault.getStartLine())).createAndStore();
	}

	/**
	 * Determines whether the case or default entity, whose last statement is passed, is not
	 * terminated unconditionally.
	 * 
	 * @param isNestedSwitch
	 *            signals that this invocation is dealing with a switch statement which is embedded
	 *            in a switch statement. It is passed on to
	 *            {@link LanguageFeatureParser#isUnconditionalSwitchExit}.
	 */
	private boolean shouldReportFinding(ShallowEntity caseOrDefault, ShallowEntity lastEntity,
			boolean isNestedSwitch) throws CheckException {
		// The option exempts every default entity, whatever its position in the switch.
		if (ignoreMissingBreakStatementInDefaultCase && caseOrDefault.getSubtype().equals("default")) {
			return false;
		}

		// Only one level of block is unwrapped: the last child of the block is judged instead of
		// the block itself.
		if (!lastEntity.getSubtype().equals("anonymous block")) {
			return shouldReportFindingGivenNonAnonymousBlock(caseOrDefault, lastEntity,
					isNestedSwitch);
		}
		List<ShallowEntity> childEntities = lastEntity.getChildren();
		// An empty block is not reported.
		if (childEntities.isEmpty()) {
			return false;
		}
		return shouldReportFindingGivenNonAnonymousBlock(caseOrDefault,
				CollectionUtils.getLast(childEntities), isNestedSwitch);
	}

	private boolean shouldReportFindingGivenNonAnonymousBlock(ShallowEntity caseOrDefault,
			ShallowEntity lastEntity, boolean isNestedSwitch) throws CheckException {
		// A nested switch terminates the case only if all of its own cases terminate
		// unconditionally.
		if (SwitchStatementUtils.isSwitch(lastEntity)) {
			return someControlPathIsNotTerminated(lastEntity);
		}

		if (isDefaultAndEndsWithTerminatingAssert(caseOrDefault, lastEntity)) {
			return false;
		}

		// Only plain Objective-C uses the Objective-C parser, which gets no extra exit names.
		// Objective-C++ goes through the C++ branch below.
		if (context.getLanguage() == ELanguage.OBJECTIVE_C) {
			return !LanguageFeatureParser.OBJECTIVE_C.isUnconditionalSwitchExit(lastEntity,
					isNestedSwitch)
					&& !SwitchStatementUtils.isFallThroughAttribute(context, caseOrDefault,
							lastEntity);
		}

		return !LanguageFeatureParser.CPP.isUnconditionalSwitchExit(lastEntity,
				determineAdditionalExitNames(context), isNestedSwitch)
				&& !SwitchStatementUtils.isFallThroughAttribute(context, caseOrDefault,
						lastEntity);
	}

	/**
	 * Returns whether some case or default of the passed nested switch statement is not terminated
	 * unconditionally.
	 *
	 * @param switchStatement
	 *            a switch statement nested in a case or default of another switch statement
	 */
	private boolean someControlPathIsNotTerminated(ShallowEntity switchStatement)
			throws CheckException {
		Map<ShallowEntity, ShallowEntity> caseOrDefaultToLastStatementMapping = calculateLastChildByCaseOrDefaultEntity(
				switchStatement);

		for (Map.Entry<ShallowEntity, ShallowEntity> entry : caseOrDefaultToLastStatementMapping
				.entrySet()) {
			if (shouldReportFinding(entry.getKey(), entry.getValue(), true)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns whether the passed entity is a default case that ends with an assert which always
	 * fails. Such an assert is treated as terminating the default case.
	 */
	private static boolean isDefaultAndEndsWithTerminatingAssert(ShallowEntity caseOrDefault,
			ShallowEntity lastEntity) {
		// Source that matches includes `assert(0);`, `assert(false);`, `assert(!"unreachable");`
		// and `assert(0 && "msg");`. The pattern has to match the whole concatenated text.
		if (!"default".equals(caseOrDefault.getSubtype()) || !"assert".equals(lastEntity.getName())) {
			return false;
		}

		String assertAsString = TokenStreamTextUtils.concatTokenTexts(lastEntity.includedTokens());
		return ASSERT_AS_EXIT_PATTERN.matcher(assertAsString).matches();
	}

	/**
	 * Returns the names of methods that do not return: the known exit methods and the methods
	 * collected by {@link CppNoreturnMethodExtractorPhase}.
	 */
	static Set<String> determineAdditionalExitNames(ICheckContext context) {
		// The list is copied so that the constant is never modified by the additions below.
		Set<String> additionalExitNames = new HashSet<>(KNOWN_EXIT_METHODS);
		additionalExitNames.addAll(context.listAllPhaseValues(CppNoreturnMethodExtractorPhase.class));
		if (LanguageGroups.OBJECTIVE_C_AND_OBJECTIVE_CPP.contains(context.getLanguage())) {
			additionalExitNames.add(OBJECTIVE_C_THROW);
		}
		return additionalExitNames;
	}

	/**
	 * Maps each case or default entity of the passed switch statement to its last child statement.
	 * Pragma directives are skipped, and empty statements only replace an earlier statement if
	 * they are fall-through attributes.
	 * 
	 * @return map with case or default entities as keys and the last child statements as values.
	 */
	private Map<ShallowEntity, ShallowEntity> calculateLastChildByCaseOrDefaultEntity(
			ShallowEntity entity) {
		// An identity map keeps distinct entities apart even if they compare equal.
		Map<ShallowEntity, ShallowEntity> mapping = new IdentityHashMap<>();

		// Statements before the first case label have no owner and are ignored.
		ShallowEntity currentCaseOrDefault = null;
		for (ShallowEntity shallowEntity : entity.getChildren()) {
			if (shallowEntity.getType() == EShallowEntityType.META
					&& shallowEntity.getSubtype().equals("pragma directive")) {
				continue;
			}

			if (SwitchStatementUtils.isCaseOrDefault(shallowEntity)) {
				// Consecutive labels like `case 1: case 2:` leave the earlier label without an
				// entry, so it is never checked and may fall through.
				currentCaseOrDefault = shallowEntity;
				continue;
			}

			// A trailing empty statement does not replace an earlier one unless it is a
			// fall-through attribute. For example, `break;;` still ends in `break`.
			if (currentCaseOrDefault != null && (!shallowEntity.getSubtype().equals("empty statement")
					|| !mapping.containsKey(currentCaseOrDefault) || SwitchStatementUtils
							.isFallThroughAttribute(context, currentCaseOrDefault, shallowEntity))) {
				mapping.put(currentCaseOrDefault, shallowEntity);
			}
		}

		return mapping;
	}

	/**
	 * Returns the default case, if existing.
	 */
	private static Optional<ShallowEntity> getDefaultCaseEntity(ShallowEntity switchStatement) {
		for (ShallowEntity shallowEntity : switchStatement.getChildren()) {
			if (SwitchStatementUtils.isDefault(shallowEntity)) {
				// Only the first default case is returned.
				return Optional.of(shallowEntity);
			}
		}
		return Optional.empty();
	}

}
