package com.minelia.core.utils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class HTMLUtilsTest {

    @Test
    void tidiesSloppyHtml(@TempDir Path dir) throws Exception {
        Path in = Files.writeString(dir.resolve("in.html"), "<TITLE>T</TITLE><P>one <B>bold</b><p>two<ul><li>a<li>b</ul>");
        Path out = dir.resolve("out.xml");
        HTMLUtils.convertHtmlToXML(in.toString(), out.toString());
        String xml = Files.readString(out).replaceAll("\\s+", "");
        assertTrue(xml.contains("<p>one<b>bold</b></p><p>two</p><ul><li>a</li><li>b</li></ul></body></html>"), xml);
    }
}
