package com.minelia.core.fileparser;

import java.util.Iterator;

/**
 * Defines contract for csv, xls, xlsx etc.
 */
public interface FileParser {

	/**
	 * The overloads differ only in the first row read and whether the header row is dropped.
	 */
	Iterator<Row> parse();

	Iterator<Row> parse(int startRow);

	Iterator<Row> parse(boolean removeHeader);

	Iterator<Row> parse(int startRow, boolean removeHeader);
}
