package org.solmerio.lib.simulink.model.datahandler;

/**
 * Block types that checks tell apart, each with the Simulink block type (or, for library blocks, source type) it
 * stands for; {@link #OTHER} for all other blocks.
 */
public enum ESimulinkBlockType {

	/** Action port of an action subsystem. */
	ACTION_PORT("ActionPort"),

	/** Bus creator. */
	BUS_CREATOR("BusCreator"),

	/** Bus selector. */
	BUS_SELECTOR("BusSelector"),

	/** Constant. */
	CONSTANT("Constant"),

	/** Data store memory. */
	DATA_STORE_MEMORY("DataStoreMemory"),

	/** Data store read. */
	DATA_STORE_READ("DataStoreRead"),

	/** Data store write. */
	DATA_STORE_WRITE("DataStoreWrite"),

	/** Data type conversion. */
	DATA_TYPE_CONVERSION("DataTypeConversion"),

	/** Demultiplexer. */
	DEMUX("Demux"),

	/** Enable port of an enabled subsystem. */
	ENABLE_PORT("EnablePort"),

	/** From. */
	FROM("From"),

	/** Function-call generator (a library block). */
	FUNCTION_CALL_GENERATOR("Function-Call Generator"),

	/** Function-call split. */
	FUNCTION_CALL_SPLIT("FunctionCallSplit"),

	/** Goto. */
	GOTO("Goto"),

	/** If. */
	IF("If"),

	/** Inport. */
	INPORT("Inport"),

	/** Merge. */
	MERGE("Merge"),

	/** Multiplexer. */
	MUX("Mux"),

	/** Outport. */
	OUTPORT("Outport"),

	/** Rate transition. */
	RATE_TRANSITION("RateTransition"),

	/** Selector. */
	SELECTOR("Selector"),

	/** Subsystem. */
	SUB_SYSTEM("SubSystem"),

	/** Switch case. */
	SWITCH_CASE("SwitchCase"),

	/** Terminator. */
	TERMINATOR("Terminator"),

	/** Trigger port of a triggered subsystem. */
	TRIGGER_PORT("TriggerPort"),

	/** Unit delay. */
	UNIT_DELAY("UnitDelay"),

	/** Any other block. */
	OTHER(null);

	/** The Simulink block type or library source type. */
	private final String simulinkType;

	/** Constructor. */
	ESimulinkBlockType(String simulinkType) {
		this.simulinkType = simulinkType;
	}

	/** Returns the constant whose Simulink type is the given one; {@link #OTHER} if none. */
	public static ESimulinkBlockType fromSimulinkType(String type) {
		for (ESimulinkBlockType blockType : values()) {
			if (blockType.simulinkType != null && blockType.simulinkType.equals(type)) {
				return blockType;
			}
		}
		return OTHER;
	}
}
