package taxi.shiraz.shared_module.exceptions;

/**
 * should be beared when an api responds in an unexpected way
 */
public class UnExpectedApiResponse extends UnExpectedBehaviourException {
    @Override
    public String getMessage() {
        return "api response is unexpected\n" + super.getMessage();
    }
}
