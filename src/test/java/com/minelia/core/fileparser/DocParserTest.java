/*
 * Tests DocParser.main, which takes no arguments and reads a .doc from a fixed path. The test
 * copies a sample resource to that path and captures standard output while main runs. It then
 * deletes what it placed and compares the printed paragraphs.
 */
package com.minelia.core.fileparser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class DocParserTest {

    @Test
    void printsTheParagraphsBetweenPriceAndSignatory() throws Exception {
        Path file = Path.of("/home/example-user/Desktop/example/sample.doc");
        // Skips the test rather than overwrite a file that already exists at that path.
        assumeFalse(Files.exists(file), "a sample.doc is already there");
        Path created = file.getParent();
        // Walks up to the highest folder whose parent already exists. The finally block deletes
        // that folder recursively, or otherwise only the file.
        while (!Files.exists(created.getParent())) {
            created = created.getParent();
        }
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream doc = getClass().getResourceAsStream("sample.doc")) {
            Files.createDirectories(file.getParent());
            Files.copy(doc, file);
            // Output is redirected only after the copy, so the buffer holds just what DocParser
            // prints.
            System.setOut(new PrintStream(out, true, "UTF-8"));
            DocParser.main(new String[0]);
        } finally {
            // Restored in finally so that a failing run does not leave later code writing into the
            // buffer.
            System.setOut(stdout);
            if (Files.exists(created)) {
                FileSystemUtils.deleteRecursively(created);
            } else {
                Files.deleteIfExists(file);
            }
        }
        // Word paragraphs end in \r\n, and println adds a line end of its own.
        String nl = System.lineSeparator();
        assertEquals("Pen 10\r\n" + nl + "Ink 25\r\n" + nl, out.toString("UTF-8"));
    }
}
