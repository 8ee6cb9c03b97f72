package com.quadazo.pecansquarelifeapp.utils;

/**
 * Static checks only; each one throws rather than returning a flag.
 */
public class Validator {

    /**
     * Throws IllegalArgumentException when the value is null.
     */
    public static void notNullOrThrow(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null.");
        }
    }
}
