package eu.galriro.check.framework.core.ruleset;

/** The rules of the MAAB 2019b guidelines that checks implement (see {@link RulesetMaab2019b}). */
public enum EMaab2019bRule implements IRulesetRule {

	/** ar_0001: Usable characters for file names. */
	AR_0001("ar_0001", "Usable characters for file names"),

	/** db_0042: Usage of Inport and Outport blocks. */
	DB_0042("db_0042", "Usage of Inport and Outport blocks"),

	/** db_0043: Simulink font and font size. */
	DB_0043("db_0043", "Simulink font and font size"),

	/** db_0081: Unconnected signals and blocks. */
	DB_0081("db_0081", "Unconnected signals and blocks"),

	/** db_0110: Block parameters. */
	DB_0110("db_0110", "Block parameters"),

	/** db_0112: Usage of index. */
	DB_0112("db_0112", "Usage of index"),

	/** db_0122: Stateflow and Simulink interface signals and parameters. */
	DB_0122("db_0122", "Stateflow and Simulink interface signals and parameters"),

	/** db_0123: Stateflow port names. */
	DB_0123("db_0123", "Stateflow port names"),

	/** db_0125: Stateflow local data. */
	DB_0125("db_0125", "Stateflow local data"),

	/** db_0127: Limitation on MATLAB commands in Stateflow blocks. */
	DB_0127("db_0127", "Limitation on MATLAB commands in Stateflow blocks"),

	/** db_0132: Transitions in flow charts. */
	DB_0132("db_0132", "Transitions in flow charts"),

	/** db_0142: Position of block names. */
	DB_0142("db_0142", "Position of block names"),

	/** db_0143: Usable block types in model hierarchy. */
	DB_0143("db_0143", "Usable block types in model hierarchy"),

	/** db_0146: Block layout in conditional subsystems. */
	DB_0146("db_0146", "Block layout in conditional subsystems"),

	/** hd_0001: Prohibited Simulink sinks. */
	HD_0001("hd_0001", "Prohibited Simulink sinks"),

	/** jc_0110: Direction of block. */
	JC_0110("jc_0110", "Direction of block"),

	/** jc_0141: Use of the Switch block. */
	JC_0141("jc_0141", "Use of the Switch block"),

	/** jc_0201: Usable characters for subsystem names. */
	JC_0201("jc_0201", "Usable characters for subsystem names"),

	/** jc_0211: Usable characters for Inport blocks and Outport blocks. */
	JC_0211("jc_0211", "Usable characters for Inport blocks and Outport blocks"),

	/** jc_0222: Usable characters for signal and bus names. */
	JC_0222("jc_0222", "Usable characters for signal and bus names"),

	/** jc_0231: Usable characters for block names. */
	JC_0231("jc_0231", "Usable characters for block names"),

	/** jc_0245: Length restriction for signal and bus names. */
	JC_0245("jc_0245", "Length restriction for signal and bus names"),

	/** jc_0247: Length restriction for block names. */
	JC_0247("jc_0247", "Length restriction for block names"),

	/** jc_0511: Return values from a graphical function. */
	JC_0511("jc_0511", "Return values from a graphical function"),

	/** jc_0753: Condition actions and transition actions in Stateflow. */
	JC_0753("jc_0753", "Condition actions and transition actions in Stateflow"),

	/** jm_0001: Prohibited Simulink standard blocks inside controllers. */
	JM_0001("jm_0001", "Prohibited Simulink standard blocks inside controllers"),

	/** jm_0011: Pointers in Stateflow. */
	JM_0011("jm_0011", "Pointers in Stateflow"),

	/** na_0002: Appropriate implementation of fundamental logical and numerical operations. */
	NA_0002("na_0002", "Appropriate implementation of fundamental logical and numerical operations"),

	/** na_0003: Simple logical expressions in If Condition blocks. */
	NA_0003("na_0003", "Simple logical expressions in If Condition blocks"),

	/** na_0005: Port block name visibility in Simulink models. */
	NA_0005("na_0005", "Port block name visibility in Simulink models"),

	/** na_0008: Display of labels on signals. */
	NA_0008("na_0008", "Display of labels on signals"),

	/** na_0009: Entry versus propagation of signal labels. */
	NA_0009("na_0009", "Entry versus propagation of signal labels"),

	/** na_0011: Scope of Goto and From blocks. */
	NA_0011("na_0011", "Scope of Goto and From blocks"),

	/** na_0016: Source lines of MATLAB Functions. */
	NA_0016("na_0016", "Source lines of MATLAB Functions"),

	/** na_0017: Number of called function levels. */
	NA_0017("na_0017", "Number of called function levels"),

	/** na_0018: Number of nested if/else and case statements. */
	NA_0018("na_0018", "Number of nested if/else and case statements"),

	/** na_0019: Restricted variable names. */
	NA_0019("na_0019", "Restricted variable names"),

	/** na_0021: Strings in MATLAB functions. */
	NA_0021("na_0021", "Strings in MATLAB functions");

	/** The rule's id, e.g. <code>db_0081</code>. */
	private final String ruleId;

	/** The rule's title. */
	private final String ruleText;

	/** Constructor. */
	EMaab2019bRule(String ruleId, String ruleText) {
		this.ruleId = ruleId;
		this.ruleText = ruleText;
	}

	/** {@inheritDoc} */
	@Override
	public String getRuleId() {
		return ruleId;
	}

	/** {@inheritDoc} */
	@Override
	public String getRuleText() {
		return ruleText;
	}
}
