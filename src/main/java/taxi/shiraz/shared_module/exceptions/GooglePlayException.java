/*
 * Prefixes the inherited message with a note that Google Play services are unavailable.
 */
package taxi.shiraz.shared_module.exceptions;

public class GooglePlayException extends UnExpectedBehaviourException {
    @Override
    public String getMessage() {
        return "GooglePlayServices is not available on this device.\n" + super.getMessage();
    }
}
