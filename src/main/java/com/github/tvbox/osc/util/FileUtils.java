/*
 * Small file helpers. readFileToString reads a whole file into memory and decodes it with the
 * given charset. read does the same for UTF-8 and turns any IOException into an empty string.
 * writeSimple replaces a file's content with a byte array and only prints a failure.
 */
package com.github.tvbox.osc.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    public static String readFileToString(String path, String charset) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Copies in 4096-byte chunks until read returns -1. Decoding waits until every byte is
            // in, so a multi-byte character split across two chunks still decodes.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // An unknown charset name throws UnsupportedEncodingException, which is itself an
            // IOException.
            return out.toString(charset);
        }
    }

    /**
     * @return the file's text, or an empty string when it can't be read
     */
    public static String read(String path) {
        try {
            return readFileToString(path, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void writeSimple(byte[] data, File file) {
        // FileOutputStream truncates an existing file, so on success the file holds exactly data.
        // A failure partway can leave it partly written.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
