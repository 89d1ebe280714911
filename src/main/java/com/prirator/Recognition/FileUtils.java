/*
 * Copies bytes in 1 KB chunks to a target file path, from either a raw app resource or a file
 * path. Errors are printed rather than thrown, so callers get no result. A failure inside the copy
 * loop deletes the partial target, while a failure to open the output leaves no file created. Both
 * streams are closed in finally.
 */
package com.prirator.Recognition;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Overwrites targetPath if it already exists; DlibRecognition calls this only when the target
     * is missing.
     */
    public static final void copyFileFromRawToOthers(Context context, int id, String targetPath) {
        InputStream in = context.getResources().openRawResource(id);
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(targetPath);
            byte[] buff = new byte[1024];
            int read = 0;

            try {
                // read returns -1 at the end of the stream, which ends the loop.
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A partial copy is removed, so the next check copies the file again.
                new File(targetPath).delete();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Same copy loop as above, but reading from a file path. A missing source is caught by the
     * outer handler before newPath is opened, so no output file is created.
     */
    public static void copyFile(String oldPath, String newPath) {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(oldPath);
            out = new FileOutputStream(newPath);

            byte[] buff = new byte[1024];
            int read = 0;

            try {
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
            } catch (Exception e) {
                e.printStackTrace();
                new File(newPath).delete();
            }

        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e3) {
                e3.printStackTrace();
            }

        }
    }
}
