package com.minelia.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class FileUtils {

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        IOUtils.copy(in, out);
    }

    /**
     * Closes the stream if there is one, ignoring any error.
     */
    public static void safelyCloseInputStream(InputStream in) {
        IOUtils.closeQuietly(in);
    }

    /**
     * Closes the stream if there is one, ignoring any error.
     */
    public static void safelyCloseOutputStream(OutputStream out) {
        IOUtils.closeQuietly(out);
    }
}
