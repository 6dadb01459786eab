/*
 * Copies a file in 1 KB chunks and returns true only if the whole copy finished without an
 * IOException. An existing target is truncated first, so a failed copy can leave it partly
 * written.
 */
package taxi.shiraz.passenger.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    public static boolean copyFile(File from, File to) {
        boolean ok = false;
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(to)) {

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            // Try-with-resources closes the streams again; closing an already closed stream has no
            // effect.
            in.close();
            out.close();

            ok = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ok;
    }
}
