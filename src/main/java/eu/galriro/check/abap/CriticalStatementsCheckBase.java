package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;

/** Base class to evaluate critical ABAP Statements that might introduce security flaws */
public abstract class CriticalStatementsCheckBase extends EntityCheckBase {
	

	/** The xpath for entity producing statements which should be analyzed. */
	private String xPathSelectonString;
	
	/** Mapping between subtype and the list of tokens belonging to it. */
	private final Map<String, ETokenType[]> subTypeToTokensMap = new HashMap<>();

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// The selection is rebuilt on every call. subTypeToTokensMap is only added to, never
		// cleared, so earlier entries stay.
		parseStatementsOption();
		return xPathSelectonString;
	}

	/**
	 * Parses the statements option and creates the xPathSelectionString and the map which stores the tokens belonging
	 * to specific subtypes.
	 */
	private void parseStatementsOption() {
		StringBuilder xPathSelection = new StringBuilder("//STATEMENT[subtype('");

		Iterator<String> iterator = getStatements().iterator();
		while (iterator.hasNext()) {
			// A blank entry splits into a single empty string, which the next check skips.
			String[] keywords = iterator.next().trim().split("\\s+");

			if (StringUtils.isEmpty(keywords[0])) {
				continue;
			}

			// transform to lower case, since subtypes are lower case
			String subType = keywords[0].toLowerCase();

			// exec statements have the subtype "native SQL"
			if (subType.equals("exec")) {
				// The parser gives EXEC statements this subtype, so "EXEC" must be renamed to
				// match.
				subType = "native SQL";
			}

			xPathSelection.append(subType);
			// The separator goes only between entries. For {"EDITOR-CALL", "INSERT REPORT"} this
			// gives //STATEMENT[subtype('editor-call') or subtype('insert')], in set iteration
			// order.
			if (iterator.hasNext()) {
				xPathSelection.append("') or subtype('");
			}

			// Single-word entries get no map entry, so every statement of that subtype is
			// reported.
			if (keywords.length > 1) {
				addToSubTypesToTokensMap(subType, keywords);
			}
		}

		xPathSelection.append("')]");
		xPathSelectonString = xPathSelection.toString();
	}

	/**
	 * Builds an array containing the token types of the keywords which belong to a specific subtype, and adds the
	 * TokenType array to the corresponding map.
	 */
	private void addToSubTypesToTokensMap(String subType, String[] keywords) {
		ETokenType[] tokenTypes = new ETokenType[keywords.length];
		for (int i = 0; i < keywords.length; i++) {
			// ETokenType.valueOf throws IllegalArgumentException for a word that has no matching
			// constant.
			tokenTypes[i] = ETokenType.valueOf(keywords[i].toUpperCase());
		}

		// When two entries share a first word, only the one put last is kept.
		subTypeToTokensMap.put(subType, tokenTypes);
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		String statement;

		String subtype = entity.getSubtype();

		if (subTypeToTokensMap.containsKey(subtype)) {
			ETokenType[] startTokens = subTypeToTokensMap.get(subtype);

			// A multi-word entry is reported only when the statement starts with all of its token
			// types in order. For example, INSERT without REPORT is skipped.
			if (TokenStreamUtils.startsWith(entity.ownStartTokens(), startTokens) == false) {
				return;
			}

			// The message lists the token type names joined by spaces, e.g. "GENERATE SUBROUTINE
			// POOL".
			statement = StringUtils.concat(startTokens, " ");
		} else {
			// A single-word entry shows the upper-cased subtype, e.g. "editor-call" becomes
			// "EDITOR-CALL".
			statement = subtype.toUpperCase();
		}

		createFinding(getFindingsMessage() + statement, entity);
	}

	/**
	 * The statements which should be regarded as security critical are collected in this list. Each of the list
	 * entries includes the statement string which should be matched and the subtype string corresponding to the
	 * subtypes which the parser assigned to the entities.
	 */
	protected abstract Set<String> getStatements();

	/** Returns the message for a finding which occurs when a concrete statement is detected */
	protected abstract String getFindingsMessage();
}
