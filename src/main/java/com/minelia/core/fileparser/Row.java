package com.minelia.core.fileparser;

/**
 * One row of a parsed file, as a FileParser's iterator hands it out.
 */
public class Row {
}
