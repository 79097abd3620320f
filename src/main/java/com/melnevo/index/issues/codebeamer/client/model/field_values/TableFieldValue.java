package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** A table field: rows of cells, each cell a field value of its own. */
public class TableFieldValue extends AbstractFieldValue {

	/** The rows of the table. */
	@JsonProperty("values")
	private List<List<AbstractFieldValue>> rows;

	/** Returns the rows of the table, each a list of its cells. */
	public List<List<AbstractFieldValue>> getListOfTableRows() {
		return rows;
	}
}
