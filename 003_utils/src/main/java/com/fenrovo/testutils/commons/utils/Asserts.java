/*
 * Argument checks that throw IllegalArgumentException with the caller's message when given null,
 * or a null or empty string.
 */
package com.fenrovo.testutils.commons.utils;

public class Asserts {

    public static void notNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void notEmpty(String value, String message) {
        if (!TypeUtils.isNotEmpty(value)) {
            throw new IllegalArgumentException(message);
        }
    }

}
