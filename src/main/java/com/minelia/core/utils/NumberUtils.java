package com.minelia.core.utils;

import java.math.BigDecimal;

/**
 * Number helpers: everything of commons-lang3's NumberUtils, and the conversion that the
 * validators use. Its public constructor lets Template hand it to Velocity as a tool.
 */
public class NumberUtils extends org.apache.commons.lang3.math.NumberUtils {

    /**
     * @throws NumberFormatException when the text is not a decimal number
     */
    public static BigDecimal stringToBigDecimal(String text) {
        return new BigDecimal(text);
    }
}
