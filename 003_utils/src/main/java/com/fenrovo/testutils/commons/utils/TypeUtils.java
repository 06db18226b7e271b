/*
 * Null-safe emptiness checks, in which a null map or string counts as empty.
 */
package com.fenrovo.testutils.commons.utils;

import java.util.Map;

public class TypeUtils {

    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

}
