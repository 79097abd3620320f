package eu.galriro.check.abap;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.ACheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * The internal statement CALL <i>cfunc</i> executes a system function <i>cfunc</i>. Some system functions, e.g.
 * 'SYSTEM' or 'ThWpInfo' allow to execute any command of the operating system and should be avoided.
 * The <a href="https://help.sap.com/abapdocu_750/en/abenabap_system_commands_appl_sxpg.htm">SXPG framework</a> should be used instead.
 */
@ACheck(
		name = CallSystemFunctionCheck.CHECK_NAME,
		description = "<p>The internal statement CALL <i>cfunc</i> executes a system function <i>cfunc</i>. "
				+ "Some system functions, e.g. 'SYSTEM' or 'ThWpInfo' allow to execute any command of the operating system "
				+ "and should be avoided. The "
				+ "<a href=\"https://help.sap.com/abapdocu_750/en/abenabap_system_commands_appl_sxpg.htm\">"
				+ "SXPG framework</a> should be used instead.</p>",
		groupName = "Security",
		languages = ELanguage.ABAP,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE
)
public class CallSystemFunctionCheck extends CallStatementCheckBase {

	/** Check name */
	/* package */ static final String CHECK_NAME = "Suspicious usage of CALL system function";

	/**
	 * Token types of the second token of a CALL statement which do not introduce a system function call
	 */
	private static final EnumSet<ETokenType> OTHER_CALL_TOKEN_TYPES = EnumSet.of(
			ETokenType.BADI, 
			ETokenType.CUSTOMER_FUNCTION,
			ETokenType.DATABASE,
			ETokenType.DIALOG,
			ETokenType.FUNCTION,
			ETokenType.METHOD,
			ETokenType.SCREEN,
			ETokenType.SELECTION_SCREEN,
			ETokenType.SUBSCREEN,
			ETokenType.TRANSACTION,
			ETokenType.TRANSFORMATION
	);
	
	/** Comma separated list of system function names */
	@ACheckOption(name="Suspicious usage of CALL system function - System function names" ,
			description="Comma separated list of system function names. Depending on the blacklist/whitelist flag, this specifies "
					+ "the unwanted or allowed functions." )
	private Set<String> functionNames = new HashSet<>(CollectionUtils.asHashSet("SYSTEM", "ThWpInfo"));

	/** If true, the list contains allowed functions, otherwise unwanted functions */
	@ACheckOption(name="Suspicious usage of CALL system function - Use as Whitelist", 
			description="If enabled, function names specify allowed functions, all other usages of 'CALL cfunc' are detected." )
	private boolean isWhitelist = false;

	/** White list of operating system commands which are allowed in CALL 'SYSTEM' */
	@ACheckOption(name="Suspicious usage of CALL system function - Allowed commands in CALL 'SYSTEM'" ,
			description="Comma separated list (regular expressions) for operating system commands which are allowed in CALL 'SYSTEM'. "
					+ "If system function 'SYSTEM' is whitelisted, this option has no effect." )
	private Set<String> osCommandWhitelist = Collections.emptySet();
	
    /** {@inheritDoc} */
    @Override
    protected boolean isTargetedCallStatement(ETokenType typeOfsecondToken) {
        // Every CALL variant not listed counts as a system function call, e.g. CALL 'SYSTEM'. A
        // CALL form missing from OTHER_CALL_TOKEN_TYPES would be reported here.
        return !OTHER_CALL_TOKEN_TYPES.contains(typeOfsecondToken);
    }
	
	/**
	 * Analyze a CallStatement (CALL &lt;something&gt;) and search the called function in the whitelist or blacklist.
	 */
	@Override
	protected void processCallStatement() throws CheckException {
	    // Index 1 is the token directly after CALL, i.e. the quoted system function name.
	    String calledFunction = AbapCheckUtils.getUnquotedTextForCharcterLiteral(getCallStatmentTokens().get(1));
        
        // Function call with variable for func cannot be checked 
		if (calledFunction == null) {
            // A dynamic call is reported in both whitelist and blacklist mode, since its name
            // cannot be matched against the list.
            createFinding("Usage of CALL cfunc (dynamic call)", getCallStatement());
            return;
        }
        
		// This returns for a listed name in whitelist mode and for an unlisted name in blacklist
		// mode. With the defaults, CALL 'SYSTEM' continues (true != false) and CALL 'OTHER'
		// returns (false == false). Names are compared case-sensitively.
		if (functionNames.contains(calledFunction) == isWhitelist) {
		    return;
		}
		
		// The command whitelist is only consulted for 'SYSTEM' calls that the name list has
		// already marked as reportable.
		if(calledFunction.equals("SYSTEM") && isWhitlistedOsCommand()) {
		    return;
		}
        
		createFinding("Usage of CALL '" + calledFunction + "'", getCallStatement());
	}

    /**
     * Returns, if the command passed to the system call is in the white list
     */
    private boolean isWhitlistedOsCommand() {
        // With no allowed commands configured, every reportable CALL 'SYSTEM' is reported.
        if ( CollectionUtils.isNullOrEmpty(osCommandWhitelist) ) {
            return false;
        }
        
        String command = findCommand(getCallStatmentTokens());
        // A command passed as a variable, or no COMMAND parameter at all, cannot be matched and is
        // reported.
        if (command == null) {
            return false;
        }

        // String.matches needs the whole command to match. For example, "ls.*" allows "ls -l", but
        // "ls" does not.
        return osCommandWhitelist.stream().anyMatch(s -> command.matches(s)); 
    }

    /** Returns the first command of the form <c>ID 'COMMAND' FIELD command</c>. */
    private static String findCommand(UnmodifiableList<IToken> tokens) {
        // we check if token sequence <id 'COMMAND'> <field> <character-literal> exists
        for (int i = 0; i < tokens.size() - 3; ++i) {
            // The bound size() - 3 keeps i + 3 a valid index. 'COMMAND' is compared with its
            // quotes and in exact case, and only the first occurrence is used.
            if (tokens.get(i).getType() == ETokenType.ID &&
                    tokens.get(i + 1).getText().equals("'COMMAND'") &&
                    tokens.get(i + 2).getType() == ETokenType.FIELD) {
                // If the value after FIELD is not a character literal, no text is returned, so the
                // command counts as unknown.
                return AbapCheckUtils.getUnquotedTextForCharcterLiteral(tokens.get(i+3));
            }
        }
        return null;
    }

}
