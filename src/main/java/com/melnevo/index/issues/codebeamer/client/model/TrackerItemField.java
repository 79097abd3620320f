/*
 * Holds the deserialized field lists of one tracker item and flattens them into a single
 * name-to-value map. getAllFields merges the plain editable and read-only lists first, then every
 * cell of every table row, so a later entry whose name already exists replaces the earlier one.
 * Null lists, null tables and tables whose row list is null are skipped rather than failing.
 */
package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.codebeamer.client.model.field_values.AbstractFieldValue;
import com.melnevo.index.issues.codebeamer.client.model.field_values.TableFieldValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * <p>
 * Deserialized Codebeamer <a
 * href="https://codebeamer.com/cb/swagger-ui/index.html?configUrl=/cb/v3/swagger-bugTracker#/BugTracker/getItemFields">get
 * item fields API endpoint</a> result.
 * </p>
 * <p>
 * Contains a list of editable & not-editable field values for a given tracker item.
 * </p>
 */
public record TrackerItemField(@JsonProperty List<AbstractFieldValue> editableFields,
                               @JsonProperty List<TableFieldValue> editableTableFields,
                               @JsonProperty List<AbstractFieldValue> readOnlyFields,
                               @JsonProperty List<TableFieldValue> readOnlyTableFields) {

    @JsonCreator
    public TrackerItemField {
    }

    /**
     * Simple mapping of all available fields for your tracker item.
     *
     * @return field name to field value
     */
    public Map<String, AbstractFieldValue> getAllFields() {
        // A fresh HashMap is built on every call, so changing the returned map does not change the
        // record's lists.
        Map<String, AbstractFieldValue> map = new HashMap<>();
        addAllToMap(editableFields, map);
        addAllToMap(readOnlyFields, map);
        // Table cells are added after the plain fields, so a cell named like a plain field wins: a
        // read-only field "Status" and a table cell "Status" leave the cell in the map.
        addAllTablesToMap(editableTableFields, map);
        addAllTablesToMap(readOnlyTableFields, map);
        return map;
    }

    private static void addAllToMap(@Nullable List<AbstractFieldValue> fields, Map<String, AbstractFieldValue> map) {
        // A JSON property absent from the response leaves its list null, so null means nothing to
        // add.
        if (fields != null) {
            fields.forEach(field -> map.put(field.getName(), field));
        }
    }

    private static void addAllTablesToMap(@Nullable List<@Nullable TableFieldValue> tables,
                                          Map<String, AbstractFieldValue> map) {
        if (tables != null) {
            // Each table yields its list of rows and each row is itself a collection of field
            // values, hence the two flatMap steps that reach single cells.
            tables.stream()
                    .filter(Objects::nonNull)
                    .map(TableFieldValue::getListOfTableRows)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .flatMap(Collection::stream)
                    .forEach(field -> map.put(field.getName(), field));
        }
    }

}
