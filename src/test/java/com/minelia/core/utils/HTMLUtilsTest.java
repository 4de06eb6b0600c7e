/*
 * Checks that HTMLUtils turns loose HTML into well-formed XML that a standard parser reads.
 */
package com.minelia.core.utils;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import static org.junit.jupiter.api.Assertions.*;

class HTMLUtilsTest {

    @Test
    void tidiesSloppyHtmlIntoXml(@TempDir Path dir) throws Exception {
        // The cases to be tidied are upper-case and mismatched-case tags, unclosed p and li, a
        // bare br, &nbsp; and a bare '&'.
        Path in = Files.writeString(dir.resolve("in.html"),
                "<TITLE>T</TITLE><P>one <B>bold</b><p>two<br>three&nbsp;&amp; four<ul><li>a<li>b & c</ul>");
        Path out = dir.resolve("out.xml");
        HTMLUtils.convertHtmlToXML(in.toString(), out.toString());
        // All whitespace is dropped, including inside text, so the layout of the output cannot
        // fail the check.
        String xml = Files.readString(out).replaceAll("\\s+", "");
        assertTrue(xml.contains("<p>one<b>bold</b></p><p>two<br/>three&#160;&amp;four</p><ul><li>a</li><li>b&amp;c</li></ul></body></html>"), xml);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Stops the parser from fetching an external DTD that the output's DOCTYPE may name.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document document = factory.newDocumentBuilder().parse(out.toFile());
        assertEquals("T", document.getElementsByTagName("title").item(0).getTextContent());
        assertEquals("b & c", document.getElementsByTagName("li").item(1).getTextContent());
    }
}
