/*
 * Calls AesStringEncryptor.encrypt on the fixed client name on every call, because nothing is
 * cached here.
 */
package taxi.shiraz.passenger.crypto;

/**
 * The key the unauthenticated API calls send in their Authorization header: the app's client name,
 * AES-encrypted by AesStringEncryptor.
 */
public class ApiKeyProvider {
    static final String CLIENT_NAME = "passenger-android";

    public static String getApiKey() {
        return AesStringEncryptor.encrypt(CLIENT_NAME);
    }
}
