package com.minelia.core.utils;

/**
 * Date helpers of commons-lang3, offered to templates as the 'dateutils' tool.
 */
public class DateUtils extends org.apache.commons.lang3.time.DateUtils {
}
