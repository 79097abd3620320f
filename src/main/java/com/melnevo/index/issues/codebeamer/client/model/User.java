/*
 * Jackson-mapped user profile whose fields are filled by deserialization; dates stay raw strings,
 * status maps to EStatus, and only the time zone has a public getter.
 */
package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Suppresses warnings for fields that Jackson sets but no method of the class reads.
 */
@SuppressWarnings("UnusedVariable")
public class User {
    @JsonProperty
    String address;

    @JsonProperty
    String city;

    @JsonProperty
    String company;

    @JsonProperty
    String country;

    @JsonProperty
    String dateFormat;

    @JsonProperty
    String email;

    @JsonProperty
    String firstName;

    @JsonProperty
    int id;

    @JsonProperty
    String language;

    @JsonProperty
    String lastLoginDate;

    @JsonProperty
    String lastName;

    @JsonProperty
    String name;

    @JsonProperty
    String phone;

    @JsonProperty
    String registryDate;

    @JsonProperty
    String skills;

    @JsonProperty
    String state;

    @JsonProperty
    EStatus status;

    @JsonProperty
    String timeZone;

    @JsonProperty
    String title;

    @JsonProperty
    String zip;

    /**
     * Returns the raw time zone string, or null when the JSON lacked it.
     */
    public String getTimeZone() {
        return timeZone;
    }
}
