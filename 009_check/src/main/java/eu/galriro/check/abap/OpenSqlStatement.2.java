package eu.galriro.check.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;

import java.util.List;

/**
 * An Open SQL statement. The nested statement types for DELETE, INSERT, MODIFY and UPDATE decide
 * the table token and whether the statement has clear internal table syntax.
 */
public abstract class OpenSqlStatement {

    protected List<IToken> tokens;
    protected ShallowEntity entity;
    protected ITypeResolution typeResolution;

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

    private static class OpenSqlModify extends OpenSqlStatement {

        protected OpenSqlModify(ShallowEntity entity, List<IToken> tokens, ITypeResolution typeResolution) {
            super(entity, tokens, typeResolution);
        }

        @Override
        public boolean hasSureITabSyntax() {
            // A single matching keyword such as WHERE anywhere in a MODIFY is enough to return
            // true.
            if (TokenStreamUtils.startsWith(tokens, ETokenType.MODIFY, ETokenType.TABLE)
                    || TokenStreamUtils.containsAny(tokens, new ETokenType[]{ETokenType.INDEX,
                    ETokenType.TRANSPORTING, ETokenType.ASSIGNING, ETokenType.WHERE})
                    || TokenStreamUtils.containsSequence(tokens, 0, tokens.size() - 1, ETokenType.REFERENCE,
                    ETokenType.INTO)
                    || TokenStreamUtils.containsSequence(tokens, 0, tokens.size() - 1, ETokenType.USING,
                    ETokenType.KEY)) {
                return true;
            }
            return false;
        }
    }

    private static class OpenSqlUpdate extends OpenSqlStatement {

        protected OpenSqlUpdate(ShallowEntity entity, List<IToken> tokens, ITypeResolution typeResolution) {
            super(entity, tokens, typeResolution);
        }

        @Override
        public boolean hasSureITabSyntax() {
            /*
             * UPDATEs are always treated as performed onto DB-tables and never internal ones.
             */
            return false;
        }
    }

}
