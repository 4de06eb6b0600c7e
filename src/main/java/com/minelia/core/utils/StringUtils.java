package com.minelia.core.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers: everything of commons-lang3's StringUtils, and the joins and splits that this
 * library's callers use. Its public constructor lets Template hand it to Velocity as a tool.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * Joins the names with the given separator, e.g. 'a,b' for ',' and [a, b].
     */
    public static String join(char separator, List<String> names) {
        return join(names, separator);
    }

    /**
     * Replaces every match of the regular expression in the input.
     */
    public static String replaceByRegex(String input, String regex, String replacement) {
        return input.replaceAll(regex, replacement);
    }

    /**
     * Splits a comma-separated list into its trimmed, non-empty entries.
     */
    public static String[] split(String commaSeparatedList) {
        List<String> entries = new ArrayList<String>();
        for (String entry : commaSeparatedList.split(",")) {
            if (isNotBlank(entry)) {
                entries.add(entry.trim());
            }
        }
        return entries.toArray(new String[0]);
    }
}
