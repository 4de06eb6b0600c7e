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
        // The paragraphs are read: the extractor closes the document with it.
        extractor.close();
        fis.close();

        int i = 0;

        // Leaves i just past the first paragraph containing "Purchase Price(Rs)". If no paragraph
        // matches, indexing runs past the array end and throws.
        while (!fileData[i++].contains("Purchase Price(Rs)")) {
        }
        // i is incremented by the test, so the paragraph just tested is fileData[i - 1].
        while (!fileData[i++].contains("Authorized Signatory")) {
            if(StringUtils.isNotBlank(fileData[i - 1]))
                System.out.println(fileData[i - 1]);
        }


    }
}
