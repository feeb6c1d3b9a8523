/*
 * Copies single files or whole folder trees out of an Android app's bundled assets into the file
 * system. copyDirectoryFromAssets creates the target folder, lists the asset folder and recurses
 * into subfolders, handing each file to copyFileFromAssets, which streams it through IOUtils.
 */
package com.beldavel.libs.mykcv.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsUtils {
    public static void copyFileFromAssets(Context ctx, String fromPath, String toPath) throws IOException {
        // Try-with-resources closes both streams even when the copy throws.
        try (InputStream in = ctx.getAssets().open(fromPath);
             OutputStream out = IOUtils.openOutputStream(new File(toPath))) {
            IOUtils.copy(in, out);
        }
    }

    public static void copyDirectoryFromAssets(Context ctx, String fromPath, String toPath) throws IOException {
        File to = new File(toPath);
        if (!to.exists()) {
            // The isDirectory check accepts a folder that appeared after the exists check.
            if (!to.mkdirs() && !to.isDirectory()) {
                throw new IOException("Directory '" + to + "' could not be created");
            }
        }

        AssetManager assetManager = ctx.getAssets();
        String[] files = assetManager.list(fromPath);
        for (String file : files) {
            // For example, fromPath "models" and entry "a.bin" give "models/a.bin".
            String subFrom = fromPath + File.separator + file;
            String subTo = toPath + File.separator + file;
            // An empty listing means subFrom is copied as a file; otherwise it is a folder to
            // recurse into.
            if (assetManager.list(subFrom).length == 0) {
                copyFileFromAssets(ctx, subFrom, subTo);
            } else {
                copyDirectoryFromAssets(ctx, subFrom, subTo);
            }
        }
    }
}
