/*
 * Encrypts strings with AES in CBC mode and returns single-line Base64 text through the static
 * encrypt entry point. A lazily created instance holds the cipher, a key derived once from a fixed
 * passphrase, and a fixed IV.
 */
package taxi.shiraz.passenger.crypto;

import android.util.Base64;

import com.crashlytics.android.Crashlytics;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryptor that returns the encrypted text as Base64
 */
public class AesStringEncryptor {

    /**
     * Built on the first encrypt call and reused afterwards.
     */
    private static AesStringEncryptor instance;

    private Cipher cipher;
    private SecretKeySpec keySpec;
    private AlgorithmParameterSpec ivSpec;

    private AesStringEncryptor() {
        try {
            // The key is the full 32-byte SHA-256 digest of the passphrase's UTF-8 bytes, so the
            // cipher runs AES with a 256-bit key.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("YOUR_AES_PASSPHRASE".getBytes("UTF-8"));
            byte[] mKeyBytes = new byte[32];
            System.arraycopy(digest.digest(), 0, mKeyBytes, 0, mKeyBytes.length);

            // PKCS7 padding makes the ciphertext a multiple of 16 bytes. A 10-byte input gives 16
            // bytes of ciphertext, which becomes 24 Base64 characters.
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            keySpec = new SecretKeySpec(mKeyBytes, "AES");
            ivSpec = createIv();


        } catch (NoSuchAlgorithmException | NoSuchPaddingException | UnsupportedEncodingException e) {
            // Failures are only logged, which leaves cipher, key or IV null for the life of the
            // instance.
            Crashlytics.logException(e);
        }
    }

    private AlgorithmParameterSpec createIv() {
        return new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
    }

    private String encryptToBase64(String str) {
        String result = "";
        try {
            // Re-initialised on every call with the same key and IV, so each result depends only
            // on the input string.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            byte[] utf8EncryptedData = cipher.doFinal(str.getBytes("UTF-8"));
            String base64EncryptedData = new String(Base64.encode(utf8EncryptedData, Base64.DEFAULT), "UTF-8");

            //remove all control characters
            char[] str2Array = base64EncryptedData.toCharArray();
            // Base64.DEFAULT adds line breaks, and keeping only characters from space to tilde
            // drops them, so the result is one continuous line.
            for (char aStr2Array : str2Array) {
                if (aStr2Array >= ' ' && aStr2Array <= '~') {//only printable characters are allowed
                    result += aStr2Array;
                }
            }
        }  catch (InvalidKeyException | InvalidAlgorithmParameterException | BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException e) {
            Crashlytics.logException(e);
        }
        // Stays "" when encryption throws, because characters are only appended after doFinal and
        // encoding succeed.
        return result;
    }


    public static String encrypt(String str) {
        if (instance == null) {
            instance = new AesStringEncryptor();
        }
        return instance.encryptToBase64(str);
    }


}
