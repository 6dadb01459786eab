package taxi.shiraz.shared_module;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.location.LocationManager;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Helper {

    private static Helper instance;

    /**
     * The Application from the first call is kept; later calls ignore their argument.
     */
    public static Helper getInstance(Application application) {
        if (instance == null)
            instance = new Helper(application);

        return instance;
    }

    private Application application;
    private LayoutInflater layoutInflater;
    private LocationManager locationManager;

    private Helper(Application app){
        this.application = app;
        layoutInflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Log message to the console with our own defined tag name (4M)
     *
     * @param msg message to log
     */
    public static void log(String msg) {
        // Every message goes to the debug level under the tag "4M", so filter on that tag to see
        // this module's output.
        Log.d("4M", "log: " + msg);
    }

    /**
     * converting density-pixels to pixels
     *
     * @param context the context which we use
     * @param dp      the actual value which to be converted
     * @return return a float value
     */
    public static float dpToPx(Context context, float dp) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * converting scale-independent pixels to pixels
     *
     * @param context the context which we use
     * @param sp      the actual value which to be converted
     * @return return a float value
     */
    public static float spToPx(Context context, float sp) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
    }

    /**
     *
     * @param sha1Hash the expected SHA-1 hash
     * @param passedFile the file to be verified
     * @return boolean value indicating correctness of the passedFile
     */
    public static boolean verifyFileSha1(String sha1Hash, File passedFile) {
        // Returns false, without throwing, when SHA1 is unavailable or the file cannot be opened.
        boolean result = false;
        MessageDigest sha1Digest = null;
        try {
            sha1Digest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            log("Exception while getting Digest. NoSuchAlgorithmException: " + "SHA1");
            return result;
        }

        InputStream is = null;
        try {
            is = new FileInputStream(passedFile);
        } catch (FileNotFoundException e) {
            log("Exception while getting FileInputStream. FileNotFoundException: " + passedFile);
            return result;
        }

        byte[] buffer = new byte[8192];
        int read = 0;
        try {
            // The loop ends when read returns 0 or -1; each chunk is at most 8192 bytes.
            while ((read = is.read(buffer)) > 0) {
                sha1Digest.update(buffer, 0, read);
            }
            byte[] md5sum = sha1Digest.digest();
            // Signum 1 makes the 20 digest bytes a non-negative number, so no minus sign appears
            // in the hex.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String genratedSHA1Sum = bigInt.toString(16);
            // toString(16) drops leading zeros, and padding to 40 characters restores them; a
            // digest starting with byte 0x0a gives 39 hex characters, which become "0a...". The
            // expected hash must be 40 lowercase hex characters, because equals is case-sensitive.
            genratedSHA1Sum = String.format("%40s", genratedSHA1Sum).replace(' ', '0');

            log("Test: " + sha1Hash);
            log("Generated: " + genratedSHA1Sum);

            result = genratedSHA1Sum.equals(sha1Hash);
        } catch (IOException e) {
            // Read errors are rethrown unchecked rather than returning false; the finally block
            // still closes the stream.
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                log("IOException: Exception on closing MD5 input stream.");
            }
        }
        return result;
    }

    public void showSnackbar(View v, String text){
        Snackbar.make(v, text, Snackbar.LENGTH_SHORT).show();
    }
}
