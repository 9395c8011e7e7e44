/*
 * File helpers for the launcher's import and export: copying a file and writing a stream out to a
 * file. Both report failure through their result and log it, so callers can go on with the files
 * that did work.
 */
package com.garridex.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Copies source to target, replacing target; returns false when source can't be read or
     * target can't be written.
     */
    public static boolean copy(File source, File target) {
        try {
            return writeAll(new FileInputStream(source), target);
        } catch (IOException e) {
            Log.e(TAG, "Failed to copy " + source + " to " + target, e);
            return false;
        }
    }

    /**
     * Writes everything left in the stream to the file, replacing it, and closes the stream.
     */
    public static boolean writeAll(InputStream in, File target) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to write " + target, e);
            return false;
        } finally {
            Utils.closeStream(in);
            Utils.closeStream(out);
        }
    }
}
