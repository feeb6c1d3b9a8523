/*
 * Stream helpers: openOutputStream creates the parent folders before opening a file for writing,
 * and copy moves all bytes from one stream to another and returns the count.
 */
package com.beldavel.libs.mykcv.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
    /**
     * Opens the file for writing, creating its parent folders first.
     */
    public static OutputStream openOutputStream(File file) throws IOException {
        File parent = file.getParentFile();
        // isDirectory is checked again after a failed mkdirs, so a folder that exists by then is
        // not an error.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Directory '" + parent + "' could not be created");
        }
        return new FileOutputStream(file);
    }

    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long count = 0;
        int n;
        // Neither stream is closed here.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
}
