package eu.galriro.check.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Capturing a single Open SQL statement within a shallow entity for further
 * analysis. This class may capture different statement types from insert,
 * update, modify and delete.
 */
public abstract class OpenSqlStatement {
 
	/** 
	 * Token stream starting with the first keyword of the statement.
	 */
	protected List<IToken> tokens;
	
	/** Scanned and analyzed ABAP entity containing this statement */
	protected ShallowEntity entity;
	
	/** Variable type resolution results for type information */
	protected ITypeResolution typeResolution;

	/**
	 * Private, so only classes nested in this file can extend it and instances come only from
	 * create.
	 */
	private OpenSqlStatement(ShallowEntity entity, List<IToken> tokens,
			ITypeResolution typeResolution) {
		this.entity = entity;
		// Held as an unmodifiable list, so neither subclasses nor callers of this class can alter
		// the token stream through this field.
		this.tokens = new UnmodifiableList<>(tokens);
		this.typeResolution = typeResolution;
	}

	private static class OpenSqlModify extends OpenSqlStatement {
		protected OpenSqlModify(ShallowEntity entity, List<IToken> tokens,
				ITypeResolution typeResolution) {
			super(entity, tokens, typeResolution);
		}

		@Override
		public boolean hasSureITabSyntax() {
			
			// Internal table syntax is recognized by MODIFY TABLE, one of the
			// keywords below or the sequences REFERENCE INTO and USING KEY
			if (!TokenStreamUtils.startsWith(tokens, 
				ETokenType.MODIFY, ETokenType.TABLE) 
					&& !TokenStreamUtils.containsAny(tokens, 
							ETokenType.INDEX, ETokenType.TRANSPORTING, 
							ETokenType.ASSIGNING, ETokenType.WHERE)
					&& !TokenStreamUtils.containsSequence(tokens, 0, 
						tokens.size() - 1, ETokenType.REFERENCE, 
						ETokenType.INTO)
					&& !TokenStreamUtils.containsSequence(tokens, 0, 
						tokens.size() - 1, ETokenType.USING, 
						ETokenType.KEY)) {
				// False only when none of the markers appears. Any single one of them is enough to
				// treat the statement as internal table syntax.
				return false;
			}
			
			return true;
		}
	}
	
	private static class OpenSqlUpdate extends OpenSqlStatement {
		protected OpenSqlUpdate(ShallowEntity entity, List<IToken> tokens,
				ITypeResolution typeResolution) {
			super(entity, tokens, typeResolution);
		}

		@Override
		public boolean hasSureITabSyntax() {
			// UPDATE never counts as sure internal table syntax, so targetsInternalTable decides
			// by the table name alone.
			return false;
		}

	}

	private static class OpenSqlDelete extends OpenSqlStatement {

		public OpenSqlDelete(ShallowEntity entity, List<IToken> tokens, ITypeResolution typeResolution) {
			super(entity, tokens, typeResolution);
		}

		@Override
		protected IToken getTableToken() {
			// With DELETE FROM the table name is the third token (index 2); otherwise it follows
			// DELETE directly, so "DELETE dbtab WHERE ..." yields index 1.
			if (TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.FROM)) {
				return tokens.get(2);
			} else {
				return tokens.get(1);
			}
		}

		@Override
		public boolean hasSureITabSyntax() {
			// Any one of these patterns alone counts as internal-table syntax: a leading DELETE
			// TABLE or DELETE ADJACENT DUPLICATES, an INDEX token anywhere, or USING KEY as a
			// sequence.
			if (TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.TABLE)
					|| TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.ADJACENT, ETokenType.DUPLICATES)
					|| TokenStreamUtils.containsAny(tokens, ETokenType.INDEX)
					|| TokenStreamUtils.containsSequence(tokens, 0, tokens.size() - 1, ETokenType.USING, ETokenType.KEY)) {
				return true;
			}

			// Only the first FROM is inspected; without any FROM the statement is not treated as
			// surely internal-table syntax.
			int indexOfFrom = TokenStreamUtils.find(tokens, new ETokenType[]{ETokenType.FROM});
			if (indexOfFrom != -1) {
				// The result rests only on whether the token after FROM is made up solely of digit
				// characters.
				String text = tokens.get(indexOfFrom + 1).getText();
				/*
				 * We use the token after the FROM keyword as an indicator for DB table/internal table, since
				 * it is way easier to check, compared to the rest of the statement.
				 */
				return text.chars().allMatch(Character::isDigit);
			}

			return false;
		}
	}

	private static class OpenSqlInsert extends OpenSqlStatement {

		public OpenSqlInsert(ShallowEntity entity, List<IToken> tokens, ITypeResolution typeResolution) {
			super(entity, tokens, typeResolution);
		}

		@Override
		protected IToken getTableToken() {
			// With INSERT INTO the table name is at index 2; otherwise it directly follows INSERT
			// at index 1.
			if (TokenStreamUtils.startsWith(tokens, ETokenType.INSERT, ETokenType.INTO)) {
				return tokens.get(2);
			} else {
				return tokens.get(1);
			}
		}

		@Override
		public boolean hasSureITabSyntax() {
			/*
			 * INSERT INTO at the beginning of the statement is ignored. If INSERT and INTO both appear
			 * but not consecutively at the beginning, it's a safe bet that it's about an internal table.
			 */
			boolean hasInsertIntoConsecutive = TokenStreamUtils.startsWith(tokens, ETokenType.INSERT, ETokenType.INTO);
			boolean hasInsertIntoAnywhere = TokenStreamUtils.containsAll(tokens, 0, tokens.size() - 1,
					new ETokenType[]{ETokenType.INSERT, ETokenType.INTO});

			// "INSERT wa INTO itab" has both keywords but not as the leading pair, so it returns
			// true; "INSERT INTO dbtab VALUES wa" returns false unless INDEX appears.
			if ((hasInsertIntoAnywhere && !hasInsertIntoConsecutive)
					|| TokenStreamUtils.containsAny(tokens, ETokenType.INDEX)) {
				return true;
			}

			return false;
		}
	}

	/**
	 * Most probably syntactical check if the instance represents a statement
	 * based on the internal table syntax. This check depends on the underlying
	 * token so must be implemented by subclasses.
	 * 
	 * @return True if syntax in a particular instance fits for an internal
	 *         table
	 */
	protected abstract boolean hasSureITabSyntax();	

	/** Token of the (internal|database) table name based on current syntax */
	protected IToken getTableToken() {
		// Assumes the table name is the second token. This requires at least two tokens.
		return tokens.get(1);
	}
	
	/**
	 * True if this DML statement is believed to access an internal table,
	 * either by its syntax or because the table name is a known variable.
	 */
	public boolean targetsInternalTable() {
		// The syntax check comes first, so the variable lookup runs only when the syntax leaves it
		// open.
		if (hasSureITabSyntax()) {
			return true;
		}
		String tableName = getTableName();
		return AbapCheckUtils.isVariable(tableName, entity, typeResolution);
	}
	
	/** First token representing the keyword of the statement */
	public IToken getStatementStartToken() {
		return tokens.get(0);
	}
	
	/** Name of the (internal|database) table based on current syntax */
	public String getTableName() {
		// Lower-cased so name comparisons ignore case, e.g. "ZSALES" becomes "zsales".
		return getTableToken().getText().toLowerCase();
	}
	
	/** Check if the given statement refers to a non standard table */
	public boolean hasNameOfNonStandardTable() {
		String currentTableName = getTableName().toLowerCase();

		// Names starting with "/", "y" or "z" are non standard, e.g. "zsales" and "/abc/t".
		if (StringUtils.startsWithOneOf(currentTableName, "/", "y", "z")) {
			return true;
		} else if (currentTableName.equals("extract")
				|| currentTableName.equals("total")) {
			return true;
		}
		return false;
	}

	public static OpenSqlStatement create(ShallowEntity entity, 
			List<IToken> insertFromTokens, ITypeResolution typeResolution) {

		// Identify statement type
		
		ETokenType type = insertFromTokens.get(0).getType();
		// The first token decides the statement kind. An empty list fails here.
		switch (type) {
		case INSERT:     
			if (TokenStreamUtils.startsWith(insertFromTokens, 
					ETokenType.INSERT, ETokenType.REPORT) || 
				TokenStreamUtils.startsWith(insertFromTokens, 
					ETokenType.INSERT, ETokenType.LPAREN) ||
				TokenStreamUtils.startsWith(insertFromTokens, 
						ETokenType.INSERT, ETokenType.TEXTPOOL)) {
				// These INSERT forms are not Open SQL table writes, so null is returned and
				// callers must handle it.
				return null;			
			}
			return new OpenSqlInsert(entity, insertFromTokens, typeResolution);
		case MODIFY:
			if (TokenStreamUtils.startsWith(insertFromTokens, 
					ETokenType.MODIFY, ETokenType.SCREEN) ||
				TokenStreamUtils.startsWith(insertFromTokens, 
					ETokenType.MODIFY, ETokenType.LINE)) {
				// MODIFY SCREEN and MODIFY LINE do not write tables, so they yield null.
				return null;			
			}
			return new OpenSqlModify(entity, insertFromTokens, typeResolution);
		case DELETE:
			if (TokenStreamUtils.startsWith(insertFromTokens,
				ETokenType.DELETE, ETokenType.DATASET) ||
			    TokenStreamUtils.startsWith(insertFromTokens, 
		    	ETokenType.DELETE, ETokenType.DYNPRO) || 
			    TokenStreamUtils.startsWith(insertFromTokens, 
		    	ETokenType.DELETE, ETokenType.REPORT) || 
			    TokenStreamUtils.startsWith(insertFromTokens, 
		    	ETokenType.DELETE, ETokenType.TEXTPOOL) || 
			    TokenStreamUtils.startsWith(insertFromTokens, 
		    	ETokenType.DELETE, ETokenType.FROM,
		    	ETokenType.SHARED, ETokenType.BUFFER) || 
			    TokenStreamUtils.startsWith(insertFromTokens, 
		    	ETokenType.DELETE, ETokenType.FROM,
		    	ETokenType.SHARED, ETokenType.MEMORY) ||
			    TokenStreamUtils.startsWith(insertFromTokens,
		    	ETokenType.DELETE, ETokenType.FROM,
		    	ETokenType.MEMORY)) {
			// DELETE on datasets, dynpros, reports, text pools and shared or memory buffers is not
			// Open SQL, so it yields null.
			return null;			
			}
			return new OpenSqlDelete(entity, insertFromTokens, typeResolution);
		case UPDATE:
			return new OpenSqlUpdate(entity, insertFromTokens, typeResolution);
		// Any other first token is a caller error, not a skipped statement.
		default:
			throw new IllegalArgumentException(
					"Unsupported statement type " + type);
		}
	
	}

}
