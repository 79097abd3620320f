package eu.galriro.check.abap;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.string.StringUtils;

/** Base class to evaluate hard coded literals included in statements.*/
public abstract class HardCodedLiteralsCheckBase extends CheckImplementationBase {

    /** Token types which introduce declarations of data values, including constants */
    private static final EnumSet<ETokenType> DATA_VALUE_DEFINITIONS = EnumSet.of(ETokenType.CLASS_DATA, ETokenType.CONSTANTS,
            ETokenType.DATA, ETokenType.STATICS, ETokenType.TYPES);

    /** Token types of boolean operators, which are not regarded as operators relating a literal to an identifier */
    private static final EnumSet<ETokenType> BOOLEAN_OPERATORS = EnumSet.of(ETokenType.AND, ETokenType.OR, ETokenType.NOT,
            ETokenType.EQUIV);

    /** List of tokens after preprocessing. */
    private List<IToken> preprocessedTokens;

    /** Pattern to match the literals relevant for the specific check. */
    private Pattern literalPattern;

    /**
     * Go through the abstract syntax tree and check the character literals of each entity
     */
    @Override
    public void execute() throws CheckException {
        // The regex is read from the subclass once per run, before any entity is visited.
        buildLiteralPattern();

        for (ShallowEntity entity : context.getAbstractSyntaxTree()) {
            // The lookup methods index into this field, so it must be set before
            // checkCharacterLiteral runs for this entity's literals.
            preprocessedTokens = entity.includedTokens();

            List<IToken> characterLiterals = preprocessedTokens.stream()
                    .filter(token -> token.getType() == ETokenType.CHARACTER_LITERAL)
                    .collect(Collectors.toList());

            for (IToken literal : characterLiterals) {
                checkCharacterLiteral(literal);
            }
        }
    }

    /**
     * Builds a Pattern from a string of literals relevant for this check.
     */
    private void buildLiteralPattern() {
        String regex = getLiteralRegex();

        if (StringUtils.isEmpty(regex)) {
            // An empty regex turns filtering off: isMatchingLiteral then accepts every literal.
            literalPattern = null;
            return;
        }

        literalPattern = Pattern.compile(regex);
    }

    /**
     * A finding is created if the current literal matches the pattern of relevant literals and, unless all matching
     * literals are reported, it is related to a relevant identifier.
     */
    private void checkCharacterLiteral(IToken literal) throws CheckException {
        if (!isMatchingLiteral(literal)) {
            return;
        }

        if (findAllMatchingLiteral()) {
            createFinding(getFindingsMessageText() + " " + literal.getText(), literal);
            return;
        }

        // The lookups run in this order, and the first hit wins: the operand left of an operator,
        // the right operand, a CASE control variable, then a VALUE declaration. For x = 'A', the
        // left lookup yields x.
        IToken identifier = lookupIdentifierIfInOperation(literal, true);
        if (identifier == null) {
            identifier = lookupIdentifierIfInOperation(literal, false);
        }
        if (identifier == null) {
            identifier = lookupIdentifierIfInCaseWhen(literal);
        }
        if (identifier == null) {
            identifier = lookupIdentifierIfInDefinition(literal);
        }

        // A literal that relates to no identifier is never reported unless findAllMatchingLiteral
        // is true.
        if (identifier == null) {
            return;
        }

        if (isMatchingIdentifier(identifier)) {
            createFinding(getFindingsMessageText() + " " + literal.getText(), literal);
        }
    }

    /** If pattern does not match, the literal is not relevant */
    private boolean isMatchingLiteral(IToken literal) {
        if (literalPattern == null) {
            return true;
        }

        // matches() needs the whole unquoted text to match. For example, "[0-9]{3}" accepts '100'
        // but not '1000'.
        return literalPattern.matcher(AbapCheckUtils.getUnquotedTextForCharcterLiteral(literal)).matches();
    }

    /**
     * Returns true if all character literals matching a certain pattern should be searched as occurrence, false otherwise.
     */
    protected boolean findAllMatchingLiteral() {
        // Subclasses return true to report every matching literal and skip the identifier lookup.
        return false;
    }

    /**
     * Checks whether the literal occurs next to an operator like '=', '+' or a '('. If this is the case the
     * identifier that occurs on the opposite site of the operator is relevant. The method finds this identifier and
     * returns the token reference.
     */
    private IToken lookupIdentifierIfInOperation(IToken literal, boolean leftHandLookup) {
        int lookupDirection = 1;
        if (leftHandLookup) {
            lookupDirection = -1;
        }

        int literalIndex = preprocessedTokens.indexOf(literal);
        // For a literal at index 5, a left lookup checks the operator at 4 and the identifier at
        // 3. A right lookup checks 6 and 7.
        int operatorIndex = literalIndex + lookupDirection;
        int identifierIndex = operatorIndex + lookupDirection;

        // skip field symbols
        if (isFieldSymbolAt(identifierIndex)) {
            // A field symbol <fs> spans three tokens. If the expected position holds a bracket,
            // one more step lands on the name. For <fs> = 'A', index 2 ('>') moves to 1 ('fs').
            identifierIndex += lookupDirection;
        }

        // The operator index lies between the literal and identifierIndex, so this bound covers it
        // too.
        if (identifierIndex < 0 || identifierIndex >= preprocessedTokens.size()) {
            return null;
        }

        // return the identifier directly after an operator
        if (isOperatorOrLParan(preprocessedTokens.get(operatorIndex))
                && preprocessedTokens.get(identifierIndex).getType().isIdentifier()) {
            // The identifier must sit directly beyond the operator, except for the field symbol
            // step above.
            return preprocessedTokens.get(identifierIndex);
        }

        return null;
    }

    /** Checks if a token is a non-boolean operator or a left parenthesis */
    private static boolean isOperatorOrLParan(IToken token) {
        ETokenType tokenType = token.getType();
        // Boolean operators are excluded, so in "... AND 'A'" the literal is not tied to the token
        // before AND. With '(' the literal relates to the name before the parenthesis.
        if ((!BOOLEAN_OPERATORS.contains(tokenType) && tokenType.isOperator()) || tokenType == ETokenType.LPAREN) {
            return true;
        }
        return false;
    }

    /** Checks if the current token is part of a field symbol */
    private boolean isFieldSymbolAt(int pos) {
        // The position must have a neighbour on each side.
        if (pos < 1 || pos >= preprocessedTokens.size() - 1) {
            return false;
        }

        IToken token = preprocessedTokens.get(pos);
        // The position may be on '<', the name or '>'. It is moved to the name, which then needs
        // '<' before and '>' after.
        if (token.getType() == ETokenType.LT) {
            pos += 1;
        } else if (token.getType() == ETokenType.GT) {
            pos -= 1;
        }

        IToken tokenBefore = preprocessedTokens.get(pos - 1);
        IToken tokenAfter = preprocessedTokens.get(pos + 1);

        if (tokenBefore.getType() == ETokenType.LT && tokenAfter.getType() == ETokenType.GT) {
            return true;
        }

        return false;
    }

    /**
     * Checks whether the literal occurs in a control structure, where a control variable is checked to be the selected
     * literal. The method finds the control variable occurring in the case statement and returns the token reference.
     */
    private IToken lookupIdentifierIfInCaseWhen(IToken literal) {
        int literalIndex = preprocessedTokens.indexOf(literal);

        // Only a literal directly after WHEN is considered.
        if (literalIndex < 1 || preprocessedTokens.get(literalIndex - 1).getType() != ETokenType.WHEN) {
            return null;
        }

        for (int currentIndex = literalIndex - 1; currentIndex >= 0; currentIndex--) {
            // The nearest CASE token before the literal within this entity's tokens is used.
            if (preprocessedTokens.get(currentIndex).getType() == ETokenType.CASE) {
                IToken caseControlIdentifier = preprocessedTokens.get(currentIndex + 1);
                // A LOWER token after CASE is stepped over, so the control variable is the token
                // after it.
                if (caseControlIdentifier.getType() == ETokenType.LOWER) {
                    caseControlIdentifier = preprocessedTokens.get(currentIndex + 2);
                }
                if (caseControlIdentifier.getType().isIdentifier()) {
                    return caseControlIdentifier;
                }
                // If CASE is followed by no identifier, e.g. an expression, nothing is returned.
                return null;
            }
        }

        return null;
    }

    /**
     * Checks whether the literal occurs in a variable definition. In such case the identifier is relevant.
     */
    private IToken lookupIdentifierIfInDefinition(IToken literal) {
        int literalIndex = preprocessedTokens.indexOf(literal);

        // Only a literal directly after VALUE is considered.
        if (literalIndex < 1 || preprocessedTokens.get(literalIndex - 1).getType() != ETokenType.VALUE) {
            return null;
        }

        for (int currentIndex = literalIndex - 1; currentIndex >= 0; currentIndex--) {
            ETokenType currentTokenType = preprocessedTokens.get(currentIndex).getType();
            if (DATA_VALUE_DEFINITIONS.contains(currentTokenType)) {
                // The first IDENTIFIER after the declaration keyword is taken, e.g. c_x in
                // CONSTANTS c_x TYPE c VALUE 'A'.
                int identiferIndex = TokenStreamUtils.find(preprocessedTokens, currentIndex, ETokenType.IDENTIFIER);
                return preprocessedTokens.get(identiferIndex);
            }

            // The walk stops at the statement end, so a VALUE is never tied to an earlier
            // statement's declaration.
            if (currentTokenType == ETokenType.DOT) {
                return null;
            }
        }

        return null;
    }

    /**
     * The regular expression for the literals relevant for this check needs to be returned here.
     */
    protected abstract String getLiteralRegex();

    /**
     * Returns a boolean indicating whether the identifier matches with the specific check specification.
     */
    protected abstract boolean isMatchingIdentifier(IToken identifier);

    /**
     * The message for a finding which occurs when a concrete statement is detected needs to be set here.
     */
    protected abstract String getFindingsMessageText();
}
