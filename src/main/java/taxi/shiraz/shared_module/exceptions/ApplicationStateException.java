package taxi.shiraz.shared_module.exceptions;

/**
 * should be beared when one finds an unexpected state in application
 */
public class ApplicationStateException extends UnExpectedBehaviourException {
    @Override
    public String getMessage() {
        return "application invalid state.\n" + super.getMessage();
    }
}
