package eu.galriro.check.simulink.naming_conventions;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.simulink.ESimulinkNameCheckType;
import eu.galriro.check.simulink.ESimulinkReservedNameType;
import eu.galriro.check.simulink.SimulinkNameChecker;
import eu.galriro.check.simulink.simulink.phases.SimulinkCheckFileReferencesResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkDataDictionaryLoadingPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkFileReferencesPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkModelBlockIdListingPhase;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkParameter;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * This check finds usages of illegal names, that are either reserved keywords for
 * MATLAB or Simulink, or otherwise prohibited names when being used for variables or
 * parameters as listed in jc_0232.
 * <p>
 * In order to comply with jc_0232, names used for Simulink data dictionary entries and
 * defined in model workspaces must not:
 * <ul>
 * <li>contain anything other than alphanumeric characters or underscores</li>
 * <li>start with a number</li>
 * <li>start or end with an underscore '_'</li>
 * <li>contain consecutive underscores</li>
 * <li>be equal to a reserved MATLAB keyword or function name</li>
 * </ul>
 */
@Check(id = "cqse.jmaab.jc_0232", languages = ELanguage.SIMULINK, phases = {
        SimulinkDataDictionaryLoadingPhase.class,
        SimulinkFileReferencesPhase.class,
        SimulinkModelBlockIdListingPhase.class })
public class SimulinkUsableCharactersForParameterNamesCheck extends CheckImplementationBase {

    // This is attached to every finding regardless of which rule failed.
    private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton(
            "Recommended Action",
            "Modify the parameter name so that it does not start with a digit or an " +
                    "underscore, end with an underscore, have more than one consecutive " +
                    "underscore or consist of either a restricted keyword or MATLAB " +
                    "function name.");

    // Compared by value against the result of getParameterOrigin, so this is also the text shown
    // in block findings.
    private static final String LOCATION_MODEL_WORKSPACE = " (model workspace)";

    // The arguments are the formatted name, the origin suffix (possibly empty) and the violation
    // description.
    private static final String FINDING_MESSAGE_PATTERN_BLOCK =
            "Simulink parameter name {0}{1} {2}";

    // The arguments are the formatted name and the violation description. It is used only when no
    // origin is given.
    private static final String FINDING_MESSAGE_PATTERN_DICTIONARY =
            "Simulink parameter name {0} {1}";

    /**
     * The description of the violation that will be used within the finding message
     * for each violation type.
     */
    private static final Map<ESimulinkNameCheckType, String> VIOLATION_DESCRIPTIONS = Map.ofEntries(
            Map.entry(
                    ESimulinkNameCheckType.ALPHANUMERIC_CHARACTER_USAGE,
                    "shall contain only letters, digits, and underscores"),
            Map.entry(
                    ESimulinkNameCheckType.NAME_STARTS_WITH_NUMBER,
                    "starts with a digit"),
            Map.entry(
                    ESimulinkNameCheckType.CONSECUTIVE_UNDERSCORES_USAGE,
                    "contains consecutive underscores"),
            Map.entry(
                    ESimulinkNameCheckType.NAME_STARTS_WITH_UNDERSCORE,
                    "starts with an underscore"),
            Map.entry(
                    ESimulinkNameCheckType.NAME_ENDS_WITH_UNDERSCORE,
                    "ends with an underscore"),
            Map.entry(
                    ESimulinkNameCheckType.NAME_IS_MATLAB_FUNCTION_NAME,
                    "is a MATLAB function name"),
            Map.entry(
                    ESimulinkNameCheckType.NAME_IS_RESERVED_MATLAB_KEYWORD,
                    "is a reserved MATLAB keyword"));

    @CheckOption(name = "Disallow non-alphanumeric characters in parameter names",
            description = "If set, parameter names that do not consist of single-byte " +
                    "alphanumeric characters (a-z, A-Z, 0-9) are disallowed.")
    private boolean disallowNonAlphanumericCharacters = true;

    @CheckOption(name = "Disallow leading numbers in parameter names",
            description = "If set, parameter names starting with digits are disallowed.")
    private boolean disallowStartWithNumbers = true;

    @CheckOption(name = "Disallow consecutive underscores in parameter names",
            description = "If set, parameter names with consecutive underscores (e.g. " +
                    "'__') are disallowed.")
    private boolean disallowConsecutiveUnderscores = true;

    @CheckOption(name = "Disallow leading underscores in parameter names",
            description = "If set, parameter names starting with underscores are " +
                    "disallowed.")
    private boolean disallowStartWithUnderscore = true;

    @CheckOption(name = "Disallow trailing underscores in parameter names",
            description = "If set, parameter names ending with underscores are " +
                    "disallowed.")
    private boolean disallowEndWithUnderscore = true;

    @CheckOption(name = "Disallow parameter names as reserved MATLAB keywords",
            description = "If set, parameter names matching reserved MATLAB keywords are " +
                    "disallowed.")
    private boolean disallowReservedMatlabKeyword = true;

    @CheckOption(name = "Disallow parameter names as MATLAB function names",
            description = "If set, parameter names matching MATLAB function names are " +
                    "disallowed.")
    private boolean disallowMatlabFunctionName = true;

    // Passed unchanged to SimulinkNameChecker. An empty string means no names are exempt.
    @CheckOption(name = "Whitelisted parameter names",
            description = "List of all parameter names that are explicitly allowed, " +
                    "separated by a comma. These names are ignored by this check.")
    private String whitelistedNames = "";

    // Derived once in initialize from the boolean options. Each name check then tests only the
    // enabled rules.
    private Set<ESimulinkNameCheckType> typesToCheck;

    @Override
    public void initialize() {
        typesToCheck = SimulinkNameChecker.createTypesToCheckSetFromConfigurations(
                disallowNonAlphanumericCharacters, disallowStartWithNumbers,
                disallowConsecutiveUnderscores, disallowStartWithUnderscore,
                disallowEndWithUnderscore, disallowReservedMatlabKeyword,
                disallowMatlabFunctionName);
    }

    /**
     * Traverses a Simulink data dictionary or a model to find usages of unaccepted names
     * and reports a finding for every found use.
     */
    @Override
    public void execute() {
        // Each branch runs only if the analysed file is of that kind. An empty Optional creates no
        // findings.
        context.getSimulinkContext().getSimulinkDataDictionaryForDictionaryFile()
                .ifPresent(this::checkDataDictionary);
        context.getSimulinkContext().getSimulinkModelForModelFile()
                .ifPresent(this::checkModel);
    }

    /**
     * Checks a data dictionary for usages of unaccepted variable names and creates
     * findings for every found use.
     */
    private void checkDataDictionary(SimulinkDataDictionary dataDictionary) {
        // Only SimulinkParameter entries are checked. Other dictionary entry kinds are ignored by
        // this check.
        List<ISimulinkDataDictionaryEntry> parameters =
                dataDictionary.getEntries().stream()
                        .filter(entry -> entry instanceof SimulinkParameter)
                        .collect(Collectors.toList());

        for (ISimulinkDataDictionaryEntry parameter : parameters) {
            checkIfParameterNameIsValid(parameter);
        }
    }

    /**
     * Checks a model workspace or a model for usages of unaccepted variable names
     * and creates findings for every found use.
     */
    private void checkModel(SimulinkModel model) {
        // Copied into a HashSet because it is queried for every identifier on every block and
        // again in the final loop.
        Set<String> parameterNamesInModelWorkspace =
                new HashSet<>(SimulinkUtils.getSimulinkParameterNames(model));
        Set<String> parameterNamesCheckedOnBlocks = new HashSet<>();

        Set<String> parameterNamesInDictionaries =
                SimulinkUtils.getAllNamesOfDictionaryType(
                        new SimulinkCheckFileReferencesResolver(context)
                                .getSimulinkDataDictionariesForModel(model,
                                        context.accessPhaseResult(
                                                SimulinkDataDictionaryLoadingPhase.class)),
                        SimulinkParameter.class);

        Iterable<SimulinkBlock> blocks = SimulinkUtils.listBlocksDepthFirst(model, false,
                false);

        for (SimulinkBlock block : blocks) {
            List<IToken> extractedIdentifierTokens = getIdentifiersFromParameterValueExpression(
                    block, context.getUniformPath());
            for (IToken token : extractedIdentifierTokens) {
                String parameterName = token.getText();

                /*
                 * If the parameter name could be found in any linked dictionary, it can
                 * not originate from the model workspace.
                 */
                if (parameterNamesInDictionaries.contains(parameterName)) {
                    // These names are reported by checkDataDictionary when the dictionary itself
                    // is analysed. Skipping them here keeps block findings from duplicating
                    // dictionary findings. Such a name is not added to
                    // parameterNamesCheckedOnBlocks, so if the workspace also holds it, the loop
                    // after the blocks still checks it.
                    continue;
                }

                String parameterOrigin =
                        getParameterOrigin(parameterName, parameterNamesInModelWorkspace);

                /*
                 * All non reserved names can only be variable names and are always
                 * checked. All other names *could* be some other Simulink or MATLAB
                 * construct, therefore only check them if they are listed in the model
                 * workspace.
                 */
                if (SimulinkNameChecker.getNameType(
                        parameterName) != ESimulinkReservedNameType.NON_RESERVED_NAME
                        && !parameterOrigin.equals(LOCATION_MODEL_WORKSPACE)) {
                    // Identifiers like max or pi in an expression may be function calls or
                    // constants rather than parameters. Reserved names are therefore reported only
                    // when the model workspace defines them. Everything else is checked.
                    continue;
                }

                checkIfParameterNameIsValid(
                        parameterName, block, parameterOrigin);

                // Recorded only after the check has run on a block. Names that are not in the
                // workspace end up here too, which is harmless because only workspace names are
                // compared against this set below.
                parameterNamesCheckedOnBlocks.add(parameterName);
            }
        }

        /*
         * After checking all parameter usages on blocks, there might still be parameters
         * in the model workspace that have not been used anywhere, so they also need to
         * be checked.
         */
        for (String parameterName : CollectionUtils.differenceSet(
                parameterNamesInModelWorkspace, parameterNamesCheckedOnBlocks)) {
            String parameterOrigin =
                    getParameterOrigin(parameterName, parameterNamesInModelWorkspace);
            // The origin is always the model-workspace suffix here, because every name in this
            // loop comes from the workspace set. The finding is placed on the model as a whole,
            // since no block uses the name.
            checkIfParameterNameIsValid(parameterName, model, parameterOrigin);
        }
    }

    /**
     * Checks whether the usage of a given name is valid based on this check's
     * configuration. If not, a finding will be created on the provided block.
     */
    private void checkIfParameterNameIsValid(String parameterName,
                                             SimulinkBlock findingsBlock,
                                             String parameterOrigin) {
        List<ESimulinkNameCheckType> failedChecks = SimulinkNameChecker.checkName(
                parameterName, typesToCheck, whitelistedNames);

        for (ESimulinkNameCheckType failedCheck : failedChecks) {
            // There is one finding per failed rule, and one per block that uses the name. For
            // example, "_a__" used in two blocks gives three rules times two blocks, which is six
            // findings. Every type checkName can return needs an entry in VIOLATION_DESCRIPTIONS,
            // otherwise MessageFormat inserts "null".
            createFinding(parameterName, VIOLATION_DESCRIPTIONS.get(failedCheck),
                    buildLocation().forSimulinkBlock(findingsBlock), parameterOrigin);
        }
    }

    /**
     * Checks whether the usage of a given name is valid based on this check's
     * configuration. If not, a finding will be created on the provided dictionary entry.
     */
    private void checkIfParameterNameIsValid(ISimulinkDataDictionaryEntry parameter) {

        List<ESimulinkNameCheckType> failedChecks = SimulinkNameChecker.checkName(
                parameter.getName(), typesToCheck, whitelistedNames);

        for (ESimulinkNameCheckType failedCheck : failedChecks) {
            createFinding(parameter.getName(), VIOLATION_DESCRIPTIONS.get(failedCheck),
                    buildLocation().forSimulinkDataDictionaryEntry(parameter), null);
        }
    }

    /**
     * Creates a finding with the given properties.
     */
    private void createFinding(String parameterName, String findingMessagePart,
                               QualifiedNameLocation findingsLocation,
                               String parameterOrigin) {
        String findingMessage;
        // A null origin marks a dictionary entry and selects the two-argument pattern. An empty
        // origin still uses the block pattern and simply adds nothing after the name. For example,
        // "Simulink parameter name x__y (model workspace) contains consecutive underscores", with
        // the name wrapped as source code.
        if (parameterOrigin == null) {
            findingMessage = MessageFormat.format(FINDING_MESSAGE_PATTERN_DICTIONARY,
                    MarkupUtils.formatAsSourceCode(parameterName), findingMessagePart);
        } else {
            findingMessage = MessageFormat.format(FINDING_MESSAGE_PATTERN_BLOCK,
                    MarkupUtils.formatAsSourceCode(parameterName), parameterOrigin,
                    findingMessagePart);
        }

        buildFinding(findingMessage, findingsLocation)
                .addFindingProperties(RECOMMENDED_ACTION)
                .createAndStore();
    }

    /**
     * Uses identifier scanning to extract parameters names from an expression of a
     * Simulink model.
     *
     * @return A List of Tokens, each representing one identifier within the value of the
     * current parameter
     */
    public static List<IToken> getIdentifiersFromParameterValueExpression(
            SimulinkBlock block, String uniformPath) {

        /*
         * Depending on the block type, the value of a parameter can be accessed via
         * different keys.
         */

        /*
         * The "Value" parameter stores the value of the "Constant" block.
         */
        String rawParameterNameFromBlock = null;
        // Only these four block kinds are inspected. Any other block, or one without the declared
        // parameter, contributes no identifiers.
        if (block.isOfType("Constant")) {
            rawParameterNameFromBlock = block.getDeclaredParameter("Value");

            /*
             * The "gain" parameter stores the gain value of the "Gain" block.
             */
        } else if (block.isOfType("Gain")) {
            rawParameterNameFromBlock = block.getDeclaredParameter("Gain");

            /*
             * The "InitialCondition" parameter stores the initial condition for the
             * values of the block output signal, which must be equal or
             * convertible to the size a data type of the output signal.
             */
        } else if (block.isOfType("Delay")) {
            rawParameterNameFromBlock = block.getDeclaredParameter("InitialCondition");

            /*
             * The "ICPrevInput" parameter stores the initial condition for the values of
             * the entry block output signal, which must be equal or convertible to the
             * size a data type of the output signal.
             */
        } else if (block.isOfSourceType("Difference")) {
            // This branch matches on the source type, not the block type.
            rawParameterNameFromBlock = block.getDeclaredParameter("ICPrevInput");
        }

        if (rawParameterNameFromBlock == null) {
            return Collections.emptyList();
        }

        // The value is scanned as MATLAB so that expressions yield their names. For example, "k*2
        // + max(a, offset)" produces the identifiers k, max, a and offset, while numbers and
        // operators are dropped by the filter below.
        List<IToken> tokens = ScannerUtils.getTokens(rawParameterNameFromBlock,
                ELanguage.MATLAB, uniformPath);

        return tokens.stream().filter(t -> t.getType() == ETokenType.IDENTIFIER)
                .collect(Collectors.toList());
    }

    /**
     * Finds the logical origin of a parameter. If the parameter is named like a Simulink
     * or MATLAB construct, it is not necessarily a parameter, only if it is defined in
     * the model workspace.
     */
    public static String getParameterOrigin(
            String parameterName, Set<String> parameterNamesInModelWorkspace) {
        // Returns an empty string rather than null, because null is reserved for dictionary
        // entries in createFinding. The equals call at the reserved-name test depends on this
        // never being null.
        if (parameterNamesInModelWorkspace.contains(parameterName)) {
            return LOCATION_MODEL_WORKSPACE;
        }

        return "";

    }

}
