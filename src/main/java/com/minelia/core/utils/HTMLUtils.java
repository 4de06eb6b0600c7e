/*
 * Converts an HTML file to XML with JTidy, reading the input path and writing the output path;
 * try-with-resources closes both streams.
 */
package com.minelia.core.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.w3c.tidy.Tidy;

public class HTMLUtils{
	
	public static void convertHtmlToXML(String inputFilePath, String outputFilePath) throws IOException{
		Tidy tidy = new Tidy();
		tidy.setXmlOut(true);
		try (FileInputStream in = new FileInputStream(inputFilePath);
				FileOutputStream out = new FileOutputStream(outputFilePath)) {
			tidy.parse(in, out);
		}
	}

}
