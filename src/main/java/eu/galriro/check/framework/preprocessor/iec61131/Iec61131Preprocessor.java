package eu.galriro.check.framework.preprocessor.iec61131;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Preprocessor for IEC 61131-3 structured text: it evaluates the conditional compilation pragmas
 * <code>{define NAME}</code>, <code>{undefine NAME}</code>, <code>{IF cond}</code>, <code>{ELSIF cond}</code>,
 * <code>{ELSE}</code> and <code>{END_IF}</code>, whose conditions combine <code>defined(NAME)</code> with AND, OR and
 * NOT, drops these pragmas and the code of the branches not taken, and keeps all other tokens.
 */
public class Iec61131Preprocessor implements IPreprocessor {

	/** Matches a conditional compilation pragma: the directive and its argument. */
	private static final Pattern DIRECTIVE_PATTERN = Pattern
			.compile("\\{\\s*(define|undefine|if|elsif|else|end_if)\\b\\s*(.*?)\\s*}", Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);

	/** Matches <code>defined(NAME)</code> in a condition. */
	private static final Pattern DEFINED_PATTERN = Pattern.compile("defined\\s*\\(\\s*(\\w+)\\s*\\)",
			Pattern.CASE_INSENSITIVE);

	/** Engine that evaluates the conditions. */
	private static final ScriptEngine ENGINE = new ScriptEngineManager().getEngineByName("JavaScript");

	/** {@inheritDoc} */
	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		Set<String> definedNames = new HashSet<>();
		// per open IF: whether the current branch is taken and whether one of its branches was taken
		Deque<boolean[]> branches = new ArrayDeque<>();
		List<IToken> result = new ArrayList<>();
		for (IToken token : tokens) {
			Matcher matcher = DIRECTIVE_PATTERN.matcher(token.getText());
			boolean active = branches.stream().allMatch(branch -> branch[0]);
			if (token.getType() != ETokenType.PRAGMA_DIRECTIVE || !matcher.matches()) {
				if (active) {
					result.add(token);
				}
				continue;
			}
			String argument = matcher.group(2);
			switch (matcher.group(1).toLowerCase(Locale.ROOT)) {
			case "define" -> {
				if (active) {
					definedNames.add(argument.split("\\s+")[0]);
				}
			}
			case "undefine" -> {
				if (active) {
					definedNames.remove(argument);
				}
			}
			case "if" -> {
				boolean taken = evaluate(argument, definedNames);
				branches.push(new boolean[] { taken, taken });
			}
			case "elsif", "else" -> {
				if (!branches.isEmpty()) {
					boolean[] branch = branches.peek();
					branch[0] = !branch[1] && (argument.isEmpty() || evaluate(argument, definedNames));
					branch[1] |= branch[0];
				}
			}
			default -> branches.poll();
			}
		}
		return result;
	}

	/** Evaluates the condition with the given defined names; an invalid condition is false. */
	private static boolean evaluate(String condition, Set<String> definedNames) {
		String expression = DEFINED_PATTERN.matcher(condition)
				.replaceAll(match -> String.valueOf(definedNames.contains(match.group(1))));
		expression = expression.replaceAll("(?i)\\bAND\\b", "&&").replaceAll("(?i)\\bOR\\b", "||")
				.replaceAll("(?i)\\bNOT\\b", "!");
		if (!expression.matches("(?:true|false|&&|\\|\\||!|[()\\s])*")) {
			return false;
		}
		try {
			synchronized (ENGINE) {
				return Boolean.TRUE.equals(ENGINE.eval(expression));
			}
		} catch (ScriptException e) {
			return false;
		}
	}
}
