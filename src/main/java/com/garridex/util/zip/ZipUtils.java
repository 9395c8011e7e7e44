/*
 * Zip archives of the launcher's export (.tap) files: compress puts files side by side at the top
 * of an archive, extract unpacks an archive into a folder.
 */
package com.garridex.util.zip;

import android.util.Log;

import com.garridex.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    private static final String TAG = "ZipUtils";

    /**
     * Writes the files into zip, each under its own name; null entries, missing files, folders
     * and repeated names are skipped. Returns false when the archive could not be written.
     */
    public static boolean compress(File zip, ArrayList<File> files) {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zip));
            HashSet<String> names = new HashSet<String>();
            for (File file : files) {
                if (file == null || !file.isFile() || !names.add(file.getName())) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    pipe(in, out);
                } finally {
                    Utils.closeStream(in);
                }
                out.closeEntry();
            }
            out.finish();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to write " + zip, e);
            return false;
        } finally {
            Utils.closeStream(out);
        }
    }

    /**
     * Unpacks the archive read from in into dir, creating sub folders, and closes the stream.
     * Entries whose path would leave dir are skipped.
     */
    public static void extract(InputStream in, File dir) throws IOException {
        ZipInputStream zipIn = new ZipInputStream(in);
        try {
            String base = dir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                if (!target.getCanonicalPath().startsWith(base)) {
                    Log.w(TAG, "Skipping entry outside the folder: " + entry.getName());
                } else if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        pipe(zipIn, out);
                    } finally {
                        Utils.closeStream(out);
                    }
                }
                zipIn.closeEntry();
            }
        } finally {
            Utils.closeStream(zipIn);
        }
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
