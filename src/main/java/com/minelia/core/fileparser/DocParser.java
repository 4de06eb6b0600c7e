package com.minelia.core.fileparser;

import com.minelia.core.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;

public class DocParser {

    public static void main(String[] args) throws IOException {

        File file = new File("/home/example-user/Desktop/example/sample.doc");

        FileInputStream fis = new FileInputStream(file.getAbsolutePath());

        HWPFDocument document = new HWPFDocument(fis);
        WordExtractor extractor = new WordExtractor(document);
        String[] fileData = extractor.getParagraphText();

        int i = 0;

        // Leaves i just past the first paragraph containing "Purchase Price(Rs)". If no paragraph
        // matches, indexing runs past the array end and throws.
        while (!fileData[i++].contains("Purchase Price(Rs)")) {
        }
        // i is incremented before the print, so each printed paragraph is the one after the
        // paragraph just tested.
        while (!fileData[i++].contains("Authorized Signatory")) {
            if(StringUtils.isNotBlank(fileData[i]))
                System.out.println(fileData[i]);
        }


    }
}
