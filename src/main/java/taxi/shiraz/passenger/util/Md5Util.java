/*
 * Returns a string's MD5 digest as 32 lowercase hex characters. A null input, or a runtime without
 * MD5, gives "".
 */
package taxi.shiraz.passenger.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String md5(String s) {
        String hashcode = null;
        if (s == null) {
            hashcode = "";
        } else {
            try {
                MessageDigest messageDigest = MessageDigest
                        .getInstance("MD5");
                // getBytes() uses the platform default charset, so a non-ASCII input hashes
                // differently under different default charsets.
                messageDigest.update(s.getBytes());
                byte[] digest = messageDigest.digest();
                StringBuffer hexString = new StringBuffer();
                for (int i = 0; i < digest.length; i++) {
                    // The mask turns a signed byte into 0–255, e.g. -1 becomes 255, which is "ff".
                    // Bytes below 16 get a leading zero, so every hash has 32 characters.
                    if ((0xFF & digest[i]) < 16) hexString.append('0');
                    hexString.append(Integer.toHexString(0xFF & digest[i]));
                }
                hashcode = hexString.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                hashcode = "";
            }
        }
        return hashcode;
    }

}
